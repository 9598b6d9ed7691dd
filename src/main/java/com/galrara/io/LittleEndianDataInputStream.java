/*
 * Reads numbers and UTF-16 characters least significant byte first, the native side's order; a
 * descriptor string is its length in characters followed by the characters.
 */
package com.galrara.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps another stream and builds multi-byte values from its bytes, low byte first, while plain
 * read calls pass straight through. Each typed read throws EOFException when the stream ends
 * before the value is complete.
 */
public final class LittleEndianDataInputStream extends InputStream
{
    private final InputStream iIn;

    public LittleEndianDataInputStream(InputStream aIn)
    {
        iIn = aIn;
    }

    public int read() throws IOException
    {
        return iIn.read();
    }

    public int read(byte[] aBytes, int aOffset, int aLength) throws IOException
    {
        return iIn.read(aBytes, aOffset, aLength);
    }

    private int readByte() throws IOException
    {
        int b = iIn.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    public boolean readBoolean() throws IOException
    {
        return readByte() != 0;
    }

    public short readShort() throws IOException
    {
        // Java evaluates the left operand first, so the first byte read is the low one: bytes 0x34
        // then 0x12 give 0x1234.
        return (short) (readByte() | readByte() << 8);
    }

    public int readInt() throws IOException
    {
        // The low half is masked to drop the sign that the short carries, so halves 0xFFFF and
        // 0x0001 give 0x0001FFFF rather than -1.
        return (readShort() & 0xFFFF) | readShort() << 16;
    }

    public long readLong() throws IOException
    {
        return (readInt() & 0xFFFFFFFFL) | (long) readInt() << 32;
    }

    public String readDescriptorString() throws IOException
    {
        // The count is in characters of two bytes each, and a zero count gives an empty string.
        int length = readInt();
        StringBuffer result = new StringBuffer(length);
        for (int i = 0; i < length; i++)
            result.append((char) readShort());
        return result.toString();
    }

    public void close() throws IOException
    {
        iIn.close();
    }
}
