/*
 * The client side of an OBEX session: CONNECT, PUT and DISCONNECT requests, each answered by one
 * reply; a PUT body longer than a packet goes in several packets, each answered by CONTINUE.
 */
package com.galrara.javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

public final class ClientConnection extends ObexConnection implements ClientSession
{
    public ClientConnection(StreamConnection aConnection, int aMaxPacketLength) throws IOException
    {
        super(aConnection, aMaxPacketLength);
    }

    public HeaderSet createHeaderSet()
    {
        return new HeaderSetImpl(0);
    }

    public HeaderSet connect(HeaderSet aHeaders) throws IOException
    {
        send(CONNECT, connectFields(), bytes(aHeaders), 0, null, 0, 0);
        return reply(4);
    }

    public Operation put(HeaderSet aHeaders) throws IOException
    {
        return new PutOperation(this, aHeaders == null ? new HeaderSetImpl(0) : (HeaderSetImpl) aHeaders,
            new ByteArrayOutputStream());
    }

    public HeaderSet disconnect(HeaderSet aHeaders) throws IOException
    {
        send(DISCONNECT, null, bytes(aHeaders), 0, null, 0, 0);
        return reply(0);
    }

    /** Sends a PUT with its headers in the first packet and gives the reply to the last packet sent. */
    HeaderSetImpl put(HeaderSetImpl aHeaders, byte[] aBody) throws IOException
    {
        byte[] headers = aHeaders.toBytes();
        int offset = 0;
        HeaderSetImpl reply;
        boolean last;
        do
        {
            int length = Math.min(iMaxPacketLength - 6 - headers.length, aBody.length - offset);
            last = offset + length == aBody.length;
            send(last ? PUT_FINAL : PUT, null, headers, last ? END_OF_BODY : BODY, aBody, offset, length);
            offset += length;
            headers = new byte[0];
            reply = reply(0);
        }
        while (!last && reply.iResponseCode == CONTINUE);
        return reply;
    }

    private static byte[] bytes(HeaderSet aHeaders) throws IOException
    {
        return aHeaders == null ? new byte[0] : ((HeaderSetImpl) aHeaders).toBytes();
    }

    private HeaderSetImpl reply(int aFields) throws IOException
    {
        byte[] packet = receive();
        if (packet == null)
            throw new IOException("Connection closed");
        HeaderSetImpl reply = new HeaderSetImpl(packet[0] & 0xFF);
        reply.read(packet, 3 + aFields, null);
        return reply;
    }
}
