/*
 * Holds the PIM event server and the native plug-in handle that PIMListImpl passes when opening
 * native lists.
 */
package com.galrara.pim;

import com.galrara.epoc.events.MIDEventServer;
import com.galrara.midp.runtime.MIDletSuiteAMS;
import com.galrara.util.NativeError;

/**
 * This class manages the platform side of the PIM plugin. It contains only
 * static methods. 
 */
final class PIMPluginManager {

	/** 
	 * Name of the PIM event server
	 */
	private static final String PIM_EVENT_SERVER_NAME = "java-pim";

	/** 
	 * Native plug-in handle, created lazily by getPluginHandle()
	 */
	private static int sPluginHandle;

	/** 
	 * Event server used by the native PIM plug-in
	 */
	private static MIDEventServer sEventServer = new MIDEventServer(PIM_EVENT_SERVER_NAME);

	// A private constructor to avoid construction
	private PIMPluginManager() {
	}

	/**
	 * Creates the native plug-in handle in case it has not already been
	 * constructed.
	 * @return the native plug-in handle
	 */
	static synchronized int getPluginHandle() {
		// 0 marks the handle as not yet created; the class lock keeps two callers from both
		// creating it.
		if (sPluginHandle == 0) {
			sPluginHandle = _createHandle(sEventServer.getHandle(),
					MIDletSuiteAMS.getMIDletSuiteId()); 
			NativeError.check(sPluginHandle);
		}
		return sPluginHandle;
	}

	/**
	 * @return the handle of the PIM event server
	 */
	static int getEventServerHandle() {
		// This needs no lock, because the event server is created along with the class.
		return sEventServer.getHandle();
	}

	private native static int _createHandle(int eventServer,int suiteId);

}
