/*
 * Client side of the native application management system for one MIDlet suite. initialize
 * connects to the executor and keeps the resulting handle, which every other method passes to
 * native, so connect must succeed first. Lifecycle notifications and lookups are direct native
 * calls. Registration, subscription and platform requests are asynchronous: a Future is obtained,
 * its id is passed to native, and the caller blocks reading the future's value. Alarm, connection
 * and unregistration requests each lock their own monitor, while subscribe, unsubscribe, publish,
 * findSuiteHome, midletHash and platformRequest share the instance lock.
 */
package com.galrara.midp.runtime;

import com.galrara.midp.util.Future;
import com.galrara.midp.util.FutureException;
import com.galrara.util.NativeError;

import java.util.Date;

import javax.microedition.io.ConnectionNotFoundException;

class SystemAMS {
  private int iHandle;

  static SystemAMS initializeStandalone() {
    return new StandaloneSystemAMS();
  }

  static SystemAMS initialize(int aAMSExecutorHandle, int aMSId, int aMSIncarnation) {
    SystemAMS ams = new SystemAMS();
    ams.connect(aAMSExecutorHandle, aMSId, aMSIncarnation);
    return ams;
  }

  /**
   * Separate monitors allow one pending request of each kind at a time without one kind blocking
   * another.
   */
  private Object iRegisterAlarmMonitor = new Object();
  private Object iRegisterConnectionMonitor = new Object();
  private Object iUnregisterConnectionMonitor = new Object();

  String getSecurityPolicy() {
    String securityPolicy = _getSecurityPolicy(iHandle);
    if (securityPolicy == null)
      throw new RuntimeException("Cannot determine securitypolicy");

    return securityPolicy;
  }

  void notifyStarting() {
    _notifyStarted(iHandle);
  }

  void notifyRunning() {
    _notifyRunning(iHandle);
  }

  void notifyShuttingDown() {
    _notifyShuttingDown(iHandle);
  }

  void notifyShutdown() {
    _notifyShutdown(iHandle);
  }

  void notifyShuttingDownForRestart(int aMIDletId, boolean aAuto) {
    // aAuto is not forwarded; only the MIDlet id reaches native.
    _notifyShuttingDownForRestart(iHandle, aMIDletId);
  }

  String getProtectionDomain() {
    String pd = _getProtectionDomain(iHandle);
    if (pd == null)
      throw new RuntimeException();

    // Native returns an empty string for no protection domain, which is mapped to null; a null
    // from native is treated as an error.
    return ( !pd.equals("") ? pd : null);
  }

  String[] getDynamicConnections() {
    String[] rawConnections = _getDynamicConnections(iHandle);
    if (rawConnections == null)
      throw new RuntimeException();

    return rawConnections;
  }

  long registerAlarm(int aMIDletId, long aWhen) throws ConnectionNotFoundException {
    // The native call receives both the absolute time and the delay from now; a time 5000 ms ahead
    // gives an interval of 5000, and a past time gives a negative interval.
    long interval = aWhen - (new Date()).getTime();
    synchronized (iRegisterAlarmMonitor) {
      Future future = Future.getFuture();
      _registerAlarm(iHandle, aMIDletId, interval, aWhen, future.getId());

      try {
        // Blocks until native completes the future; a failed future becomes
        // ConnectionNotFoundException.
        return future.getLongValue();
      } catch (FutureException ex) {
        throw new ConnectionNotFoundException();
      }
    }
  }

  int registerConnection(int aMIDletId, String aURI, String aFilter) throws ConnectionNotFoundException {
    synchronized (iRegisterConnectionMonitor) {
      Future future = Future.getFuture();
      _registerConnection(iHandle, aMIDletId, aURI, aFilter, future.getId());

      int status = future.getIntegerValue();
      // A negative status means registration failed; any other status is returned to the caller.
      if (status < 0)
        throw new ConnectionNotFoundException();

     return status;
    }
  }

  int unregisterConnection(String aURI, int aId) {
      synchronized (iUnregisterConnectionMonitor) {
      Future future = Future.getFuture();
      _unregisterConnection(iHandle, aURI, aId, future.getId());

      return future.getIntegerValue();
    }
  }

  int subscribe(String aCategory, String aSubject) {
    Future future = Future.getFuture();
    synchronized (this) {
      // The future is obtained before taking the lock; checkOOM inspects the immediate native
      // return, and the subscription result arrives through the future.
      NativeError.checkOOM(_subscribe(iHandle, aCategory, aSubject, future.getId()));
      return future.getIntegerValue();
    }
  }

  void unsubscribe(int aSubscriptionId) {
    Future future = Future.getFuture();
    synchronized (this) {
      NativeError.checkOOM(_unsubscribe(iHandle, aSubscriptionId, future.getId()));
      future.getIntegerValue();
    }
  }

  synchronized void publish(String aCategory, String aSubject, int aType, byte[] aMessage) {
    // publish does not wait for any result from native.
    Future.getFuture();
    _publish(iHandle, aCategory, aSubject, aType, aMessage);
  }

  synchronized String findSuiteHome(String aVendor, String aSuiteName) {
    return _findSuiteHome(iHandle, aVendor, aSuiteName);
  }

  synchronized String midletHash(String aVendor, String aSuiteName) {
    return _midletHash(iHandle, aVendor, aSuiteName);
  }

  boolean platformRequest(int aMidletId, String aURL) {
    Future future = Future.getFuture();
    synchronized (this) {
      NativeError.checkOOM(_platformRequest(iHandle, aMidletId, aURL, future.getId()));
      // A nonzero future value means the request was accepted.
      return (future.getIntegerValue() != 0);
    }
  }

  boolean supportedp(String[] aArgs) {
    return true;
  }

  private void connect(int aExecutorHandle, int aMIDletSuiteId, int aMIDletSuiteIncarnation) {
    iHandle = _connect(aExecutorHandle, aMIDletSuiteId, aMIDletSuiteIncarnation);
    // A 0 handle means the connection failed, and this instance cannot be used.
    if (iHandle == 0)
      throw new RuntimeException("Unable to connect to SystemAMS");
  }

  private native int _connect(int aExecutorHandle, int aMIDletSuiteId, int aMIDletSuiteIncarnation);

  private native String _getSecurityPolicy(int aHandle);
  private native void _notifyRunning(int aHandle);
  private native void _notifyStarted(int aHandle);
  private native void _notifyShuttingDown(int aHandle);
  private native void _notifyShuttingDownForRestart(int aHandle, int aMIDletId);
  private native void _notifyShutdown(int aHandle);
  private native String _getProtectionDomain(int aHandle);
  private native String[] _getDynamicConnections(int aHandle);
  private native int _registerAlarm(int aHandle, int aMIDletId, long aInterval, long aTime, int aFutureId);
  private native int _registerConnection(int aHandle, int aMIDletId, String aURI, String aFilter, int aFutureId);
  private native int _unregisterConnection(int aHandle, String aURI, int aId, int aFutureId);
  private native int _subscribe(int aHandle, String aCategory, String aSubject, int aFutureId);
  private native int _unsubscribe(int aHandle, int aSubscriptionId, int aFutureId);
  private native int _publish(int aHandle, String aCategory, String aSubject, int aType, byte[] aMessage);
  private native String _findSuiteHome(int aHandle, String aVendor, String aSuiteName);
  private native String _midletHash(int aHandle, String aVendor, String aSuiteName);
  private native int _platformRequest(int aHandle, int aMidletId, String aURL, int aFutureId);
}
