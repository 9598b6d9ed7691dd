/*
 * An OBEX session over a stream connection. A packet is an opcode or response code, its two-byte
 * length, the fields of a CONNECT (version, flags, maximum packet length) and the headers.
 */
package com.galrara.javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

abstract class ObexConnection implements Connection
{
    static final int CONNECT = 0x80;
    static final int DISCONNECT = 0x81;
    static final int PUT = 0x02;
    static final int PUT_FINAL = 0x82;
    static final int CONTINUE = 0x90;
    static final int BODY = 0x48;
    static final int END_OF_BODY = 0x49;

    private final StreamConnection iConnection;
    private final DataInputStream iIn;
    private final OutputStream iOut;
    final int iMaxPacketLength;

    ObexConnection(StreamConnection aConnection, int aMaxPacketLength) throws IOException
    {
        iConnection = aConnection;
        iIn = aConnection.openDataInputStream();
        iOut = aConnection.openOutputStream();
        iMaxPacketLength = aMaxPacketLength;
    }

    static void writeShort(ByteArrayOutputStream aOut, int aValue)
    {
        aOut.write(aValue >> 8);
        aOut.write(aValue);
    }

    /** The fields of a CONNECT request or its reply: OBEX 1.0, no flags, this side's packet length. */
    byte[] connectFields()
    {
        return new byte[] { 0x10, 0, (byte) (iMaxPacketLength >> 8), (byte) iMaxPacketLength };
    }

    /** Sends one packet; a body header follows the other headers when aBody is given. */
    void send(int aCode, byte[] aFields, byte[] aHeaders, int aBodyId, byte[] aBody, int aOffset, int aLength)
        throws IOException
    {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(aCode);
        writeShort(packet, 0);
        if (aFields != null)
            packet.write(aFields, 0, aFields.length);
        packet.write(aHeaders, 0, aHeaders.length);
        if (aBody != null)
        {
            packet.write(aBodyId);
            writeShort(packet, 3 + aLength);
            packet.write(aBody, aOffset, aLength);
        }
        byte[] bytes = packet.toByteArray();
        bytes[1] = (byte) (bytes.length >> 8);
        bytes[2] = (byte) bytes.length;
        iOut.write(bytes);
        iOut.flush();
    }

    /** Reads the next packet whole, or gives null at the end of the stream. */
    byte[] receive() throws IOException
    {
        int code = iIn.read();
        if (code < 0)
            return null;
        int length = iIn.readUnsignedShort();
        byte[] packet = new byte[length];
        packet[0] = (byte) code;
        packet[1] = (byte) (length >> 8);
        packet[2] = (byte) length;
        iIn.readFully(packet, 3, length - 3);
        return packet;
    }

    public void close() throws IOException
    {
        iIn.close();
        iOut.close();
        iConnection.close();
    }
}
