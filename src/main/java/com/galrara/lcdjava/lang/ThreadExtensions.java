/*
 * Keeps a table from threads to their thread groups, built the first time a group is set. The
 * table's keys are weak, so an entry does not keep its thread alive.
 */
package com.galrara.lcdjava.lang;

public class ThreadExtensions
	{
	/** ThreadGroup for a particular thread */
	private static volatile WeakMap sGroupTable = null;
	
	/**
	 * Stub: only prints a message, the thread is not stopped.
	 * @param aThread the thread to stop
	 */
	public static void stop(Thread aThread)
		{
		System.out.println("STUB: ThreadExtensions.stop()");
		}

	/**
	 * Does nothing.
	 * @param aThread the thread
	 * @param aOn if <code>true</code>, marks this thread to be a daemon
	 * thread; otherwise, marks this thread to be a user thread
	 */
	public static void setDaemon(Thread aThread, boolean aOn)
		{
		//do nothing
		}

  	/**
   	 * Returns the thread group associated with this thread, or null if none.
   	 * @param  aThread the thread
   	 * @return this thread's thread group.
   	 */
  	public static ThreadGroup getThreadGroup(Thread aThread)
  		{
  		// Before any group has been set, every thread gets null.
  		if (sGroupTable==null)
  			{
  			return null;
  			}
  		else
    		{
    		return (ThreadGroup)sGroupTable.get(aThread);
    		}
  		}

	/**
   	 * Associate a thread group to a thread. 
   	 * @param  aThread the thread
   	 * @param  aGroup the thread group.
   	 */
  	public static void setThreadGroup(Thread aThread, ThreadGroup aGroup)
  		{
  		// A null group is ignored, so an existing mapping cannot be cleared through this method.
  		if (aGroup!=null)
  			{
	  		if (sGroupTable==null)
	  			{
	    		// The class object is the lock.
	  			synchronized (ThreadExtensions.class)
	  				{
	  				// The null test is repeated inside the lock so that two threads racing here
	  				// create only one table.
	  				if (sGroupTable==null)
	  					{
	    				sGroupTable = new WeakMap();
	    				}
	  				}
	  			}
	  		sGroupTable.put(aThread, aGroup);
	  		}
  		}

}
