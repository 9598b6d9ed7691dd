/*
 * Keeps a registry of file-system root listeners and delivers root-change notifications to them on
 * one background worker thread, started when the class is initialized. Callers add or remove
 * listeners under a lock on the listener vector. rootChangedCallback appends action/root pairs to
 * a shared queue and wakes the worker. The worker drains the queue pair by pair, calls every
 * registered listener, and drops any whose MIDlet has been destroyed. listRoots and
 * addFileSystemListener first require the read permission; removal does not.
 */
package com.galrara.midp.io.protocol.file;

import com.galrara.util.ObjectArrayEnumerator;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileSystemListener;

public final class FileSystemRegistryHelper
    implements Runnable
{
    private static final FileConnectionSession sSession;
    private static final Vector sListeners;
    /**
     * Holds alternating entries, an Integer action followed by its root name String, so run reads
     * it two elements at a time.
     */
    private static final Vector sRootChanges;

    static
    {
        sSession = FileConnectionSession.getSession();
        sListeners = new Vector();
        sRootChanges = new Vector();

        // The worker thread is started only here; the constructor is private, so this is the only
        // instance that runs.
        new Thread(new FileSystemRegistryHelper()).start();
    }

    private FileSystemRegistryHelper()
    {
    }

    public static Enumeration listRoots()
    {
        // check if the permission for 'read' is granted
	    Protocol.ensurePermission(Connector.READ);
        return new ObjectArrayEnumerator(sSession.listRoots(),false);
    }

    // ----------------------------------------------------------------------

    private static int findListener(FileSystemListener aListener)
    {
        // Scans from the end and returns the matching index, or -1 once the index drops below
        // zero. The match relies on ListenerInstance.equals comparing its wrapped listener by
        // identity with the raw listener passed in. Callers must hold the sListeners lock.
        int index = sListeners.size();
        while (--index >= 0
            && !(sListeners.elementAt(index).equals(aListener)));

        return index;
    }

    public static boolean addFileSystemListener(FileSystemListener aListener)
    {
        // check if the permission for 'read' is granted
	    Protocol.ensurePermission(Connector.READ);

	    if (aListener == null)
        {
            throw new NullPointerException();
        }

        // synchronized block: the Vector must be protected against access by two different threads
        synchronized (sListeners) {
            int index = findListener(aListener);
            // Adding a listener that is already registered changes nothing but still returns true.
            if (index == -1)
            {
                sListeners.addElement(new ListenerInstance(aListener));
            }
        }

        return true;
    }

    public static boolean removeFileSystemListener(FileSystemListener aListener)
    {
        if (aListener == null)
        {
            throw new NullPointerException();
        }

        // synchronized block: the Vector must be protected against access by two different threads
        synchronized (sListeners) {
            int index = findListener(aListener);
            if (index != -1)
            {
                sListeners.removeElementAt(index);
            }

            // Returns false when the listener was not registered.
            return index != -1;
        }
    }

    // ----------------------------------------------------------------------

    static void rootChangedCallback(int aAction, String aRootName)
    {
        // Null root names are dropped, so the queue never holds a null name.
        if (aRootName == null)
        {
            return;
        }

        // synchronized block: the Vector must be protected against access by two different threads
        synchronized (sRootChanges) {
            sRootChanges.addElement(new Integer(aAction));
            sRootChanges.addElement(aRootName);
            // Wakes the worker, which delivers its batch after letting go of this lock.
            sRootChanges.notify();
        }
    }

    // ----------------------------------------------------------------------
    //
    // Runnable implementation

    public void run()
    {
        // An InterruptedException from wait leaves the loop and ends the worker thread.
        try
        {
            while (true)
            {
                Object[] changes;
                // synchronized block: the Vector must be protected against access by two different threads
                synchronized (sRootChanges) {
                    // wait() throws an InterruptedException (extends Exception); a change queued
                    // before the worker waits is not waited for.
                    while (sRootChanges.isEmpty())
                    {
                        sRootChanges.wait();
                    }
                    // The worker takes every pair queued so far and clears the queue, then
                    // delivers them without the lock, so a listener may call listRoots.
                    changes = new Object[sRootChanges.size()];
                    sRootChanges.copyInto(changes);
                    sRootChanges.removeAllElements();
                }
                for (int ii = 0; ii < changes.length; ii += 2)
                {
                    Integer action = (Integer)changes[ii];
                    String root = (String)changes[ii + 1];
                    callListeners(action.intValue(), root);
                }
            }
        }
        catch (InterruptedException ie)
        {
            // Do nothing
        }
    }

    // ----------------------------------------------------------------------

    private void callListeners(int aAction, String aRoot)
    {
        // synchronized block: the Vector must be protected against access by two different threads
        synchronized (sListeners) {
            // Walks backwards so that removeElementAt does not shift elements still to be visited.
            // A wrapper whose callRootChanged returns false (its MIDlet is destroyed) is removed.
            int index = sListeners.size();
            while (--index >= 0)
            {
                ListenerInstance li = (ListenerInstance)sListeners.elementAt(index);
                if (!li.callRootChanged(aAction, aRoot)) {
                    sListeners.removeElementAt(index);
                }
            }
        }
    }
}
