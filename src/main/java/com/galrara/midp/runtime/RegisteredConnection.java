/*
 * A push connection registered for a MIDlet: its URI, the sender filter, and the logical time it
 * last became active.
 */
package com.galrara.midp.runtime;

final class RegisteredConnection {
  final int iId;
  final String iURI;
  final MIDletInstance iMIDlet;
  final String iFilter;
  long iLastActive;

  RegisteredConnection(int aId, String aURI, MIDletInstance aMIDlet, String aFilter) {
    iId = aId;
    iURI = aURI;
    iMIDlet = aMIDlet;
    iFilter = aFilter;
  }
}
