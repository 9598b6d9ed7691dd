/*
 * One native operation that a Java thread starts and then waits for: the native side's callback
 * hands in the result with notifyCompleted. The caller holds this object's monitor from the start
 * of the operation to waitForCompletion, and callbacks take the same monitor, so no completion
 * is missed. getLock gives a second monitor that serializes whole operations.
 */
package com.galrara.util;

public final class BlockingOperation
{
    private final Object iLock = new Object();
    private int iResult;
    private boolean iCompleted;

    public Object getLock()
    {
        return iLock;
    }

    public synchronized int getResult()
    {
        return iResult;
    }

    public synchronized void setResult(int aResult)
    {
        iResult = aResult;
    }

    public synchronized void waitForCompletion()
    {
        iCompleted = false;
        while (!iCompleted)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ex)
            {
            }
        }
    }

    public synchronized void notifyCompleted(int aResult)
    {
        iResult = aResult;
        iCompleted = true;
        notifyAll();
    }
}
