/*
 * Reads a file's bytes for GCF through the native file end point. The file is opened in the
 * constructor and closed once, under the shared close lock.
 */
package com.galrara.midp.io.protocol.file;

import com.galrara.gcf.NativeInputStream;
import com.galrara.util.NativeError;

import java.io.IOException;

/**
 * Class NativeFileInputStream sub-classes NativeInputStream and is the one
 * responsible for reading data from a file and returning it to GCF
 */
public class NativeFileInputStream extends NativeInputStream
{

    NativeFileInputStream(FileConnectionImpl aEndPoint, Object aCloseLock)
        throws IOException
    {
        super(aEndPoint, aCloseLock);

        // The file is opened here, so an IOException means the stream is never returned. closeFile
        // in close gets the same false flag.
        aEndPoint.openFile(false);
    }

    /*
     * Returns the number of bytes that can be read from this input
     * stream without blocking.
     */
    public synchronized int available()
        throws IOException
    {

        throwIfClosed();

        return NativeError.checkIO(((FileConnectionImpl) iEndPoint).availableFileBytes());

    }

    public synchronized int read(byte[] aBytes, int aOffset, int aLength)
        throws IOException
    {
        throwIfClosed();

        // The OR is negative if any of its operands is: the offset, the length, or the room left
        // after offset plus length. For example, a 10-byte array with offset 8 and length 4 gives
        // 10 - 12 = -2, so it throws.
        if ((aOffset | aLength | (aBytes.length - (aOffset + aLength))) < 0)
        {
            throw new IndexOutOfBoundsException();
        }

        FileConnectionImpl fileEndPoint = (FileConnectionImpl) iEndPoint;

        if (aLength == 0)
        {
            return 0;
        }

        int totalBytesRead = 0;
        int bytesRead = 0;
        // Keeps reading until the request is filled or the native read returns zero or a negative
        // code.
        while (aLength > 0
               && (bytesRead =
                      fileEndPoint.readFileBytes(aBytes, aOffset, aLength)) > 0)
        {
            totalBytesRead += bytesRead;
            aOffset += bytesRead;
            aLength -= bytesRead;
        }

        if (bytesRead != 0 &&
                bytesRead != NativeError.KErrEof)
        {

                // An error in reading data has been encountered

                NativeError.checkIO(bytesRead);

        }

        // Returns -1 only when nothing was read. After a partial read that ends at end of file,
        // the count is returned and the next call yields -1.
        return totalBytesRead == 0 ? -1 : totalBytesRead;

    }

    public void close()
        throws IOException
    {
        synchronized(iCloseLock) {
			if (!iIsClosed)
			{
				((FileConnectionImpl)iEndPoint).closeFile(false);
				// Sets the flag, so a second close does nothing, and ends a close of the connection
				// that waits for this stream.
				super.close();
			}
        }
    }
}
