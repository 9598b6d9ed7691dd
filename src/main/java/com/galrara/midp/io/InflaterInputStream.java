/*
 * Inflates a zlib stream of a known compressed length read from another stream, keeping the
 * Adler-32 of the compressed bytes, continued from a given value, and the count of bytes taken
 * in. The inflation is handed on to java.util.zip.
 */
package com.galrara.midp.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class InflaterInputStream extends InputStream
{
    private static final int ADLER32_BASE = 65521;

    private final Inflater iInflater = new Inflater();
    private final int iAdler32;
    private final int iTotalIn;
    private final byte[] iOne = new byte[1];

    public InflaterInputStream(InputStream aIn, int aCompressedLength, int aAdler32) throws IOException
    {
        byte[] compressed = new byte[aCompressedLength];
        new DataInputStream(aIn).readFully(compressed);
        int low = aAdler32 & 0xffff;
        int high = aAdler32 >>> 16;
        for (int i = 0; i < compressed.length; i++)
        {
            low = (low + (compressed[i] & 0xff)) % ADLER32_BASE;
            high = (high + low) % ADLER32_BASE;
        }
        iAdler32 = (high << 16) | low;
        iTotalIn = aCompressedLength;
        iInflater.setInput(compressed);
    }

    public int read() throws IOException
    {
        return read(iOne, 0, 1) == -1 ? -1 : iOne[0] & 0xff;
    }

    public int read(byte[] aBuffer, int aOffset, int aLength) throws IOException
    {
        try
        {
            int count = iInflater.inflate(aBuffer, aOffset, aLength);
            return count == 0 && (iInflater.finished() || iInflater.needsInput()) && aLength > 0 ? -1 : count;
        }
        catch (DataFormatException e)
        {
            throw new IOException("bad compressed data");
        }
    }

    public int getAdler32()
    {
        return iAdler32;
    }

    public int getTotalIn()
    {
        return iTotalIn;
    }

    public void close()
    {
        iInflater.end();
    }
}
