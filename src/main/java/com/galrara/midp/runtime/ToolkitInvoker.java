/*
 * The runtime's way to the UI toolkit. The phone's display has no state for this runtime to bring
 * forward, so the notifications of MIDlets that are already running end here.
 */
package com.galrara.midp.runtime;

public class ToolkitInvoker {
  private static final ToolkitInvoker sInvoker = new ToolkitInvoker();

  public static ToolkitInvoker getToolkitInvoker() {
    return sInvoker;
  }

  void notifyStarted(MIDletInstance aMIDlet) {
  }

  void notifyResumed(MIDletInstance aMIDlet) {
  }
}
