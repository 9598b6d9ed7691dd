/*
 * The server side of OBEX on a stream connection notifier: each connection accepted is an OBEX
 * session that its own thread serves with the handler given.
 */
package com.galrara.javax.obex;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public final class Acceptor implements SessionNotifier
{
    private final StreamConnectionNotifier iNotifier;
    private final int iMaxPacketLength;

    public Acceptor(StreamConnectionNotifier aNotifier, int aMaxPacketLength)
    {
        iNotifier = aNotifier;
        iMaxPacketLength = aMaxPacketLength;
    }

    public Connection acceptAndOpen(ServerRequestHandler aHandler) throws IOException
    {
        ServerSession session = new ServerSession(iNotifier.acceptAndOpen(), iMaxPacketLength, aHandler);
        new Thread(session).start();
        return session;
    }

    public void close() throws IOException
    {
        iNotifier.close();
    }
}
