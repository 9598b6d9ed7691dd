/*
 * The result of an asynchronous native request. getFuture registers a new future under a fresh id
 * that the caller passes to native; the native side later calls complete or fail with that id,
 * and the caller blocks in a getter until then.
 */
package com.galrara.midp.util;

import java.util.Hashtable;

public final class Future {
  private static final Hashtable sFutures = new Hashtable();
  private static int sNextId = 1;

  private final int iId;
  private boolean iDone;
  private boolean iFailed;
  private long iValue;

  private Future(int aId) {
    iId = aId;
  }

  public static synchronized Future getFuture() {
    Future future = new Future(sNextId++);
    sFutures.put(new Integer(future.iId), future);
    return future;
  }

  public int getId() {
    return iId;
  }

  public long getLongValue() throws FutureException {
    waitForCompletion();
    if (iFailed)
      throw new FutureException();
    return iValue;
  }

  public int getIntegerValue() {
    waitForCompletion();
    return (int) iValue;
  }

  private synchronized void waitForCompletion() {
    while (!iDone) {
      try {
        wait();
      } catch (InterruptedException ex) {
      }
    }
  }

  private synchronized void done(boolean aFailed, long aValue) {
    iFailed = aFailed;
    iValue = aValue;
    iDone = true;
    notifyAll();
  }

  /** Called from native when the request with this id has finished. */
  static void complete(int aId, long aValue) {
    Future future = (Future) sFutures.remove(new Integer(aId));
    if (future != null)
      future.done(false, aValue);
  }

  /** Called from native when the request with this id has failed. */
  static void fail(int aId) {
    Future future = (Future) sFutures.remove(new Integer(aId));
    if (future != null)
      future.done(true, -1);
  }
}
