/*
 * Connects one MIDlet suite to its native event queue. createEvent and sendEvent build outgoing
 * events and stamp them before they go to the queue. run, executing on this daemon thread, takes
 * incoming events one at a time and passes each to the listener registered for its target MIDlet
 * and EventType. Listeners are kept in a static array of per-MIDlet tables that the first
 * addEventListener call sizes from the suite's MIDlet count, so every instance in the VM shares
 * it.
 */
package com.galrara.midp.runtime;

import java.util.Hashtable;

/**
 * A SystemEventDistributor sends SystemEvents from the MIDlets of a suite and
 * relays incoming SystemEvents to the listeners registered for them.
 * Each MIDlet suite that uses SystemEventDistributor creates an instance of this class.
 */
public class SystemEventDistributor extends MIDletInfrastructureThread
{
    private static final String THREAD_NAME = "SystemEventDistributor";

    private static final String MIDLET_KEY = "MIDletID";
    private static final String MIDLET_SUITE_KEY = "MIDletSuiteID";
    private static final String EVENT_KEY = "EventType";

    private static Hashtable [] sListeners = null;
    private SystemEventQueue iQueue;
    private MIDletSuite iMIDletSuite;
    private int iMsID;

    /**
     * A SystemEventDistributor is always associated with a MIDlet suite.
     */
    SystemEventDistributor(com.galrara.lcdjava.lang.ThreadGroup aThreadGroup, MIDletSuite aMIDletSuite, int aMsID)
    {
        super(aThreadGroup, THREAD_NAME);
        iMsID = aMsID;
        iMIDletSuite = aMIDletSuite;
        iQueue = new SystemEventQueue(aMsID);
        // As a daemon thread, the endless run loop does not keep the VM alive on its own.
        setDaemon(true);
    }

    /**
     * The SystemEventListeners are kept per MIDlet within the suite,
     * keyed by event type.
     */
    public void addEventListener(String aEventType, int aMIDletID, SystemEventListener aEventListener)
    {
        // The array is sized only once and indexed by MIDlet ID (1 to the count), so an ID above
        // that count throws ArrayIndexOutOfBoundsException.
        if (sListeners == null)
        {
            int midletCount = iMIDletSuite.getMIDletCount();
            sListeners = new Hashtable[midletCount + 1];
        }

        if (sListeners[aMIDletID] == null)
            sListeners[aMIDletID] = new Hashtable();

        // Each MIDlet has one listener per event type; registering again for the same type
        // replaces the earlier listener.
        sListeners[aMIDletID].put(aEventType, aEventListener);
    }

    /**
     * Remove a listener 
     */
    public void removeEventListener(String aEventType, int aMIDletID)
    {
        if (sListeners != null && sListeners[aMIDletID] != null)
            sListeners[aMIDletID].remove(aEventType);
    }

    /**
     * Create the new event 
     */
    public SystemEvent createEvent(String aEventType)
    throws Exception
    {
        return iQueue.createEvent(aEventType);
    }

    /**
     * Delete the current event 
     */
    public void destroyEvent(SystemEvent aEvent)
    {
        aEvent.destroy();
    }

    // the SystemEvent should be updated with the current MIDlet Suite ID and the current MIDlet ID
    public void sendEvent(SystemEvent aEvent)
    throws Exception
    {        
        // Any IDs already stored under these keys are overwritten, so receivers see this suite and
        // the MIDlet that MIDletExecutor reports as current.
        aEvent.setInt(MIDLET_SUITE_KEY, iMsID);

        MIDletInstance instance = MIDletExecutor.getCurrentMIDlet();
        aEvent.setInt(MIDLET_KEY, instance.iId);

        // The queue destroys the event once it has been posted, so the caller must not reuse it.
        iQueue.sendMessage(aEvent);
    }

    // The SystemEventDistributor has a thread that loops around the events that are
    // being received.
    public void run()
    {
        while(true)
        {
            try
            {
                // Blocks until an event arrives. An exception from a bad event is printed, and the
                // loop moves on to the next event.
                SystemEvent event = iQueue.dequeue();
                relayEvent(event);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    void relayEvent(SystemEvent aEvent)
    throws Exception
    {
        // you might be sending to a MIDlet that does not exist
        int target;
        try
        {
            // The ID may be stored as an Integer or as a decimal string; any failure is rethrown
            // with the offending value in the message.
            target = aEvent.getInt(MIDLET_KEY);
        }
        catch(Exception e)
        {
            throw new Exception("Wrong value '" + aEvent.get(MIDLET_KEY) + "' for " + MIDLET_KEY + " in SystemEvent.");
        }
        // Accepted IDs run from 1 up to the MIDlet count, the last index of the listener array.
        if ((target < 1) || (target >= sListeners.length))
            throw new Exception("Wrong MIDlet ID '" + target + "' in SystemEvent.");

        // you might be sending an event of a type the listener
        // cannot handle
        String eventType = aEvent.getString(EVENT_KEY);
        if (eventType == null)
            throw new Exception("Event type not specified in SystemEvent.");
        SystemEventListener listener = (SystemEventListener) sListeners[target].get(eventType);
        // An event whose type has no listener for that MIDlet is dropped silently.
        if (listener == null)
            return;

        // set the target MIDlet as the current MIDlet in that MIDlet Suite
        MIDletInstance instance = iMIDletSuite.getMIDlet(target);
        // The target becomes the current MIDlet before the callback, so code run by the listener
        // sees that MIDlet; the int that handleEvent returns is ignored.
        setCurrentMIDlet(instance);

        listener.handleEvent(aEvent);
    }
}
