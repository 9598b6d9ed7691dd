/*
 * Wraps an optional DataInputStream and counts the bytes read as the stream position. Subclasses
 * decide how seek works. Content length and transfer size are always reported as unknown (-1), and
 * no controls are offered.
 */
package com.galrara.mmapi.protocol;

import com.galrara.mmapi.MMAPIConstants;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.SourceStream;

abstract class SourceStreamImpl implements SourceStream {

    /**
     * May be null; read then returns 0 without touching the position.
     */
    private DataInputStream iInputStream;

    private ContentDescriptor iContentDescriptor;

    /**
     * Counts the bytes delivered since the last reset, and only read and resetInputStream change
     * it.
     */
    private long iPosition;

    /**
     * @param aContentDescriptor
     */
    protected SourceStreamImpl(final ContentDescriptor aContentDescriptor) {
        iContentDescriptor = aContentDescriptor;
    }

    /**
     * @param aInputStream
     * @param aContentDescriptor
     */
    protected SourceStreamImpl(final DataInputStream aInputStream,
            final ContentDescriptor aContentDescriptor) {
        iInputStream = aInputStream;
        iContentDescriptor = aContentDescriptor;
    }

    public ContentDescriptor getContentDescriptor() {
        return iContentDescriptor;
    }

    public long getContentLength() {
        return -1;
    }

    /**
     * Only positive counts advance the position, so an end-of-stream result of -1 is passed back
     * unchanged. For example, reading 512 bytes at position 1024 gives 1536.
     */
    public synchronized int read(final byte[] aData, final int aOffset, final int aLength)
            throws IOException {
        int byteRead = 0;
        if (iInputStream != null) {
            byteRead = iInputStream.read(aData, aOffset, aLength);
            if (byteRead > 0) {
                iPosition += byteRead;
            }
        }
        return byteRead;
    }

    public abstract long seek(long aWhere) throws IOException;

    public abstract int getSeekType();

    public synchronized long tell() {
        return iPosition;
    }

    public int getTransferSize() {
        return -1;
    }

    synchronized void resetInputStream(final DataInputStream aInputStream) throws IOException {

        // Passing the stream already held does not close it, but the position is still reset to 0.
        if (aInputStream != iInputStream) {
            close();
            iInputStream = aInputStream;
        }
        iPosition = 0;
    }

    /**
     * The reference is kept after closing, so resetInputStream still sees it as the current
     * stream.
     */
    synchronized void close() throws IOException {
        if (iInputStream != null) {
            iInputStream.close();
        }
    }

    public Control getControl(final String aControlType) {
        // A null type throws; any other type gets null, since no controls are supported.
        if (aControlType == null) {
            throw new IllegalArgumentException(MMAPIConstants.NULL_CONTROL_TYPE);
        }
        // no controls supported
        return null;
    }

    public Control[] getControls() {
        return new Control[0];
    }
}
