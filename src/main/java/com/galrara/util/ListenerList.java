/* A linked list of listeners, each node holding one; removing gives the list's new head. */
package com.galrara.util;

/**
 * Every node holds one listener, so an empty list has no node, and removing the last listener
 * returns null.
 */
public final class ListenerList
{
    private final Object iListener;
    private ListenerList iNext;

    public ListenerList(Object aListener, ListenerList aNext)
    {
        iListener = aListener;
        iNext = aNext;
    }

    public void addListener(Object aListener)
    {
        // Walks to the tail and appends there, so listeners keep the order they were added in; a
        // listener already present is added again.
        ListenerList last = this;
        while (last.iNext != null)
            last = last.iNext;
        last.iNext = new ListenerList(aListener, null);
    }

    public ListenerList removeListener(Object aListener)
    {
        // Matches by identity and removes only the first match; callers must keep the returned
        // node, because removing the head returns the next one.
        if (iListener == aListener)
            return iNext;
        if (iNext != null)
            iNext = iNext.removeListener(aListener);
        return this;
    }

    public ListenerList getNext()
    {
        return iNext;
    }

    public Object getListener()
    {
        return iListener;
    }
}
