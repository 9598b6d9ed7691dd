/*
 * A clock that only counts: every call gives a value greater than any given before.
 */
package com.galrara.midp.runtime;

final class LogicalTimestamp {
  private static long sTime;

  static synchronized long timestamp() {
    return ++sTime;
  }
}
