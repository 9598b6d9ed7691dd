/*
 * An entry of the AMS event queue. Its kind tells the loop which of the fields holds the event:
 * 1 a system AMS event, 2 a system AMS request, 3 a message, 4 a MIDlet event, 5 a wake-up.
 */
package com.galrara.midp.runtime;

class MIDletSuiteEvent {
  final int iKind;
  AMSEvent iAMSEvent;
  AMSRequest iAMSRequest;
  Message iMessage;
  MIDletEvent iMIDletEvent;

  MIDletSuiteEvent(int aKind) {
    iKind = aKind;
  }
}
