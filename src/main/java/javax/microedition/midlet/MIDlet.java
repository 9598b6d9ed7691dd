/*
 * Abstract base that every application subclasses; it ties the instance to a runtime context and
 * relays lifecycle notifications and requests to it. Loading the class first initializes the
 * runtime through the static block; constructing a subclass then calls the constructor hook with
 * the subclass name and fetches the MIDletContext, kept in a final field. The public final methods
 * validate arguments and forward to that context or, for permissions, to Security. Subclasses
 * supply startApp, pauseApp and destroyApp, which the doc comments tie to the Active, Paused and
 * Destroyed states.
 */
package javax.microedition.midlet;

import com.galrara.midp.runtime.MIDletContext;
import com.galrara.midp.runtime.MIDletExecutor;
import com.galrara.midp.runtime.MIDletSuiteAMS;
import com.galrara.midp.runtime.Security;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * The MIDlet class is the primary interface between an application
 * and the environment in which it runs.
 */
public abstract class MIDlet
{

	/**
	 * Runs once when the class is initialized, which in Java precedes the body of any subclass
	 * constructor, so the runtime is set up before the constructor hook is called.
	 */
	static
	{
		// Initialize the MIDlet runtime before any MIDlet is created.
		MIDletInvoker.initialize();
	}
	
	/**
	 * Inquires whether a specific permission is allowed for this MIDlet.
	 * 
	 * @param aName the name of the permission to be checked.
	 * @return permission status for the specified resource.
	 */
	public final int checkPermission( String aName )
    {
        // No null check here; the name goes to Security as is and its int result is returned
        // unchanged.
        return Security.checkPermission( aName );
    }
	
	/**
	 * Gets an application property (a name-value pair) 
	 * from the application management software.
	 * <p>
	 * Property names are case sensitive. Neither properties defined
	 * by MIDP nor vendor-specific properties should begin with 
	 * an "<code>X</code>" and are reserved for microedition.* property names. 
	 * Vendor-specifically property names should 
	 * include a reverse DNS style namespace designator, such as:
	 * <code>com.hotdog.capacity</code> or <code>com.hotdog.mips</code>.
	 * 
	 * @param aKey the name used for the property.
	 * @return application property definition that matches the key
	 *         or <code>null</code> if there is no property with that key.
	 * @throws NullPointerException if the <code>aKey</code> is <code>null</code>.
	 */
    public final String getAppProperty( final String aKey )
    {
        // A null key is rejected explicitly, before the context is consulted.
        if ( aKey == null )
        {
            throw new NullPointerException();
        }
        return iContext.getAppProperty( aKey );
    }
	
	/**
	 * Notifies the application management software that this MIDlet 
	 * has entered the Destroyed state.
	 */
    public final void notifyDestroyed()
    {
        // The context receives this instance as the MIDlet that entered the Destroyed state;
        // destroyApp is not called from here.
        iContext.midletDestroyed( this );
    }
	
	/**
	 * Notifies the application management software that this MIDlet
	 * does not want to be active and
	 * has entered the Paused state.
	 */
    public final void notifyPaused()
    {
        // Likewise pauseApp is not invoked here; only the context is told.
        iContext.midletPaused( this );
    }
	
	/**
	 * Requests the device to handle the specified URL that indicates
	 * the location of some content.  The protocol of the URL
	 * implies what kind of entity should handle the request.  For example,
	 * a streaming video will have a URL of "rtsp://media.example/movie".
	 * 
	 * @param aUrl the URL of the requested content
	 * @return <code>false</code>; the MIDlet does not have to exit.
	 * @throws ConnectionNotFoundException if the requested URL is not
	 *                                     handled by the platform.
	 * @throws NullPointerException if <code>aUrl</code> is <code>null</code>
	 */
	public final boolean platformRequest( String aUrl )
		throws ConnectionNotFoundException
    {
        // A null URL fails with NullPointerException before the empty-string test, which would
        // otherwise throw it from equals.
        if ( aUrl == null )
        {
            throw new NullPointerException();
        }
        
        // An empty URL is ignored.
        if ( aUrl.equals( "" ) )
        {
            // An empty URL returns false without reaching the context, so it never raises
            // ConnectionNotFoundException.
            return false;
        }

        // A false result from the context means the URL was not accepted; for example a URL with a
        // protocol the platform does not handle gives false here and ends in
        // ConnectionNotFoundException.
        if ( iContext.platformRequest( aUrl ) == false )
        {
            // URL was not understood by the platform:
            //
            throw new ConnectionNotFoundException();
        }
        
        // Every path that returns gives false, so callers never receive true from this method.
        return false;
    }
	
	/**
	 * Requests that this MIDlet be resumed.
	 */
    public final void resumeRequest()
    {
        iContext.midletResumeRequest( this );
    }
    
	/**
	 * Constructs the MIDlet and obtains its context from the runtime.
	 */
    protected MIDlet()
    {
        // Notify the runtime that a MIDlet is being constructed.
        MIDletExecutor.midletConstructorHook( getClass().getName() );
        // The context is fetched after the hook has run; every final method here depends on it
        // being set.
        iContext = MIDletSuiteAMS.getMIDletContext();
    }
    
    /**
     * Signals the MIDlet to terminate and enter the Destroyed state.
     * <p>
     * If 
     * <code>unconditional</code> is false the MIDlet may request
     * that it not enter the Destroyed state by throwing
     * <code>MIDletStateChangeException</code>.
     * 
     * @param aUnconditional If true when this method is called, the 
     * MIDlet must cleanup and release all resources. If false the 
     * MIDlet may throw 
     * <code>MIDletStateChangeException()</code> to indicate it wants to continue
     * to execute.
     * @exception MIDletStateChangeException is thrown if the MIDlet wishes to continue to execute 
     * (Not enter the Destroyed state). 
     */
    protected abstract void destroyApp(boolean aUnconditional ) 
    	throws MIDletStateChangeException;
    
    /**
     * Signals the MIDlet that it has entered the Active state.
     */
    protected abstract void startApp() throws MIDletStateChangeException;

    /**
     * Signals the MIDlet to stop and enter the Paused state.
     */
    protected abstract void pauseApp();
    
    /**
     * Assigned once in the constructor and never changed afterwards.
     */
    private final MIDletContext iContext;
   
   
}
