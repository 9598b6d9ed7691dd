/*
 * Base DataSource that holds one SourceStream and a connected flag. Subclasses create
 * iSourceStream and switch the flag in connect and disconnect. Stream and control queries throw
 * IllegalStateException until connected, and no controls are offered.
 */
package com.galrara.mmapi.protocol;

import com.galrara.mmapi.MMAPIConstants;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

abstract class DataSourceImpl extends DataSource {

    protected static final String NOT_CONNECTED = "not connected";

    /**
     * Created by subclasses and returned as the sole stream; it may be null if a subclass has not
     * set it.
     */
    protected SourceStreamImpl iSourceStream;

    /**
     * Toggled only through setConnected by subclasses.
     */
    private boolean iIsConnected;

    /**
     * Constructor
     * 
     * @param aLocator
     */
    public DataSourceImpl(final String aLocator) {
        super(aLocator);
    }

    /**
     * Reads the content type from the first stream's descriptor. It throws when not connected,
     * because getStreams does, and returns null when the stream or its descriptor is missing.
     */
    public String getContentType() {
        SourceStream[] streamArray = getStreams();
        String contentType = null;
        if (streamArray != null && streamArray.length > 0) {
            SourceStream stream = streamArray[0];
            if (stream != null) {
                ContentDescriptor descriptor = stream.getContentDescriptor();
                if (descriptor != null) {
                    contentType = descriptor.getContentType();
                }
            }
        }
        return contentType;
    }

    public SourceStream[] getStreams() {
        if (!isConnected()) {
            throw new IllegalStateException(NOT_CONNECTED);
        }

        // A new one-element array is built on each call, so callers cannot replace the held stream
        // through it.
        final SourceStream[] result = new SourceStream[1];
        result[0] = iSourceStream;

        return result;
    }

    public Control getControl(final String aControlType) {
        // The null check comes before the connection check, so a null type fails the same way
        // whether or not the source is connected.
        if (aControlType == null) {
            throw new IllegalArgumentException(MMAPIConstants.NULL_CONTROL_TYPE);
        }

        if (!iIsConnected) {
            throw new IllegalStateException(NOT_CONNECTED);
        }

        // no controls supported
        return null;
    }

    public Control[] getControls() {
        if (!iIsConnected) {
            throw new IllegalStateException(NOT_CONNECTED);
        }

        return new Control[0];
    }

    protected void setConnected(final boolean aIsConnected) {
        iIsConnected = aIsConnected;
    }

    protected boolean isConnected() {
        return iIsConnected;
    }

}
