/*
 * Non-seekable stream used by UnknownProtocolDataSource.
 */
package com.galrara.mmapi.protocol;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.protocol.ContentDescriptor;

final class UnknownProtocolSourceStream extends SourceStreamImpl {

    /**
     * @param aInputStream
     * @param aContentDescriptor
     */
    UnknownProtocolSourceStream(final DataInputStream aInputStream,
            final ContentDescriptor aContentDescriptor) {
        super(aInputStream, aContentDescriptor);
    }

    public long seek(long aPosition) throws IOException {
        // The requested position is ignored; the current position is returned, so seek never moves
        // the stream.
        return tell();
    }

    public int getSeekType() {
        // Matches seek, which never repositions.
        return NOT_SEEKABLE;
    }
}
