/*
 * Lets one thread block until another signals completion, even when the signal comes first.
 * notifyCompleted records the signal and wakes a waiting thread; with none waiting, the next
 * waitForCompletion returns at once.
 */
package com.galrara.util;

public final class CompletionMonitor
  {

    /**
     * Being a boolean, it makes several signals sent with no waiter count as one.
     */
    private boolean iMissedNotification = false;
    private boolean iWaiting = false;

    public CompletionMonitor()
      {
      super();
      }

    public synchronized void waitForCompletion()
      {
      for (;;)
        {
        try
          {
          // if a notify has been missed then just return
          if (iMissedNotification)
            {
            iMissedNotification = false;
            break;
            }
          else
            {
            // otherwise wait until the completion is notified
            iWaiting = true;
            // A wake-up or an interrupt loops back and waits again, so only a recorded signal
            // ends the call.
            this.wait();
            iWaiting = false;
            }
          }
        catch (InterruptedException ex)
          {
          }
        }
      }

    public void notifyCompleted()
      {
      synchronized (this)
        {
        // the signal is recorded whether or not someone is waiting; a waiter wakes and takes it
        iMissedNotification = true;
        if (iWaiting)
          {
          this.notify();
          }
        }
      }
  }
