/*
 * An IrDA TinyTP connection: a client connects to the TinyTP server across the link when opened;
 * a connection that a server accepts is opened by accept.
 */
package com.galrara.midp.io.protocol.irdaobex;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.StreamConnectionEndPoint;
import com.galrara.gcf.URI;

import java.io.IOException;

final class IrTinyTpConnectionImpl extends StreamConnectionEndPoint
{
    IrTinyTpConnectionImpl(URI aUri, ConnectionSession aSession, int aMode) throws IOException
    {
        super(aSession, aUri, aMode);
    }

    public void open() throws IOException
    {
        checkError(_connect(iNativePeerHandle));
        super.open();
    }

    void accept(int aServerHandle) throws IOException
    {
        checkError(_accept(iNativePeerHandle, aServerHandle));
        super.open();
    }

    /** The largest service data unit that the TinyTP link carries. */
    int getMaxPacketSize() throws IOException
    {
        return checkError(_getMaxPacketSize(iNativePeerHandle));
    }

    private native int _connect(int aHandle);

    private native int _accept(int aHandle, int aServerHandle);

    private native int _getMaxPacketSize(int aHandle);
}
