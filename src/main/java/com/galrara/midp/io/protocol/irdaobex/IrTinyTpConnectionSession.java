/*
 * The native session of IrDA TinyTP connections.
 */
package com.galrara.midp.io.protocol.irdaobex;

import com.galrara.gcf.ConnectionSessionBase;

final class IrTinyTpConnectionSession extends ConnectionSessionBase
{
    /**
     * Created lazily and shared by all IrDA TinyTP client and server connections.
     */
    private static IrTinyTpConnectionSession sSession;

    /**
     * Synchronized, so concurrent first calls still create just one session.
     */
    static synchronized IrTinyTpConnectionSession getSession()
    {
        if (sSession == null)
            sSession = new IrTinyTpConnectionSession();
        return sSession;
    }

    protected native int _createPeer(int aSessionHandle, int aUriHandle, int aMode);
}
