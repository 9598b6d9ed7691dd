/*
 * Pairs a root listener with the MIDlet that was current when it was registered, so each callback
 * runs in that MIDlet's thread group and is skipped once that MIDlet is destroyed.
 */
package com.galrara.midp.io.protocol.file;

import com.galrara.lcdjava.lang.ThreadExtensions;
import com.galrara.midp.runtime.MIDletExecutor;
import com.galrara.midp.runtime.MIDletInstance;

import javax.microedition.io.file.FileSystemListener;

/**
 * FileSystemListener#rootChanged() implementations are called by the
 * implementation in separate threads that may need to be associated to a groupID.
 * ListenerInstance objects are used to keep this association.  
 */
class ListenerInstance
{
    // link to MIDletInstance instance which will be
    // the parent of threads executing code from this MIDlet
    private MIDletInstance iMIDletInstance;
    private FileSystemListener iListener;

    ListenerInstance(FileSystemListener aListener)
    {
        iListener = aListener;
        // Captured at construction, so the wrapper belongs to whichever MIDlet is current when
        // addFileSystemListener runs.
        iMIDletInstance = MIDletExecutor.getCurrentMIDlet();
    }

    public boolean equals(Object aObject)
    {
        // Compares the wrapped listener by identity with the argument itself, not with another
        // ListenerInstance; findListener depends on this direction.
        return iListener == aObject;
    }

    public boolean callRootChanged(int aAction, String aRootName)
    {
        synchronized (iMIDletInstance) {
            // state 6: the MIDlet has been destroyed
            if (iMIDletInstance.getState() == 6)
            {
                // Returning false tells callListeners to remove this wrapper.
                return false;
            }

            try
            {
                //set the proper ThreadGroup to the current thread;

				ThreadExtensions.setThreadGroup(Thread.currentThread(),
                                                     iMIDletInstance
				                                         .getThreadGroup()
				                                         );
                // The listener runs on the registry's worker thread after that thread is moved
                // into the MIDlet's group. Anything it throws is swallowed and true is still
                // returned, so a failing listener stays registered.
                iListener.rootChanged(aAction, aRootName);
            }
            catch (Throwable t)
            {
                // Ignore exceptions from application code
            }
        }
        return true;
    }
}
