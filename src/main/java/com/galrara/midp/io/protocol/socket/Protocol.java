/*
 * Opens socket: URLs: socket://host:port is a TCP client connection, socket://:port a server
 * that accepts TCP connections on the port.
 */
package com.galrara.midp.io.protocol.socket;

import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;

import java.io.IOException;

import javax.microedition.io.Connection;

public final class Protocol extends ProtocolBase
{
    public Protocol()
    {
        super("socket", "serversocket");
    }

    public Connection openConnection(URI aUri, int aMode, boolean aTimeouts) throws IOException
    {
        // Client and server connections alike use the one shared socket session.
        SocketConnectionSession session = SocketConnectionSession.getSession();
        if (isServerConnection(aUri))
        {
            SocketServerConnectionImpl server = new SocketServerConnectionImpl(session, aUri, aMode);
            // open listens on the port before the server is returned; if it fails, the exception
            // propagates and nothing is returned.
            server.open();
            return server;
        }
        SocketConnectionImpl connection = new SocketConnectionImpl(session, aUri, aMode);
        // open connects to the host before returning; a failed connect propagates instead.
        connection.open();
        return connection;
    }

    public boolean isStreamConnection(URI aUri)
    {
        // A server is a StreamConnectionNotifier, not a stream, so only client URIs count as
        // streams.
        return !isServerConnection(aUri);
    }

    public boolean isServerConnection(URI aUri)
    {
        return aUri.getHost().length() == 0;
    }

    static int port(URI aUri)
    {
        try
        {
            return Integer.parseInt(aUri.getPort());
        }
        catch (NumberFormatException ex)
        {
            throw new IllegalArgumentException("Invalid port: " + aUri);
        }
    }
}
