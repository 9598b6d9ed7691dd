/*
 * Thrown by Future.getLongValue when the native side completed the request with a failure.
 */
package com.galrara.midp.util;

public class FutureException extends Exception {
  public FutureException() {
  }
}
