/* A stream of media data from a data source. */
package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Controllable;

public interface SourceStream extends Controllable
{
    /**
     * These are the values getSeekType returns, from no seeking, to seeking back to the start
     * only, to any position.
     */
    int NOT_SEEKABLE = 0;
    int SEEKABLE_TO_START = 1;
    int RANDOM_ACCESSIBLE = 2;

    ContentDescriptor getContentDescriptor();

    long getContentLength();

    /**
     * Reads up to aLength bytes into aData at aOffset, and returns the count or -1 at the end of
     * the stream.
     */
    int read(byte[] aData, int aOffset, int aLength) throws IOException;

    int getTransferSize();

    long seek(long aWhere) throws IOException;

    long tell();

    int getSeekType();
}
