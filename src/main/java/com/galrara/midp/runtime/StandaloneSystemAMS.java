/*
 * SystemAMS variant returned by initializeStandalone that never connects to a native executor.
 * Notifications do nothing, the policy is the fixed name "standalone", there is no protection
 * domain or dynamic connection, and the suite home and hash are fixed strings. Alarm and
 * connection registration throw ConnectionNotFoundException, publish and subscribe calls throw
 * RuntimeException, platform requests return false, and unregisterConnection finds no connection
 * (KErrNotFound).
 */
package com.galrara.midp.runtime;

import com.galrara.util.NativeError;

import javax.microedition.io.ConnectionNotFoundException;

final class StandaloneSystemAMS extends SystemAMS {

  String getSecurityPolicy() {
    return "standalone";
  }

  void notifyStarting() {
  }

  void notifyRunning() {
  }

  void notifyMIDletStart(int aMIDletId) {
  }

  void notifyShuttingDown() {
  }

  void notifyShuttingDownForRestart(int aMIDletId, boolean aAuto) {
  }

  void notifyShutdown() {
  }

  String getProtectionDomain() {
    return null;
  }

  String[] getDynamicConnections() {
    return new String[0];
  }

  long registerAlarm(int aMIDletId, long aTime) throws ConnectionNotFoundException {
    throw new ConnectionNotFoundException();
  }

  int registerConnection(int aMIDletId, String aURI, String aFilter) throws ConnectionNotFoundException {
    throw new ConnectionNotFoundException();
  }

  int unregisterConnection(String aURI, int aId) {
    return NativeError.KErrNotFound;
  }

  int subscribe(String aCategory, String aSubject) {
    throw new RuntimeException("Not Supported");
  }

  void unsubscribe(int aId) {
    throw new RuntimeException("Not Supported");
  }

  void publish(String aCategory, String aSubject, int aType, byte[] aMessage) {
    throw new RuntimeException("Not Supported");
  }

  synchronized String findSuiteHome(String aVendor, String aSuiteName) {
    return "";
  }

  synchronized String midletHash(String aVendor, String aSuiteName) {
    return "standaloneMidletHash";
  }

  boolean platformRequest(int aMidletId, String aURL) {
    return false;
  }

  /**
   * Only a Connection query for "serversocket" or "datagram" is unsupported, so
   * {"javax.microedition.io.Connection","datagram"} gives false; any other first element gives
   * true, and a Connection query needs at least two elements.
   */
  boolean supportedp(String[] aArgs) {
    if (!"javax.microedition.io.Connection".equals(aArgs[0]))
      return true;
    if ("serversocket".equals(aArgs[1]) || "datagram".equals(aArgs[1]))
      return false;
    return true;
  }
}
