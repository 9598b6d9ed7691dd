/*
 * Input stream that serves bytes from a local buffer refilled one chunk at a time from a
 * StreamConnectionEndPoint. Reads and available are synchronized on the stream itself, while the
 * closed flag is guarded by a lock object the endpoint hands in and shares with its own close
 * logic.
 */
package com.galrara.gcf;

import java.io.IOException;
import java.io.InputStream;

/**
 * input stream implementation using native calls
 *
 */
public class NativeInputStream extends InputStream
{
    protected boolean iIsClosed;
    protected final StreamConnectionEndPoint iEndPoint;
    protected final Object iCloseLock;
    private final byte[] iSingleByte;
    /**
     * Holds up to BUFFER_SIZE (512) bytes from the last endpoint read; iBufferLength is the count
     * filled, or -1 once end of stream was reported.
     */
    private final byte[] iBuffer;
    private int iBufferLength;
    private int iBufferOffset;

    //
    // CREATION
    //

    protected NativeInputStream(
        StreamConnectionEndPoint aEndPoint,
        Object aCloseLock)
    {
        iEndPoint = aEndPoint;
        iCloseLock = aCloseLock;
        iIsClosed = false;
        iSingleByte = new byte[1];
        iBuffer = new byte[StreamConnectionEndPoint.BUFFER_SIZE];
    }

    //
    // InputStream
    //

    public synchronized int available() throws IOException
    {
        throwIfClosed();
        if (iBufferOffset < iBufferLength)
            return iBufferLength - iBufferOffset;

        // With nothing buffered, the answer comes from the endpoint, which reports 0 while a
        // native read is still pending.
        return iEndPoint.available();
    }

    public synchronized int read() throws IOException
    {
        // Masking with 0xFF maps byte values to 0..255 so a stored 0xFF byte is not mistaken for
        // the -1 end-of-stream value.
        if (read(iSingleByte, 0, 1) == -1)
            return -1;
        else
            return iSingleByte[0] & 0xFF;
    }

    public synchronized int read(byte[] aBytes, int aOffset, int aLength)
        throws IOException
    {
        throwIfClosed();

        StreamConnectionEndPoint.checkIOParams(aBytes, aOffset, aLength);

        if (aLength == 0)
            return 0;

        // Refills only when the buffer is used up; after end of stream iBufferLength is -1 and
        // iBufferOffset 0, so later calls skip refilling and keep returning -1.
        if (iBufferLength == iBufferOffset)
        {
            iBufferLength = iEndPoint.readBytes(iBuffer);
            iBufferOffset = 0;
        }

        if (iBufferLength == -1)
            return -1;

        int nBytes;
        // Returns at most what is buffered: with 512 buffered and offset 500, a request for 100
        // yields 12, and the caller must read again for more.
        if (iBufferOffset + aLength <= iBufferLength)
            nBytes = aLength;
        else
            nBytes = iBufferLength - iBufferOffset;

        System.arraycopy(iBuffer, iBufferOffset, aBytes, aOffset, nBytes);
        iBufferOffset += nBytes;
        return nBytes;
    }

    public void close() throws IOException
    {
        synchronized (iCloseLock)
        {
            if (!iIsClosed)
            {
                iIsClosed = true;
                // Cancels the pending native read, and the endpoint finishes its own close if one
                // was already requested; the flag makes repeated close calls do nothing.
                iEndPoint.cancelRead();
            }
        }
    }

    public boolean isClosed()
    {
        synchronized (iCloseLock)
        {
            return iIsClosed;
        }
    }

    protected synchronized void throwIfClosed() throws IOException
    {
        if (iIsClosed)
            throw new IOException("Is closed");
    }
}
