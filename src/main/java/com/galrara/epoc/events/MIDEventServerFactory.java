package com.galrara.epoc.events;

/**
 * Creates an event server.
 *
 */
public interface MIDEventServerFactory
{
    /**
     * Creates an event server.
     *
     * @param aServerName The name of the server.
     * @return a handle to the event server.
     */
    int createServer(String aServerName);
}
