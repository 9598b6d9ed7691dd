/* Writes numbers and UTF-16 characters least significant byte first, the native side's order. */
package com.galrara.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps another stream and splits each value into bytes, low byte first, the order that
 * LittleEndianDataInputStream reads them back in. Raw writes pass straight through.
 */
public final class LittleEndianDataOutputStream extends OutputStream
{
    private final OutputStream iOut;

    public LittleEndianDataOutputStream(OutputStream aOut)
    {
        iOut = aOut;
    }

    public void write(int aByte) throws IOException
    {
        iOut.write(aByte);
    }

    public void write(byte[] aBytes, int aOffset, int aLength) throws IOException
    {
        iOut.write(aBytes, aOffset, aLength);
    }

    public void writeBoolean(boolean aValue) throws IOException
    {
        write(aValue ? 1 : 0);
    }

    public void writeShort(int aValue) throws IOException
    {
        // An OutputStream's write(int) keeps only the low eight bits, so no masking is needed:
        // 0x1234 goes out as 0x34 then 0x12.
        write(aValue);
        write(aValue >> 8);
    }

    public void writeInt(int aValue) throws IOException
    {
        // An int goes out as two shorts, low half first, so 0x12345678 gives the bytes 78 56 34
        // 12.
        writeShort(aValue);
        writeShort(aValue >> 16);
    }

    public void writeLong(long aValue) throws IOException
    {
        writeInt((int) aValue);
        writeInt((int) (aValue >> 32));
    }

    public void writeChars(String aString) throws IOException
    {
        // No length is written here, so matching readDescriptorString needs a writeInt of the
        // character count first.
        for (int i = 0; i < aString.length(); i++)
            writeShort(aString.charAt(i));
    }

    public void close() throws IOException
    {
        iOut.close();
    }
}
