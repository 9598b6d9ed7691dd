/*
 * An HTTP connection: the phone's HTTP stack makes the GET request when the connection opens and
 * keeps the response (status, type, length and body) under the handle it gives. The connection is
 * the byte source that its input stream reads; the response is let go when both are closed.
 */
package com.galrara.midp.io.protocol.http;

import com.galrara.gcf.URI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

final class HttpConnectionImpl implements HttpConnection, NativeHttpByteSource
{
    /**
     * Positive while the native response is held, and set to 0 by release. A negative value from
     * _get makes the constructor throw.
     */
    private int iHandle;
    private boolean iOpen = true;
    /**
     * Together with iOpen, this decides when the native response may go: only when both are false.
     */
    private boolean iStreamOpen;

    HttpConnectionImpl(URI aUri) throws IOException
    {
        String url = aUri.toString();
        int path = url.indexOf('/', url.indexOf("//") + 2);
        // An empty port means 80. A non-numeric port throws NumberFormatException.
        int port = aUri.getPort().length() == 0 ? 80 : Integer.parseInt(aUri.getPort());
        iHandle = _get(aUri.getHost(), port, path < 0 ? "/" : url.substring(path));
        // A negative handle is a failure code and is shown in the message.
        if (iHandle < 0)
            throw new ConnectionNotFoundException("HTTP request failed: " + iHandle);
    }

    private synchronized int handle() throws IOException
    {
        // Zero after release, so every native call through handle() throws once the response is
        // gone.
        if (iHandle <= 0)
            throw new IOException("Connection closed");
        return iHandle;
    }

    public int getResponseCode() throws IOException
    {
        return _responseCode(handle());
    }

    public String getType()
    {
        // Unlike getResponseCode, these return null or -1 after release instead of throwing.
        return iHandle > 0 ? _type(iHandle) : null;
    }

    public String getEncoding()
    {
        return null;
    }

    public long getLength()
    {
        return iHandle > 0 ? _length(iHandle) : -1;
    }

    public synchronized InputStream openInputStream() throws IOException
    {
        // Called only for its check: opening a stream on a released response throws here.
        handle();
        // Keeps the response alive after the connection alone is closed, since the stream still
        // reads it.
        iStreamOpen = true;
        return new NativeHttpInputStream(this);
    }

    public DataInputStream openDataInputStream() throws IOException
    {
        return new DataInputStream(openInputStream());
    }

    /** The request is a GET: it carries no body. */
    public OutputStream openOutputStream() throws IOException
    {
        throw new IOException("No request body for GET");
    }

    public DataOutputStream openDataOutputStream() throws IOException
    {
        return new DataOutputStream(openOutputStream());
    }

    public synchronized void close()
    {
        iOpen = false;
        release();
    }

    public synchronized void closeByteSource()
    {
        iStreamOpen = false;
        release();
    }

    private void release()
    {
        // Example: close() first sets iOpen false, but the stream is still open, so nothing
        // happens. Closing the stream then calls _close. Later calls find the handle at 0 and do
        // nothing.
        if (!iOpen && !iStreamOpen && iHandle > 0)
        {
            _close(iHandle);
            iHandle = 0;
        }
    }

    public int getBytes(byte[] aBuffer, int aBufferSize) throws IOException
    {
        return _getBytes(handle(), aBuffer, aBufferSize);
    }

    public int available() throws IOException
    {
        return _available(handle());
    }

    private native int _get(String aHost, int aPort, String aTarget);

    private native int _responseCode(int aHandle);

    private native String _type(int aHandle);

    private native long _length(int aHandle);

    private native int _getBytes(int aHandle, byte[] aBuffer, int aBufferSize);

    private native int _available(int aHandle);

    private native void _close(int aHandle);
}
