/*
 * A MIDlet's change: 1 destroyed, 2 threw an exception, 4 started.
 */
package com.galrara.midp.runtime;

final class MIDletEvent extends MIDletSuiteEvent {
  final int iType;
  final MIDletInstance iMidletInstance;
  final Throwable iThrowable;

  MIDletEvent(int aType, MIDletInstance aMIDlet) {
    this(aType, aMIDlet, null);
  }

  /**
   * Kind 4 tells the AMS loop this is a MIDlet event. Setting iMIDletEvent to this object lets the
   * loop read it through the common field.
   */
  MIDletEvent(int aType, MIDletInstance aMIDlet, Throwable aThrowable) {
    super(4);
    iMIDletEvent = this;
    iType = aType;
    iMidletInstance = aMIDlet;
    iThrowable = aThrowable;
  }
}
