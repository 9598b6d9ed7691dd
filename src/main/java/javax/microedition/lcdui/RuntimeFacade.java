/*
 * Forwards app details, resources and pause, resume or destroy requests to the wrapped runtime
 * MIDlet instance. The pause, resume and destroy requests are ignored while the executor reports
 * no current MIDlet.
 */
package javax.microedition.lcdui;

import com.galrara.midp.runtime.MIDletInstance;

import java.util.Hashtable;

/** 
* Facade for the MIDP Runtime.
*/
class RuntimeFacade {

	private MIDletInstance iInstance;

	static Object getCurrentApplication() {
		return com.galrara.midp.runtime.MIDletExecutor.getCurrentMIDlet();
	}	
	
	RuntimeFacade(Object aApplication) {
		// The cast throws ClassCastException unless the object is a MIDletInstance, such as the
		// one getCurrentApplication returns.
		iInstance = (MIDletInstance) aApplication;
	}

	
	String getAppName() {
		return iInstance.getName();
	}
	
	String getAppHome() {
		return iInstance.getMIDletHome();
	}
	
	int getAppUid() {
		return iInstance.getMIDletUid();
	}
	
	Hashtable getAppProperties() {
		return iInstance.getProperties();
	}
	
	String getAppIconName() {
		return iInstance.getIconName();
	}
	
	com.galrara.lcdjava.lang.ThreadGroup getThreadGroup() {
		return iInstance.getThreadGroup();
	}
	
	void requestDestroyApp() {
		if (isShuttingDown()) {
			return;
		}
		iInstance.destroy();
	}
	
	void requestPauseApp() {
		if (isShuttingDown()) {
			return;
		}	
		iInstance.pause();
	}
	
	void requestResumeApp() {
		if (isShuttingDown()) {
			return;
		}	
		iInstance.resume();
	}
	
	java.io.InputStream getResourceAsStream(String aResource) {
		return iInstance.getResourceAsStream(aResource);
	}
	
	/**
	 * Checks the executor's current MIDlet, not iInstance, so a null there blocks every lifecycle
	 * request.
	 */
	private boolean isShuttingDown() {
		return null == getCurrentApplication();
	}		
}
