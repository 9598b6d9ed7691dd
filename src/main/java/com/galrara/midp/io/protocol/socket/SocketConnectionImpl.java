/*
 * A TCP connection: a client connects to the URI's host and port when opened; a connection that a
 * server accepts is opened by accept.
 */
package com.galrara.midp.io.protocol.socket;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.StreamConnectionEndPoint;
import com.galrara.gcf.URI;

import java.io.IOException;

final class SocketConnectionImpl extends StreamConnectionEndPoint
{
    SocketConnectionImpl(ConnectionSession aSession, URI aUri, int aMode) throws IOException
    {
        super(aSession, aUri, aMode);
    }

    public void open() throws IOException
    {
        checkError(_connect(iNativePeerHandle, iUri.getHost(), Protocol.port(iUri)));
        super.open();
    }

    void accept(int aServerHandle) throws IOException
    {
        checkError(_accept(iNativePeerHandle, aServerHandle));
        super.open();
    }

    private native int _connect(int aHandle, String aHost, int aPort);

    private native int _accept(int aHandle, int aServerHandle);
}
