/*
 * A TCP server on the URI's port: acceptAndOpen waits for the next client and gives its
 * connection.
 */
package com.galrara.midp.io.protocol.socket;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.URI;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

final class SocketServerConnectionImpl extends ConnectionEndPoint implements StreamConnectionNotifier
{
    /**
     * Kept so that each accepted connection is made in the same session as the server.
     */
    private final ConnectionSession iSession;

    SocketServerConnectionImpl(ConnectionSession aSession, URI aUri, int aMode) throws IOException
    {
        super(aSession, aUri, aMode);
        iSession = aSession;
    }

    public void open() throws IOException
    {
        // Listening must succeed before the base open runs; a failure code throws through
        // checkError first.
        checkError(_listen(iNativePeerHandle, Protocol.port(iUri)));
        super.open();
    }

    public StreamConnection acceptAndOpen() throws IOException
    {
        // Throws once the server is closed, before any connection peer is created.
        ensureOpen();
        // Each accepted connection is READ_WRITE, whatever mode the server was opened with.
        SocketConnectionImpl connection = new SocketConnectionImpl(iSession, iUri, Connector.READ_WRITE);
        // Binds the new peer to the next client of this server's handle; a failure throws and the
        // connection is not returned.
        connection.accept(iNativePeerHandle);
        return connection;
    }

    private native int _listen(int aHandle, int aPort);
}
