/*
 * The runtime's way to the UI toolkit. The phone's display has no state for this runtime to bring
 * forward, so the notifications of MIDlets that are already running end here. There is one
 * toolkit, this object; its observers are kept until they go, and a UI component's handle is its
 * place among the components asked for.
 */
package com.galrara.midp.runtime;

import com.galrara.epoc.events.MIDEventServer;

import java.util.Vector;

public class ToolkitInvoker {
  private static final ToolkitInvoker sInvoker = new ToolkitInvoker();

  public static ToolkitInvoker getToolkitInvoker() {
    return sInvoker;
  }

  private final Vector iObservers = new Vector();
  private final Vector iComponents = new Vector();
  private MIDEventServer iUIEventServer;

  public Object getToolkit() {
    return this;
  }

  public void addObserver(Object aToolkit, ToolkitObserver aObserver) {
    iObservers.addElement(aObserver);
  }

  public void removeObserver(Object aToolkit, ToolkitObserver aObserver) {
    iObservers.removeElement(aObserver);
  }

  public synchronized int getUIEventServerHandle() {
    if (iUIEventServer == null)
      iUIEventServer = new MIDEventServer("java-ui");
    return iUIEventServer.getHandle();
  }

  public void toolkitSync(Object aToolkit) {
  }

  public int graphicsGetHandle(Object aGraphics) {
    return itemGetHandle(aGraphics);
  }

  public int canvasGetHandle(Object aCanvas) {
    return itemGetHandle(aCanvas);
  }

  public synchronized int itemGetHandle(Object aItem) {
    if (!iComponents.contains(aItem))
      iComponents.addElement(aItem);
    return iComponents.indexOf(aItem) + 1;
  }

  void notifyStarted(MIDletInstance aMIDlet) {
  }

  void notifyResumed(MIDletInstance aMIDlet) {
  }
}
