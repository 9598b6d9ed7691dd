/*
 * A request from the system AMS: 1 launch a MIDlet, 2 shut down, 3 destroy a MIDlet.
 */
package com.galrara.midp.runtime;

final class AMSRequest extends MIDletSuiteEvent {
  final long iTimestamp;
  final int iRequest;
  final int iId;
  final int iArg1;

  AMSRequest(long aTimestamp, int aRequest, int aId, int aArg1) {
    super(2);
    iAMSRequest = this;
    iTimestamp = aTimestamp;
    iRequest = aRequest;
    iId = aId;
    iArg1 = aArg1;
  }
}
