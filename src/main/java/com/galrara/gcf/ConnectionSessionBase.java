/*
 * A session opened on the GCF event server. Its native side keeps the session object, so that
 * callbacks of the session (such as a file session's fileSystemChangedCallback) reach it.
 */
package com.galrara.gcf;

import com.galrara.util.NativeError;

import java.io.IOException;

public abstract class ConnectionSessionBase implements ConnectionSession
{
    protected final int iSessionHandle;

    protected ConnectionSessionBase()
    {
        iSessionHandle = NativeError.checkOOM(_createSession(GCFConnector.getServerHandle()));
    }

    public int createPeer(URI aUri, int aMode) throws IOException
    {
        // This runtime keeps no native URI peer: the end point hands its address to its peer.
        return NativeError.checkIO(_createPeer(iSessionHandle, 0, aMode));
    }

    private native int _createSession(int aServerHandle);

    protected abstract int _createPeer(int aSessionHandle, int aUriHandle, int aMode);
}
