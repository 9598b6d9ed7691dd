/*
 * Loaded by SystemExtensions.startEventProcessing: its class initialization starts the daemon
 * thread that runs the native callbacks of every event server.
 */
package com.galrara.midp.runtime;

import com.galrara.lcdjava.lang.SystemExtensions;

final class KVMEventProcessor extends Thread {
  static {
    new KVMEventProcessor().start();
  }

  private KVMEventProcessor() {
    super("KVMEventProcessor");
    setDaemon(true);
  }

  public void run() {
    SystemExtensions.dispatchCallbacks(_getHandle());
  }

  private static native int _getHandle();
}
