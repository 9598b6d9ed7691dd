/*
 * The native session of TCP socket connections.
 */
package com.galrara.midp.io.protocol.socket;

import com.galrara.gcf.ConnectionSessionBase;

final class SocketConnectionSession extends ConnectionSessionBase
{
    /**
     * Created lazily and shared by all TCP client and server connections.
     */
    private static SocketConnectionSession sSession;

    /**
     * Synchronized, so concurrent first calls still create just one session.
     */
    static synchronized SocketConnectionSession getSession()
    {
        if (sSession == null)
            sSession = new SocketConnectionSession();
        return sSession;
    }

    protected native int _createPeer(int aSessionHandle, int aUriHandle, int aMode);
}
