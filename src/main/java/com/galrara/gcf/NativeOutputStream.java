/*
 * Output stream of a stream connection: bytes are kept in a buffer of BUFFER_SIZE and written to
 * the end point when it is full, on flush and on close.
 */
package com.galrara.gcf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers the bytes written to a stream connection and hands them to the end point's writeBytes in
 * batches. Writing and flushing hold this stream's monitor, while close and isClosed hold the
 * close lock given by the creator; close takes this monitor inside that lock, through flush.
 */
public class NativeOutputStream extends OutputStream
{
    protected boolean iIsClosed;
    protected final StreamConnectionEndPoint iEndPoint;
    protected final Object iCloseLock;
    private final byte[] iBuffer = new byte[StreamConnectionEndPoint.BUFFER_SIZE];
    private int iBufferLength;

    protected NativeOutputStream(StreamConnectionEndPoint aEndPoint, Object aCloseLock)
    {
        iEndPoint = aEndPoint;
        iCloseLock = aCloseLock;
    }

    public synchronized void write(int aByte) throws IOException
    {
        write(new byte[] { (byte) aByte }, 0, 1);
    }

    public synchronized void write(byte[] aBytes, int aOffset, int aLength) throws IOException
    {
        throwIfClosed();
        StreamConnectionEndPoint.checkIOParams(aBytes, aOffset, aLength);
        // A write that would overflow the buffer first sends what is already buffered, and a chunk
        // larger than the whole buffer then goes straight to the end point, so bytes reach it in
        // the order they were written.
        if (iBufferLength + aLength > iBuffer.length)
        {
            flush();
            if (aLength > iBuffer.length)
            {
                iEndPoint.writeBytes(aBytes, aOffset, aLength);
                return;
            }
        }
        System.arraycopy(aBytes, aOffset, iBuffer, iBufferLength, aLength);
        iBufferLength += aLength;
    }

    public synchronized void flush() throws IOException
    {
        throwIfClosed();
        if (iBufferLength > 0)
        {
            // The count is cleared before writeBytes runs, so if that call throws, those bytes are
            // not sent again by a later flush.
            int length = iBufferLength;
            iBufferLength = 0;
            iEndPoint.writeBytes(iBuffer, 0, length);
        }
    }

    public void close() throws IOException
    {
        synchronized (iCloseLock)
        {
            if (!iIsClosed)
            {
                // Flushing comes before the flag is set, because flush throws once the stream is
                // marked closed; a second close finds the flag set and does nothing.
                flush();
                iIsClosed = true;
                iEndPoint.cancelWrite();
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
