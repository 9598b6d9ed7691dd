/*
 * Unchecked exception whose message always begins with "Assertion failed", so callers need not
 * declare it.
 */
package com.galrara.sdk.util.assertion;

public class AssertionException extends RuntimeException {
   public AssertionException() {
      super("Assertion failed.");
   }

   public AssertionException(String message) {
      super("Assertion failed: " + message + ".");
   }
}
