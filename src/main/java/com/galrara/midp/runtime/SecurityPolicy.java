/*
 * The phone's security policy for this suite, held by the native side.
 */
package com.galrara.midp.runtime;

final class SecurityPolicy {
  private final int iHandle;
  private final int iMIDletSuiteId;
  private final int iIncarnation;

  SecurityPolicy(int aHandle, int aMIDletSuiteId, int aIncarnation) {
    iHandle = aHandle;
    iMIDletSuiteId = aMIDletSuiteId;
    iIncarnation = aIncarnation;
  }

  /** 1 allowed, 0 denied, -1 not known yet (the user would be asked). */
  int check(String aPermission, String aAction, String[] aArgs) {
    return _check(iHandle, iMIDletSuiteId, iIncarnation, aPermission, aAction, aArgs);
  }

  private static native int _check(int aHandle, int aMIDletSuiteId, int aIncarnation, String aPermission, String aAction, String[] aArgs);
}
