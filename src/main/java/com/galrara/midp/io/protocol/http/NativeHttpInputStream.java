/*
 * The body of an HTTP response, read from its byte source.
 */
package com.galrara.midp.io.protocol.http;

import java.io.IOException;
import java.io.InputStream;

final class NativeHttpInputStream extends InputStream
{
    private final NativeHttpByteSource iSource;

    NativeHttpInputStream(NativeHttpByteSource aSource)
    {
        iSource = aSource;
    }

    public int read() throws IOException
    {
        // A new one-byte buffer is used on each call.
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    public int read(byte[] aBuffer, int aOffset, int aLength) throws IOException
    {
        // The source fills its buffer from index 0. A nonzero offset therefore reads into a
        // temporary array, and the n bytes are copied into place.
        byte[] buffer = aOffset == 0 ? aBuffer : new byte[aLength];
        int n = iSource.getBytes(buffer, aLength);
        if (n > 0 && buffer != aBuffer)
            System.arraycopy(buffer, 0, aBuffer, aOffset, n);
        return n;
    }

    public int available() throws IOException
    {
        return iSource.available();
    }

    public void close()
    {
        // Only tells the source. HttpConnectionImpl frees the native response once its connection
        // is closed too.
        iSource.closeByteSource();
    }
}
