/*
 * A named native event server. Native peers post their callbacks through it; the callbacks run on
 * the event processor thread, which the first server starts.
 */
package com.galrara.epoc.events;

import com.galrara.lcdjava.lang.SystemExtensions;
import com.galrara.util.NativeError;

public final class MIDEventServer implements MIDEventServerFactory
{
    private final int iHandle;

    public MIDEventServer(String aServerName)
    {
        SystemExtensions.startEventProcessing();
        iHandle = NativeError.check(createServer(aServerName));
    }

    public int createServer(String aServerName)
    {
        return _createServer(aServerName);
    }

    public int getHandle()
    {
        return iHandle;
    }

    private static native int _createServer(String aServerName);
}
