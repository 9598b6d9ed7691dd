/*
 * Writes a file's data through the GCF native output stream, opening the native file on
 * construction and closing it once on close.
 */
package com.galrara.midp.io.protocol.file;

import com.galrara.gcf.NativeOutputStream;

import java.io.IOException;

/**
 * Class NativeFileOutputStream sub-classes NativeOutputStream and is responsible
 * for the sending of data to a file
 */
public class NativeFileOutputStream extends NativeOutputStream
{

    NativeFileOutputStream(FileConnectionImpl aEndPoint, Object aCloseLock)
        throws IOException
    {
        super(aEndPoint, aCloseLock);

       aEndPoint.openFile(true);

    }

    public void close()
        throws IOException
    {
        synchronized(iCloseLock) {
			if (!iIsClosed)
			{
				// Buffered data is flushed before iIsClosed is set and the native file is closed,
				// also when the flush fails; the pending write is cancelled last, which ends a
				// close of the connection that waits for this stream.
				try {
					flush();
				} finally {
					iIsClosed = true;
					((FileConnectionImpl) iEndPoint).closeFile(true);
					iEndPoint.cancelWrite();
				}
			}
        }
    }
}
