/*
 * Keeps one native peer per MIDletInstance, shared by every caller for that MIDlet and tracked
 * with a reference count. ensureNativePeer returns the stored handle or creates one through the
 * native _createHandle, and it counts a reference only when the handle is positive. Each such
 * successful call must be matched by one decreaseReferenceCount, which removes both table entries
 * and frees the peer through _dispose when the count reaches zero. The static entry points lock
 * the class and then delegate to the single instance, whose methods lock the instance, so all
 * table updates are serialized.
 */
package com.galrara.mmapi;

import com.galrara.midp.runtime.MIDletInstance;

import java.util.Hashtable;

/**
 * Internal class used for managing the lifecycle of the native peer on Java side
 * Programming notes: this class is implemented as a singleton, therefore only
 * a single instance of it must be created.
 */
public final class NativePeerProvider
{

    
    /**
     * Stores Integer instances of native peers.
     */
    private final Hashtable iPeers = new Hashtable();
    
    
    /**
     * Stores reference counts for native peers.
     */
    private final Hashtable iReferenceCounts = new Hashtable();
    
    /**
     * NativePeerProvider singleton instance.
     */
    private static final NativePeerProvider sNativePeerProvider = new NativePeerProvider();

    /**
     * Private so sNativePeerProvider stays the only instance and both tables are shared by all
     * callers.
     */
    private NativePeerProvider()
    {
    }
    
    /**
     * Provides access to the native peer handle for a given MIDlet.
     * The reference count of the peer is incremented by one
     * @param aMIDletInstance the MIDlet identifier
     * @param aServerHandle the internal native server handle
     * @return the handle of the native peer.
     */
    static synchronized int ensureNativePeer(MIDletInstance aMIDletInstance, 
                                             int aServerHandle)
    {
        // Takes the class lock, then the instance lock inside doEnsureNativePeer;
        // decreaseReferenceCount takes them in the same order.
        return sNativePeerProvider.doEnsureNativePeer(aMIDletInstance, aServerHandle);
    }
    
    /**
     * Provides access to the native peer handle for a given MIDlet.
     * The reference count of the peer is incremented by one
     * @param aMIDletInstance the MIDlet identifier
     * @param aServerHandle the internal native server handle
     * @return the handle of the native peer.
     */
    private synchronized int doEnsureNativePeer(MIDletInstance aMIDletInstance, 
                                                int aServerHandle)
    {
        // check if the peer already exists
        Object value = iPeers.get(aMIDletInstance);
        // Zero or a negative value means no peer; such a handle is neither stored nor counted, so
        // the next call tries to create the peer again.
        int handle = 0;
        
        if ( value == null )
        {
            // create native peer
            handle = _createHandle(aServerHandle);
            // Only positive handles are stored, so a failed creation leaves no entry for this
            // MIDlet.
            if ( handle > 0 )
            {
                iPeers.put(aMIDletInstance, new Integer(handle));
            }
        }
        else
        {
            // the handle has already been created
            handle = ((Integer) value).intValue();
        }
        
        // A non-positive handle is returned to the caller with no reference counted, so it must
        // not be followed by decreaseReferenceCount, which expects a count to exist.
        if ( handle > 0 )
        {
            increaseReferenceCount(aMIDletInstance);
        }
        
        return handle;
    }
    
    /**
     * Increases the reference count for the given MIDlet.
     * @param aMIDletInstance the MIDlet identifier
     */
    private void increaseReferenceCount(MIDletInstance aMIDletInstance)
    {
        // Not synchronized itself; its only caller, doEnsureNativePeer, already holds the instance
        // lock.
        Object count = iReferenceCounts.get(aMIDletInstance);
        
        if ( count == null )
        {
            // first reference
            iReferenceCounts.put(aMIDletInstance, new Integer(1));
        }
        else
        {
            // already in the table, increment the reference count
            iReferenceCounts.put(aMIDletInstance, 
                                 new Integer(1 + ((Integer) count).intValue()));
        }
    }
    
    /**
     * Decreases the reference count for the given MIDlet.
     * If the reference count drops to zero the registered native peer is 
     * disposed.
     * @param aMIDletInstance the MIDlet identifier
     */
    static synchronized void decreaseReferenceCount(MIDletInstance aMIDletInstance)
    {
        sNativePeerProvider.doDecreaseReferenceCount(aMIDletInstance);
    }
    
    /**
     * Decreases the reference count for the given MIDlet.
     * If the reference count drops to zero the registered native peer is 
     * disposed.
     * @param aMIDletInstance the MIDlet identifier
     */
    private synchronized void doDecreaseReferenceCount(MIDletInstance aMIDletInstance)
    {
        // E.g. three ensureNativePeer calls leave a count of 3; the first two decreases store 2
        // and then 1, and the third reaches 0 and frees the peer.
        Object count = iReferenceCounts.get(aMIDletInstance);
        // count cannot be null
        
        int newCount = ((Integer) count).intValue() - 1;
        
        // Both entries are removed before _dispose, so a later ensureNativePeer for this MIDlet
        // creates a new peer rather than reusing the freed handle.
        if ( newCount == 0 )
        {
            // dispose the native peer and remove it from the managed peers
            iReferenceCounts.remove(aMIDletInstance);
            Integer handle = (Integer) iPeers.remove(aMIDletInstance);
            _dispose(handle.intValue());
        }
        else
        {
            // overwrite the record with the new value
            iReferenceCounts.put(aMIDletInstance, new Integer(newCount));
        }
    }
    
    /**
     * Create a real native peer.
     * @param aServerHandle the server handle
     * @return the native handle id
     */
    private native int _createHandle(int aServerHandle);
    
    /**
     * Dispose a real native peer.
     * @param aHandle the native handle id
     */
    private native void _dispose(int aHandle);

}
