/*
 * OBEX headers by their ids, written and read in the form the two high bits of an id give:
 * Unicode text, a byte sequence (the type as ASCII text), one byte, or four bytes.
 */
package com.galrara.javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.obex.HeaderSet;

/**
 * Keeps the headers of one request or reply in a table keyed by header id, with the response code
 * beside them. toBytes writes every header in the table, in the table's own order. read fills the
 * table from a received packet and sends body headers to the given stream instead.
 * ObexConnection's subclasses use it to build the headers of each packet and to decode each packet
 * received.
 */
final class HeaderSetImpl implements HeaderSet
{
    private final Hashtable iHeaders = new Hashtable();
    int iResponseCode;

    HeaderSetImpl(int aResponseCode)
    {
        iResponseCode = aResponseCode;
    }

    public void setHeader(int aHeaderID, Object aHeaderValue)
    {
        // A null value removes the header instead of storing it.
        if (aHeaderValue == null)
            iHeaders.remove(new Integer(aHeaderID));
        else
            iHeaders.put(new Integer(aHeaderID), aHeaderValue);
    }

    public Object getHeader(int aHeaderID)
    {
        return iHeaders.get(new Integer(aHeaderID));
    }

    public int getResponseCode()
    {
        return iResponseCode;
    }

    byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Enumeration e = iHeaders.keys(); e.hasMoreElements();)
        {
            Integer id = (Integer) e.nextElement();
            Object value = iHeaders.get(id);
            int form = id.intValue() & 0xC0;
            out.write(id.intValue());
            if (form == 0xC0)
            {
                long number = ((Long) value).longValue();
                // Four bytes go out, most significant first, so 0x01020304 gives 01 02 03 04, and
                // higher bits of the long are dropped.
                for (int shift = 24; shift >= 0; shift -= 8)
                    out.write((int) (number >> shift));
            }
            else if (form == 0x80)
                out.write(((Byte) value).byteValue());
            else
            {
                // Text ends with a null character. A byte-sequence header holding a String is
                // written as Latin-1 with a null byte, and any other value must be a byte array.
                byte[] bytes = form == 0 ? (value + "\0").getBytes("UTF-16BE")
                    : value instanceof String ? (value + "\0").getBytes("ISO-8859-1") : (byte[]) value;
                // The length counts the id and the two length bytes, so a TYPE of "text" gives 3 +
                // 5 = 8.
                ObexConnection.writeShort(out, 3 + bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteArray();
    }

    /** Takes the headers of a packet from aOffset on; body bytes go to aBody. */
    void read(byte[] aPacket, int aOffset, ByteArrayOutputStream aBody) throws IOException
    {
        while (aOffset < aPacket.length)
        {
            int id = aPacket[aOffset] & 0xFF;
            int form = id & 0xC0;
            // The fixed-size forms take 5 or 2 bytes in all, id included, and the other forms
            // carry their total length in the next two bytes, high byte first.
            int length = form == 0xC0 ? 5 : form == 0x80 ? 2
                : ((aPacket[aOffset + 1] & 0xFF) << 8) | (aPacket[aOffset + 2] & 0xFF);
            int start = aOffset + 3;
            // Body ids are tested before the text and byte-sequence cases. Unicode text drops the
            // 3 header bytes and its two-byte null, and max turns a bare 3-byte header into an
            // empty string. TYPE drops its one null byte.
            if (form == 0xC0)
            {
                long number = 0;
                for (int i = aOffset + 1; i < aOffset + 5; i++)
                    number = (number << 8) | (aPacket[i] & 0xFF);
                setHeader(id, new Long(number));
            }
            else if (form == 0x80)
                setHeader(id, new Byte(aPacket[aOffset + 1]));
            else if (id == ObexConnection.BODY || id == ObexConnection.END_OF_BODY)
                aBody.write(aPacket, start, length - 3);
            else if (form == 0)
                setHeader(id, new String(aPacket, start, Math.max(0, length - 5), "UTF-16BE"));
            else if (id == TYPE)
                setHeader(id, new String(aPacket, start, length - 4, "ISO-8859-1"));
            else
            {
                byte[] bytes = new byte[length - 3];
                System.arraycopy(aPacket, start, bytes, 0, bytes.length);
                setHeader(id, bytes);
            }
            // Each header moves the offset on by its own length, so the caller's start offset must
            // skip the packet's fixed fields, as 7 does for a CONNECT.
            aOffset += length;
        }
    }
}
