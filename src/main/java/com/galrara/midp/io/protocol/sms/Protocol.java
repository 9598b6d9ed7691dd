/*
 * Opens sms: URLs: sms://:port is a server connection that receives the messages sent to the port,
 * sms://number[:port] a client connection that sends to that address.
 */
package com.galrara.midp.io.protocol.sms;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ConnectionSessionBase;
import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.javax.wireless.messaging.MessageClientConnectionImpl;
import com.galrara.javax.wireless.messaging.MessageServerConnectionImpl;
import com.galrara.javax.wireless.messaging.PermissionRecord;

import java.io.IOException;

import javax.microedition.io.Connection;

public final class Protocol extends ProtocolBase
{
    /**
     * Client and server connections share this record, so both check the same send and receive
     * names.
     */
    static final PermissionRecord PERMISSIONS = new PermissionRecord(
            "javax.wireless.messaging.sms.send", "javax.wireless.messaging.sms.receive");

    /**
     * Created on the first openConnection and shared by every SMS connection after that.
     */
    private static Session sSession;

    public Protocol()
    {
        super("sms", "sms");
    }

    public Connection openConnection(URI aUri, int aMode, boolean aTimeouts) throws IOException
    {
        // The class lock stops two threads opening their first connections at once from creating
        // two sessions.
        synchronized (Protocol.class)
        {
            if (sSession == null)
                sSession = new Session();
        }
        ConnectionEndPoint connection = isServerConnection(aUri)
                ? (ConnectionEndPoint) new ServerConnection(sSession, aUri, aMode)
                : new ClientConnection(sSession, aUri, aMode);
        // The connection is opened before it is returned, so a server connection is already
        // listening when the caller gets it.
        connection.open();
        return connection;
    }

    public boolean isStreamConnection(URI aUri)
    {
        // SMS connections carry messages, not streams.
        return false;
    }

    public boolean isServerConnection(URI aUri)
    {
        return aUri.getHost().length() == 0;
    }

    /** The native session of SMS connections. */
    static final class Session extends ConnectionSessionBase
    {
        protected native int _createPeer(int aSessionHandle, int aUriHandle, int aMode);
    }

    static final class ClientConnection extends MessageClientConnectionImpl
    {
        ClientConnection(Session aSession, URI aUri, int aMode) throws IOException
        {
            super(aSession, aUri, aMode);
        }

        protected PermissionRecord getPermissionRecord()
        {
            return PERMISSIONS;
        }
    }

    /** Receives on the URI's port from when it is opened until it is closed. */
    static final class ServerConnection extends MessageServerConnectionImpl
    {
        ServerConnection(Session aSession, URI aUri, int aMode) throws IOException
        {
            super(aSession, aUri, aMode);
        }

        public void open() throws IOException
        {
            // The base open comes first, then listening starts. A failure code from _listen goes
            // to checkError.
            super.open();
            // A missing or non-numeric port throws NumberFormatException here.
            checkError(_listen(iNativePeerHandle, Integer.parseInt(iUri.getPort())));
        }

        public void close() throws IOException
        {
            // Listening stops before the base close, while the peer handle is still in use.
            _unlisten(iNativePeerHandle);
            super.close();
        }

        protected PermissionRecord getPermissionRecord()
        {
            return PERMISSIONS;
        }

        private native int _listen(int aHandle, int aPort);

        private native void _unlisten(int aHandle);
    }
}
