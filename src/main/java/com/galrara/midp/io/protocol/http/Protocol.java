/*
 * Opens http: URLs: http://host[:port]/path is a GET request to the host, made through the phone's
 * HTTP stack when the connection opens.
 */
package com.galrara.midp.io.protocol.http;

import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;

import java.io.IOException;

import javax.microedition.io.Connection;

public final class Protocol extends ProtocolBase
{
    public Protocol()
    {
        super("http", "http");
    }

    public Connection openConnection(URI aUri, int aMode, boolean aTimeouts) throws IOException
    {
        return new HttpConnectionImpl(aUri);
    }

    public boolean isStreamConnection(URI aUri)
    {
        return true;
    }

    public boolean isServerConnection(URI aUri)
    {
        return false;
    }
}
