/*
 * An event from the system AMS, such as a registered connection becoming active (event 1).
 */
package com.galrara.midp.runtime;

final class AMSEvent extends MIDletSuiteEvent {
  final long iTimestamp;
  final int iEvent;
  final int iId;

  AMSEvent(long aTimestamp, int aEvent, int aId) {
    super(1);
    iAMSEvent = this;
    iTimestamp = aTimestamp;
    iEvent = aEvent;
    iId = aId;
  }
}
