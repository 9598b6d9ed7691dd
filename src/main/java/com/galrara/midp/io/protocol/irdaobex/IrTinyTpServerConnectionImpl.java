/*
 * An IrDA TinyTP server, listening from its creation: acceptAndOpen waits for the next client
 * across the link and gives its connection.
 */
package com.galrara.midp.io.protocol.irdaobex;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.URI;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

final class IrTinyTpServerConnectionImpl extends ConnectionEndPoint implements StreamConnectionNotifier
{
    IrTinyTpServerConnectionImpl(URI aUri, int aMode) throws IOException
    {
        super(IrTinyTpConnectionSession.getSession(), aUri, aMode);
        checkError(_listen(iNativePeerHandle));
        open();
    }

    public StreamConnection acceptAndOpen() throws IOException
    {
        ensureOpen();
        IrTinyTpConnectionImpl connection =
            new IrTinyTpConnectionImpl(iUri, IrTinyTpConnectionSession.getSession(), Connector.READ_WRITE);
        connection.accept(iNativePeerHandle);
        return connection;
    }

    private native int _listen(int aHandle);
}
