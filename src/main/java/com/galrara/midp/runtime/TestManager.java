/*
 * In test mode, hands out the test suites to run one after the other: the JAR paths listed,
 * separated by ';', in the system property com.galrara.midp.runtime.tests.
 */
package com.galrara.midp.runtime;

import java.util.Vector;

final class TestManager {
  private static final Vector sTests = new Vector();

  static void initialize() {
    String tests = Runtime.RUNTIME.getSystemProperty("com.galrara.midp.runtime.tests");
    int start = 0;
    while (tests != null && start < tests.length()) {
      int end = tests.indexOf(';', start);
      if (end < 0)
        end = tests.length();
      sTests.addElement(tests.substring(start, end));
      start = end + 1;
    }
  }

  /** The next test suite's JAR, or null when all have been handed out. */
  static String nextTest() {
    if (sTests.isEmpty())
      return null;
    String test = (String) sTests.elementAt(0);
    sTests.removeElementAt(0);
    return test;
  }
}
