/*
 * The native end through which the system AMS reaches this suite in full mode: its events and
 * requests come back as calls of MIDletSuiteAMS.systemAMSEvent, systemAMSRequest and message.
 */
package com.galrara.midp.runtime;

import com.galrara.util.NativeError;

final class MIDletSuiteAMSExecutor {
  private final MIDletSuiteAMS iAMS;
  private int iHandle;

  MIDletSuiteAMSExecutor(MIDletSuiteAMS aAMS) {
    iAMS = aAMS;
  }

  void start(int aMIDletSuiteId, int aIncarnation) {
    iHandle = NativeError.check(_start(iAMS, aMIDletSuiteId, aIncarnation));
  }

  int getHandle() {
    return iHandle;
  }

  void shutdown() {
    _shutdown(iHandle);
  }

  private static native int _start(MIDletSuiteAMS aAMS, int aMIDletSuiteId, int aIncarnation);
  private static native void _shutdown(int aHandle);
}
