/*
 * One OBEX session accepted by a server: each request goes to the handler and its answer back to
 * the client, until DISCONNECT or the end of the connection. The packets of a PUT are gathered and
 * answered by CONTINUE; the final one goes to onPut with all its headers and body.
 */
package com.galrara.javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;

final class ServerSession extends ObexConnection implements Runnable
{
    private final ServerRequestHandler iHandler;

    ServerSession(StreamConnection aConnection, int aMaxPacketLength, ServerRequestHandler aHandler)
        throws IOException
    {
        super(aConnection, aMaxPacketLength);
        iHandler = aHandler;
    }

    public void run()
    {
        try
        {
            HeaderSetImpl request = new HeaderSetImpl(0);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] packet;
            while ((packet = receive()) != null)
            {
                int opcode = packet[0] & 0xFF;
                HeaderSetImpl reply = new HeaderSetImpl(ResponseCodes.OBEX_HTTP_OK);
                byte[] fields = null;
                if (opcode == CONNECT)
                {
                    request.read(packet, 7, body);
                    reply.iResponseCode = iHandler.onConnect(request, reply);
                    fields = connectFields();
                }
                else if (opcode == PUT || opcode == PUT_FINAL)
                {
                    request.read(packet, 3, body);
                    reply.iResponseCode = opcode == PUT ? CONTINUE
                        : iHandler.onPut(new PutOperation(null, request, body));
                }
                else if (opcode == DISCONNECT)
                {
                    request.read(packet, 3, body);
                    iHandler.onDisconnect(request, reply);
                }
                else
                    reply.iResponseCode = ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
                send(reply.iResponseCode, fields, reply.toBytes(), 0, null, 0, 0);
                if (opcode == DISCONNECT)
                    break;
                if (opcode != PUT)
                {
                    request = new HeaderSetImpl(0);
                    body = new ByteArrayOutputStream();
                }
            }
            close();
        }
        catch (IOException e)
        {
            DEBUG.println("OBEX session ended: " + e);
        }
    }
}
