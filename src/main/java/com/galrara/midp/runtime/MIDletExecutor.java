/*
 * Runs the suite's MIDlets for the AMS and is the MIDletContext every MIDlet talks to. It knows
 * the MIDlet each runtime thread works for, and owns the suite's system event distributor.
 */
package com.galrara.midp.runtime;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class MIDletExecutor implements MIDletContext {
  /** The MIDlet most recently started and not yet destroyed. */
  static MIDletInstance sCurrentMIDlet;

  final MIDletSuiteAMS iAMS;
  final com.galrara.lcdjava.lang.ThreadGroup iThreadGroup;
  final SystemEventDistributor iDistributor;
  private final Hashtable iProperties;

  MIDletExecutor(MIDletSuiteAMS aAMS, com.galrara.lcdjava.lang.ThreadGroup aThreadGroup, Hashtable aProperties) {
    iAMS = aAMS;
    iThreadGroup = aThreadGroup;
    iProperties = aProperties;
    // Built from the suite that MIDletSuiteAMS holds statically and started at once, so the
    // distributor runs as long as this executor exists.
    iDistributor = new SystemEventDistributor(aThreadGroup, MIDletSuiteAMS.getMIDletSuite(), MIDletSuiteAMS.getMIDletSuiteId());
    iDistributor.start();
  }

  /**
   * A runtime thread names its own MIDlet. Any other thread, or one with no MIDlet set, gets the
   * most recently started MIDlet, which may be null.
   */
  public static MIDletInstance getCurrentMIDlet() {
    Thread thread = Thread.currentThread();
    if (thread instanceof MIDletInfrastructureThread && ((MIDletInfrastructureThread) thread).iCurrentMIDlet != null)
      return ((MIDletInfrastructureThread) thread).iCurrentMIDlet;
    return sCurrentMIDlet;
  }

  /**
   * A MIDlet may only be constructed by the runtime, on the thread that starts it.
   */
  public static void midletConstructorHook(String aClassName) {
    MIDletInstance midlet = getCurrentMIDlet();
    // Passes only if the caller's current MIDlet is STARTING and has this class. For example, an
    // ACTIVE MIDlet that constructs a MIDlet class is refused.
    if (midlet == null || midlet.iState != MIDletInstance.STARTING || !midlet.iClassName.equals(aClassName))
      throw new SecurityException("MIDlet " + aClassName + " not created by the runtime");
  }

  void destroyed(MIDletEvent aEvent) {
    MIDletInstance midlet = aEvent.iMidletInstance;
    // A MIDlet whose run failed ends in FAILED, any other in NOT_RUNNING. Clearing iMIDlet means
    // find no longer matches the old object.
    midlet.iState = midlet.iFailed ? MIDletInstance.FAILED : MIDletInstance.NOT_RUNNING;
    midlet.iMIDlet = null;
    // Cleared only if it still points here, since a later start may have replaced it.
    if (sCurrentMIDlet == midlet)
      sCurrentMIDlet = null;
  }

  void exceptionThrown(MIDletEvent aEvent) {
    Throwable th = aEvent.iThrowable;
    // A missing class gets a one-line message, any other throwable a stack trace. Either way the
    // MIDlet is then destroyed, which calls destroyApp.
    if (th instanceof ClassNotFoundException)
      System.err.println("MIDlet " + aEvent.iMidletInstance.iName + ": class not found: " + th.getMessage());
    else {
      System.err.println("MIDlet " + aEvent.iMidletInstance.iName + " threw:");
      th.printStackTrace();
    }
    aEvent.iMidletInstance.destroy();
  }

  public String getAppProperty(String aKey) {
    return (String) iProperties.get(aKey);
  }

  public void midletDestroyed(MIDlet aMIDlet) {
    MIDletInstance midlet = find(aMIDlet);
    // The check and switch happen under the instance's lock, the same one MIDletInstance.destroy
    // takes. A second destroy report, from either path, returns here without reaching the AMS.
    synchronized (midlet) {
      if (midlet.iState == MIDletInstance.DESTROYING)
        return;
      midlet.iState = MIDletInstance.DESTROYING;
    }
    iAMS.midletDestroyed(midlet);
  }

  public void midletPaused(MIDlet aMIDlet) {
    // Only the state changes; pauseApp is not called.
    find(aMIDlet).iState = MIDletInstance.PAUSED;
  }

  public boolean platformRequest(String aURL) {
    // Uses the calling thread's MIDlet, not a MIDlet passed in. A null current MIDlet gives a
    // NullPointerException.
    return iAMS.platformRequest(getCurrentMIDlet().iId, aURL);
  }

  public void midletResumeRequest(MIDlet aMIDlet) {
    find(aMIDlet).resume();
  }

  /**
   * Compares by identity over slots 1 onward. A destroyed MIDlet has a null iMIDlet, so it is not
   * found and this throws.
   */
  private MIDletInstance find(MIDlet aMIDlet) {
    MIDletInstance[] midlets = MIDletSuiteAMS.getMIDletSuite().getMIDlets();
    for (int i = 1; i < midlets.length; ++i) {
      if (midlets[i].iMIDlet == aMIDlet)
        return midlets[i];
    }
    throw new IllegalStateException("MIDlet not run by this suite");
  }
}
