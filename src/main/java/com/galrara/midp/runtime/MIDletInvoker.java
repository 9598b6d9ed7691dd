/*
 * Calls the protected life-cycle methods of a MIDlet. The subclass in javax.microedition.midlet
 * registers itself when the MIDlet class is initialized.
 */
package com.galrara.midp.runtime;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class MIDletInvoker {
  private static MIDletInvoker sInvoker;

  protected static void setInvoker(MIDletInvoker aInvoker) {
    sInvoker = aInvoker;
  }

  static MIDletInvoker getInvoker() {
    return sInvoker;
  }

  protected abstract void startApp(MIDlet aMIDlet) throws MIDletStateChangeException;

  protected abstract void pauseApp(MIDlet aMIDlet);

  protected abstract void destroyApp(MIDlet aMIDlet, boolean aUnconditional) throws MIDletStateChangeException;
}
