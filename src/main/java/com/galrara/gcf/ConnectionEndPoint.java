/*
 * The Java side of one connection's native peer. It keeps the peer handle, the mode, the state
 * (1 open, 2 closed, 4 close pending while streams are open) and the read, write and close
 * operations whose completions the native side reports through the callbacks below.
 */
package com.galrara.gcf;

import com.galrara.lcdjava.lang.ObjectExtensions;
import com.galrara.util.BlockingOperation;
import com.galrara.util.NativeError;

import java.io.IOException;

import javax.microedition.io.Connection;

public abstract class ConnectionEndPoint implements Connection
{
    protected final BlockingOperation iCloseOperation = new BlockingOperation();
    protected final BlockingOperation iReadOperation = new BlockingOperation();
    protected final BlockingOperation iWriteOperation = new BlockingOperation();
    protected final int iNativePeerHandle;
    protected final int iMode;
    protected final URI iUri;
    protected int iState;

    protected ConnectionEndPoint(ConnectionSession aSession, URI aUri, int aMode) throws IOException
    {
        iUri = aUri;
        iMode = aMode;
        iNativePeerHandle = aSession.createPeer(aUri, aMode);
        ObjectExtensions.registerForFinalization(this);
    }

    public void open() throws IOException
    {
        synchronized (iCloseOperation.getLock())
        {
            checkError(_open(iNativePeerHandle));
            iState = 1;
        }
    }

    public void close() throws IOException
    {
        synchronized (iCloseOperation.getLock())
        {
            if (iState != 2)
            {
                iState = 2;
                _close(iNativePeerHandle);
            }
        }
    }

    public void registeredFinalize()
    {
        try
        {
            close();
        }
        catch (IOException ex)
        {
        }
    }

    protected void ensureOpen() throws IOException
    {
        // A close pending (4) leaves the streams that are still open working.
        if (iState != 1 && iState != 4)
            throw new IOException("Connection closed");
    }

    protected void checkMode(int aRequiredMode) throws IOException
    {
        if ((iMode & aRequiredMode) == 0)
            throw new IOException("Invalid mode");
    }

    public int checkError(int aError) throws IOException
    {
        return NativeError.checkIO(aError);
    }

    protected void readCompleteCallback(int aResult)
    {
        iReadOperation.notifyCompleted(aResult);
    }

    protected void writeCompleteCallback(int aResult)
    {
        iWriteOperation.notifyCompleted(aResult);
    }

    private native int _open(int aHandle);

    private native void _close(int aHandle);
}
