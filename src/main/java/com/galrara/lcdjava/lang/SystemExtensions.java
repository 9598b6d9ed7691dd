/*
 * Sets up system services for the runtime: a free RAM limit read once from a system property, a
 * hook that loads the event processor class, and an endless loop that runs native callbacks.
 * ensureMinFreeRAM compares free memory against that limit and forces garbage collection and
 * finalization below it. dispatchCallbacks must open the native processor before fetching
 * callbacks.
 */
package com.galrara.lcdjava.lang;

/**
 * This file contains common functionality required for system initialisation.
 */
public class SystemExtensions
	{
	/** 
	 * When free RAM in KB is less than this, garbage collection and
	 * finalization are run.
	 */
	private static final int FREE_KB_RAM_LIMIT_FOR_FINALIZATION;
	/**
	 * The limit, in KB, used when the property is absent or cannot be parsed as an integer.
	 */
	private static final int DEF_FREE_KB_RAM_LIMIT = 2048;


	static
		{
		int freeKBRamLimit = DEF_FREE_KB_RAM_LIMIT;
		// A property value of "4096" sets the limit to 4096 KB, while a value of "abc" leaves it
		// at 2048.
		String freeKbRamLimitAsStr = System.getProperty("symbian.system.ramlimit");
		if (freeKbRamLimitAsStr != null)
			{
			try
				{
				freeKBRamLimit = Integer.parseInt(freeKbRamLimitAsStr);
				}
			catch (NumberFormatException ex)
				{
				// Cannot parse the supplied string, just use the default
				}
			}
		FREE_KB_RAM_LIMIT_FOR_FINALIZATION = freeKBRamLimit;
		}


	/**
	 * Load library with the specified name.
	 *
	 * Loadable libraries are not supported, so this method does nothing.
	 *
	 * @param aLibraryName The library name to load.
	 */
	public static void loadLibrary(String aLibraryName)
		{
		//do nothing
		}

	/**
	 * Runs finalization of pending objects.
	 */
	public static void runFinalization()
		{
		ObjectExtensions.runFinalization();
		}

	/**
   	 * Starts the event processor.
     */
    public static void startEventProcessing() 
    	{
    	try 
    		{
    		// Loading the class by name runs its static initializer, which is all this method
    		// needs.
    		Class.forName("com.galrara.midp.runtime.KVMEventProcessor");
    		}
    	catch (ClassNotFoundException aEx)
    		{
    		// A missing class is turned into an Error, so callers do not have to handle a checked
    		// exception.
    		throw new Error("Failed to load the KVM event processor: " + aEx);
    		}
    	}

	/**
	 * Dispatch callbacks from the java event queue.
	 * This method never returns.
	 * @param aHandle   native handle for event processor identification
	 */
	public static void dispatchCallbacks(int aHandle)
		{
		// The native event processor must be opened before the first call to _runNextCallback.
		_open(aHandle);

		while(true)
			{
			// An exception from one callback is printed and the loop goes on, so dispatching never
			// stops and this method never returns.
			try
				{
				_runNextCallback(aHandle);
				}
			catch (Throwable ex)
				{
				// Catch and print any exception raised by the callback
				// so that dispatching continues.
				System.err.println("Callback threw: " + ex);
				}
			}
		}



	/**
	 * Runs the garbage collector and finalization if free RAM has dropped
	 * below the configured limit.
	 */
	public static void ensureMinFreeRAM()
		{
		long freeKBRam = _getFreeRAMInKB();

		// With the default 2048 KB limit, 1500 KB free triggers collection and finalization, while
		// 3000 KB free does nothing.
		if ((freeKBRam < FREE_KB_RAM_LIMIT_FOR_FINALIZATION))
			{
			System.gc();
			ObjectExtensions.runFinalization();
			}
		}

	
	/**
	 * Returns the amount of free RAM available
	 * @return the amount, in KB, of free RAM available
	 */
	private static native long _getFreeRAMInKB();

	/**
     * Associates this java event processor with the platform event processor object
     * whose handle is passed.
     * @param aHandle   native handle for processor identification
     */
	private static native void _open(int aHandle);
	

	/**
	 * Process the callback of the next enqueued event.
	 * Must not be called until the event processor has been opened.
     * @param aHandle   native handle for processor identification
	 */
	private static native void _runNextCallback(int aHandle);

    /**
     * Tells whether this is a romizing VM.
     */
    public static native boolean isRomizingVm();


}
