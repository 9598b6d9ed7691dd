/*
 * Source stream for GCF locators that can only rewind to the start, which it does by reopening the
 * locator.
 */
package com.galrara.mmapi.protocol;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.media.protocol.ContentDescriptor;

final class GCFSourceStream extends SourceStreamImpl {

    private String iLocator;

    GCFSourceStream(final String aLocator, final String aMimeType) {

        super(new ContentDescriptor(aMimeType));
        this.iLocator = aLocator;
    }

    public long seek(long aPosition) throws IOException {
        long result = 0;
        // We only ever seek to the start of the stream or the current position
        if (aPosition <= 0) {
            // Any position of 0 or less, negatives included, reopens the locator as a new stream.
            // The old one is closed and the position is reset, so the result is 0.
            DataInputStream inputStream = Connector.openDataInputStream(iLocator);
            resetInputStream(inputStream);
        } else {
            // other positions are not supported, report the current one
            result = tell();
        }

        return result;
    }

    public int getSeekType() {
        // Matches seek, which rewinds only to the start.
        return SEEKABLE_TO_START;
    }

}
