/*
 * Callback that receives each relayed event for its MIDlet and type.
 */
package com.galrara.midp.runtime;

public interface SystemEventListener
{
    int handleEvent(SystemEvent aEvent);
}
