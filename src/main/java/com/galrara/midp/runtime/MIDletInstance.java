/*
 * One MIDlet of the suite, as the MIDlet-<n> attribute declares it. start creates the MIDlet
 * object on a thread of its own and calls startApp; pause, resume and destroy drive the other
 * life-cycle methods, and every change is reported to the AMS.
 * States: 1 not running, 2 starting, 3 active, 4 paused, 5 being destroyed, 6 destroyed after a
 * failure (only a restart of the runtime runs it again).
 */
package com.galrara.midp.runtime;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class MIDletInstance {
  static final int NOT_RUNNING = 1;
  static final int STARTING = 2;
  static final int ACTIVE = 3;
  static final int PAUSED = 4;
  static final int DESTROYING = 5;
  static final int FAILED = 6;

  final int iId;
  final String iName;
  final String iIconName;
  final String iClassName;
  int iState = NOT_RUNNING;
  long iTimestamp;
  Vector iConnections;
  boolean iFailed;
  MIDlet iMIDlet;

  private final MIDletSuite iSuite;
  private final MIDletExecutor iExecutor;

  MIDletInstance(MIDletSuite aSuite, MIDletExecutor aExecutor, int aId, String aName, String aIconName, String aClassName) {
    iSuite = aSuite;
    iExecutor = aExecutor;
    iId = aId;
    iName = aName;
    iIconName = aIconName;
    iClassName = aClassName;
  }

  public int getState() {
    return iState;
  }

  public String getName() {
    return iName;
  }

  public String getIconName() {
    return iIconName;
  }

  public String getMIDletHome() {
    return iSuite.iHome;
  }

  public int getMIDletUid() {
    return iId;
  }

  public Hashtable getProperties() {
    return iSuite.getProperties();
  }

  public com.galrara.lcdjava.lang.ThreadGroup getThreadGroup() {
    return iExecutor.iThreadGroup;
  }

  public InputStream getResourceAsStream(String aName) {
    try {
      return MIDletSuiteAMS.getResourceAsStream(iMIDlet.getClass(), aName);
    } catch (Exception ex) {
      return null;
    }
  }

  synchronized void start() {
    iState = STARTING;
    iFailed = false;
    iTimestamp = LogicalTimestamp.timestamp();
    run("start", new Runnable() {
      public void run() {
        try {
          iMIDlet = (MIDlet) Class.forName(iClassName).newInstance();
          MIDletInvoker.getInvoker().startApp(iMIDlet);
          synchronized (MIDletInstance.this) {
            if (iState == STARTING)
              iState = ACTIVE;
          }
          iExecutor.iAMS.midletStarted(MIDletInstance.this);
        } catch (Throwable th) {
          exceptionThrown(th);
        }
      }
    });
  }

  public void pause() {
    if (iState != ACTIVE)
      return;
    MIDletInvoker.getInvoker().pauseApp(iMIDlet);
    iState = PAUSED;
  }

  public void resume() {
    if (iState != PAUSED)
      return;
    run("resume", new Runnable() {
      public void run() {
        try {
          MIDletInvoker.getInvoker().startApp(iMIDlet);
          iState = ACTIVE;
        } catch (Throwable th) {
          exceptionThrown(th);
        }
      }
    });
  }

  /**
   * Calls destroyApp(true) on the MIDlet, if it was created, and reports the MIDlet destroyed.
   */
  public void destroy() {
    synchronized (this) {
      if (iState == DESTROYING)
        return;
      iState = DESTROYING;
    }
    try {
      if (iMIDlet != null)
        MIDletInvoker.getInvoker().destroyApp(iMIDlet, true);
    } catch (Throwable th) {
      th.printStackTrace();
    }
    iExecutor.iAMS.midletDestroyed(this);
  }

  void exceptionThrown(Throwable aThrowable) {
    iFailed = true;
    iExecutor.iAMS.midletExceptionThrown(this, aThrowable);
  }

  private void run(String aWhat, Runnable aRunnable) {
    MIDletInfrastructureThread thread = new MIDletInfrastructureThread(iExecutor.iThreadGroup, iName + "-" + aWhat) {
      public void run() {
        aRunnable.run();
      }
    };
    thread.setCurrentMIDlet(this);
    MIDletExecutor.sCurrentMIDlet = this;
    thread.start();
  }
}
