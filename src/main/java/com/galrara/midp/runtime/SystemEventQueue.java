/*
 * Links a suite to a native message queue. The constructor opens the queue through a
 * MIDEventServer, and createEvent and sendMessage build and post peered events addressed by
 * strings. eventIn wraps each incoming native handle and appends it to a Vector, which the
 * distributor thread drains with dequeue. The native queue is released in registeredFinalize once
 * finalization runs.
 */
package com.galrara.midp.runtime;

import com.galrara.epoc.events.MIDEventServer;
import com.galrara.util.NativeError;

import java.util.Vector;

/**
 * A SystemEventQueue does the message queueing for the events received by a suite.
 * Each suite has a SystemEventQueue.
 *
 */
class SystemEventQueue
{

    private final static String PLUGIN_POST_OFFICE     = "@ams.java.symbian";
    private final static String MIDLET_MAILBOX         = "systemevents";
    private final static String MIDLET_POST_OFFICE_SUFFIX = "jvm.java.symbian";
    private final static String ATSIGN = "@";

    private int iHandle = 0;
    private int iMsID;
    private Vector iQueue = new Vector();

    private static String WRONG_EVENT_MESSAGE = "Please use SystemEventDitributor#createEvent to create an event";

    SystemEventQueue(int aMsID)
    {
        super();
        iMsID = aMsID;
        MIDEventServer server = new MIDEventServer("syseventqueue");
        // NativeError.check validates the native return value before it is kept as the handle that
        // every later native call uses.
        iHandle = NativeError.check(_createQueue(server.getHandle(), aMsID));
        com.galrara.lcdjava.lang.ObjectExtensions.registerForFinalization(this);
    }

    void registeredFinalize() {
        _destroyQueue(iHandle);
        // Zeroed so that the released native handle is no longer held.
        iHandle = 0;
    }


    /**
     * create a new SystemEvent addressed to the given event type in the
     * plugin post office, sent from this suite's mailbox.
     */
    SystemEvent createEvent(String aEventType)
    throws Exception
    {
        String to = aEventType + PLUGIN_POST_OFFICE;
        String from = MIDLET_MAILBOX + ATSIGN + iMsID + MIDLET_POST_OFFICE_SUFFIX;

        return new PeeredSystemEvent(iHandle, from, to);
    }

    void sendMessage(SystemEvent aEvent)
    throws Exception
    {
        // Only events made by createEvent carry a native handle that can be posted.
        if (!(aEvent instanceof PeeredSystemEvent))
            throw new Exception(WRONG_EVENT_MESSAGE);
        PeeredSystemEvent event = (PeeredSystemEvent) aEvent;
        NativeError.check(_sendMessage(iHandle, event.getHandle()));
        // The event is destroyed right after posting, so callers must not touch it again.
        event.destroy();
    }

    void eventIn(int aEventHandle, int aNumSlots)
    {
        try
        {
            // A failure here is printed and not thrown, so a bad incoming event is dropped.
            PeeredSystemEvent event = new PeeredSystemEvent(aEventHandle);
            enqueue(event);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds an incoming SystemEvent to the queue.
     */
    void enqueue(SystemEvent aEvent)
    {
        synchronized (iQueue)
        {
            iQueue.addElement(aEvent);
            // notify wakes at most one thread waiting in dequeue.
            iQueue.notify();
        }
    }

    /**
     * SystemEvents are taken out of the queue when the SystemEventDistributor
     * is capable of handling them. 
     */
    SystemEvent dequeue()
    {
        SystemEvent event = null;

        synchronized (iQueue)
        {
            // Waits until an event is queued, swallowing interruptions and wake-ups that find the
            // queue still empty.
            while (iQueue.size() == 0)
            {
                try
                {
                    iQueue.wait();
                }
                catch(Exception e)
                {
                }
            }

            if (iQueue.size() > 0)
            {
                // Removing from the front hands events out in the order they arrived.
                event = (SystemEvent) iQueue.elementAt(0);
                iQueue.removeElementAt(0);
            }
        }

        return event;
    }

    native private int _createQueue(int serverHandle, int msID);
    native private int _destroyQueue(int handle);
    native private int _sendMessage(int handle, int eventHandle);
}
