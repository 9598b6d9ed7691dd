/*
 * Handles an exception that no code caught: on a thread of its own, it reports the exception for
 * the MIDlet the failed thread worked for, which destroys that MIDlet.
 */
package com.galrara.midp.runtime;

final class Destroyer extends Thread {
  private final Thread iThread;
  private final Throwable iThrowable;

  Destroyer(Thread aThread, Throwable aThrowable) {
    iThread = aThread;
    iThrowable = aThrowable;
  }

  public void run() {
    MIDletInstance midlet = (iThread instanceof MIDletInfrastructureThread)
        ? ((MIDletInfrastructureThread) iThread).iCurrentMIDlet : MIDletExecutor.getCurrentMIDlet();
    if (midlet != null)
      midlet.exceptionThrown(iThrowable);
    else
      iThrowable.printStackTrace();
  }
}
