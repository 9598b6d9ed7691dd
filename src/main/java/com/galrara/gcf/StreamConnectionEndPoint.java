/*
 * Base for connections whose data flows through a native peer, handing out at most one input and
 * one output stream and running their reads and writes as asynchronous native operations. A read
 * or write result of Integer.MAX_VALUE means still pending; for reads, KErrEof is treated as end
 * of stream and other values go through checkError. The close lock from iCloseOperation is held
 * around every native call, and closing the endpoint waits until both streams are closed.
 */
package com.galrara.gcf;

import com.galrara.util.NativeError;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * base class for stream connections
 *
 */
public abstract class StreamConnectionEndPoint
    extends ConnectionEndPoint
    implements StreamConnection
{
    //
    // TYPES
    //
    static final int BUFFER_SIZE = 512;

    //
    // ATTRIBUTES
    //
    protected NativeInputStream iInputStream;
    /**
     * Each stream field is set at most once and never cleared, so a second open call throws
     * IOException even after the first stream was closed.
     */
    protected NativeOutputStream iOutputStream;
    protected DataInputStream iDataInputStream;
    protected DataOutputStream iDataOutputStream;


    //
    // CREATION
    //

    protected StreamConnectionEndPoint(
        ConnectionSession aSession,
        URI aUri,
        int aMode)
        throws IOException
    {
        super(aSession, aUri, aMode);
    }

    //
    // OPERATIONS
    //

    public void close() throws IOException
    {
        // Unless iState is 2, it becomes 4, which cancelRead and cancelWrite check so that closing
        // the last stream completes the endpoint close.
        synchronized (iCloseOperation.getLock())
        {
            if (iState != 2)
                iState = 4;

            // The end point is only closed once both streams are closed
            boolean inputIsClosed = ((iInputStream == null) || iInputStream.isClosed());
            boolean outputIsClosed = ((iOutputStream == null) || iOutputStream.isClosed());
            if (inputIsClosed && outputIsClosed)
                super.close();
        }
    }

    /**
     * Closes both streams while ignoring their errors, then runs the superclass cleanup.
     */
    public void registeredFinalize()
    {
        if (iInputStream != null)
        {
            try
            {
                iInputStream.close();
            }
            catch (IOException ioe)
            {
            }
        }

        if (iOutputStream != null)
        {
            try
            {
                iOutputStream.close();
            }
            catch (IOException ioe)
            {
            }
        }

        super.registeredFinalize();
    }

    public InputStream openInputStream() throws IOException
    {
        checkMode(javax.microedition.io.Connector.READ);
        // Locks are taken in the order read operation, then close lock, the same order readBytes
        // uses.
        synchronized (iReadOperation)
        {
            synchronized (iCloseOperation.getLock())
            {
                ensureOpen();

                if (iInputStream != null)
                    throw new IOException();

                iInputStream = new NativeInputStream(this, iCloseOperation.getLock());
                // After the native read is started, the result is set to Integer.MAX_VALUE so the
                // first readBytes waits for data instead of using a stale value.
                _startReading(iNativePeerHandle);
                iReadOperation.setResult(Integer.MAX_VALUE);
            }
        }
        return iInputStream;
    }

    private native void _startReading(int handle);


    public DataInputStream openDataInputStream() throws IOException
    {
        checkMode(javax.microedition.io.Connector.READ);
        synchronized (iCloseOperation.getLock())
        {
            ensureOpen();

            if (iDataInputStream != null)
                throw new IOException();

            // Goes through openInputStream, so it throws if a plain input stream was already
            // opened, and the two cannot both be obtained.
            iDataInputStream = new DataInputStream(openInputStream());
        }
        return iDataInputStream;
    }

    public OutputStream openOutputStream() throws IOException
    {
        checkMode(javax.microedition.io.Connector.WRITE);
        synchronized (iCloseOperation.getLock())
        {
            ensureOpen();

            if (iOutputStream != null)
                throw new IOException();

            iOutputStream = new NativeOutputStream(this, iCloseOperation.getLock());
        }
        return iOutputStream;
    }

    public DataOutputStream openDataOutputStream() throws IOException
    {
        checkMode(javax.microedition.io.Connector.WRITE);

        synchronized (iCloseOperation.getLock())
        {
            ensureOpen();

            if (iDataOutputStream != null)
                throw new IOException();

            iDataOutputStream = new DataOutputStream(openOutputStream());
        }
        return iDataOutputStream;
    }

    final int available() throws IOException
    {
        int result = 0;
        int readOperationResult = iReadOperation.getResult();
        // While a read is pending or at end of stream this reports 0; otherwise the completed
        // result goes through checkError and is then returned as the byte count.
        if ((readOperationResult != Integer.MAX_VALUE) && (readOperationResult != NativeError.KErrEof))
        {
            checkError(readOperationResult);
            result = readOperationResult;
        }
        return result;
    }

    int readBytes(byte[] aBytes) throws IOException
    {
        int result = 0;
        synchronized (iReadOperation.getLock())
        {

            synchronized (iReadOperation)
            {
                // Blocks only while a read is pending; a finished read is consumed at once.
                if (iReadOperation.getResult() == Integer.MAX_VALUE)
                    iReadOperation.waitForCompletion();

                int readOperationResult = iReadOperation.getResult();
                if (readOperationResult == NativeError.KErrEof)
                {
                    // The result is not reset here, so every later call also sees KErrEof and returns
                    // -1.
                    result = -1;
                }
                else
                {
                    checkError(readOperationResult);
                    result = readOperationResult;

                    synchronized (iCloseOperation.getLock())
                    {
                        // The close lock is held during the native copy into aBytes, the same lock
                        // that close and the cancel calls take.
                        _processRead(iNativePeerHandle, aBytes);
                    }

                    // Marks the operation pending again so the next call waits for the next
                    // completion.
                    iReadOperation.setResult(Integer.MAX_VALUE);
                }
            }
        }

        return result;
    }

    private native void _processRead(int handle, byte[] buffer);

    final void cancelRead() throws IOException
    {
        synchronized (iCloseOperation.getLock())
        {
            _cancelRead(iNativePeerHandle);
            // The close lock is reentrant here, and close only finishes the endpoint once both
            // streams report closed.
            if (iState == 4)
                close();
        }
    }

    private native void _cancelRead(int handle);

    public final void cancelWrite() throws IOException
    {
        synchronized (iCloseOperation.getLock())
        {
            _cancelWrite(iNativePeerHandle);
            if (iState == 4)
                close();
        }
    }

    private native void _cancelWrite(int handle);

    void writeBytes(byte[] aBytes, int aOffset, int aLength) throws IOException
    {
        synchronized (iWriteOperation.getLock())
        {
            synchronized (iWriteOperation)
            {
                int nLeftToWrite = aLength;
                int start = 0;
                int nWritten = 0;
                int writeResult = 0;
                // Writes repeatedly until aLength bytes are done: with aLength 1000 and a first
                // completion of 512 bytes, nLeftToWrite becomes 488 and the next native write
                // starts at aOffset + 512.
                while (nLeftToWrite > 0)
                {
                    synchronized (iCloseOperation.getLock())
                    {
                        ensureOpen();
                        writeResult = _write(iNativePeerHandle, aBytes, aOffset + start, nLeftToWrite);
                    }

                    switch (writeResult)
                    {
                    case 1:
                        break;

                    // A pending write blocks until completion, and the operation result holds the
                    // count written.
                    case Integer.MAX_VALUE:
                        iWriteOperation.waitForCompletion();

                        nWritten = iWriteOperation.getResult();
                        checkError(nWritten);

                        break;

                    default:
                        // Results other than 1 and Integer.MAX_VALUE go to checkError, and the
                        // loop retries without advancing.
                        checkError(writeResult);
                        continue;
                    }

                    nLeftToWrite -= nWritten;
                    start += nWritten;
                }
            }
        }
    }

    private native int _write(int handle, byte[] buffer, int offset, int size);

    static void checkIOParams(byte[] aBytes, int aOffset, int aLength)
    {
        // Offset 10 with length 5 on a 12-byte array gives 15 > 12 and throws; a null array throws
        // NullPointerException on aBytes.length.
        if ((aOffset < 0) ||
            (aLength < 0) ||
            ((aOffset + aLength) > aBytes.length))
        {
            throw new IndexOutOfBoundsException();
        }
    }

}
