/*
 * Finds the suite's registered push connections by id.
 */
package com.galrara.midp.runtime;

import java.util.Vector;

public final class ConnectionRegistry {
  private final MIDletSuite iMIDletSuite;

  ConnectionRegistry(MIDletSuiteAMS aAMS, MIDletSuite aMIDletSuite) {
    iMIDletSuite = aMIDletSuite;
  }

  /**
   * Searches every MIDlet's push connections for aId and returns the first match, or null when no
   * MIDlet holds it. MIDletSuite.initialize numbers the ids upward from 1, so a match is unique.
   */
  RegisteredConnection getConnection(int aId) {
    MIDletInstance[] midlets = iMIDletSuite.getMIDlets();
    // Starts at 1 because slot 0 of the MIDlet table is always empty.
    for (int i = 1; i < midlets.length; ++i) {
      Vector connections = midlets[i].iConnections;
      // A MIDlet without push connections keeps a null vector, which this condition skips.
      for (int j = 0; connections != null && j < connections.size(); ++j) {
        RegisteredConnection connection = (RegisteredConnection) connections.elementAt(j);
        if (connection.iId == aId)
          return connection;
      }
    }
    return null;
  }
}
