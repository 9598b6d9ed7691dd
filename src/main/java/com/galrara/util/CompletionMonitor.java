/*
 * Lets one thread block until another signals completion, even when the signal comes first.
 * notifyCompleted wakes a waiting thread or, when none is waiting, records the signal so the next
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
            // An interrupt loops back and waits again, so only a notify or a recorded signal ends
            // the call.
            this.wait();
            iWaiting = false;
            break;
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
        if (iWaiting)
          {
          this.notify();
          }
        else
          {
          // capture case where notification is sent when no one is waiting
          iMissedNotification = true;
          }
        }
      }
  }
