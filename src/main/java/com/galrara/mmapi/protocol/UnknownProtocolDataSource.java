/*
 * DataSource that wraps either a caller's input stream or a locator with no stream at all. connect
 * and disconnect only toggle the connected flag, and start and stop never open or close the
 * stream, so its life belongs to whoever supplied it.
 */
package com.galrara.mmapi.protocol;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.protocol.ContentDescriptor;

/**
 * DataSource for a stream provided by the caller or for a locator which is not
 * GCF compliant.
 */
public final class UnknownProtocolDataSource extends DataSourceImpl {

    public UnknownProtocolDataSource(final DataInputStream aInputStream, final String aMIMEType) {
        // The caller's stream is used, so there is no locator.
        super(null);

        iSourceStream = new UnknownProtocolSourceStream(aInputStream,
                new ContentDescriptor(aMIMEType));
    }

    public UnknownProtocolDataSource(final String aLocator, final String aMIMEType) {
        super(aLocator);

        // With no input stream, reads from this source return 0.
        iSourceStream = new UnknownProtocolSourceStream(null, new ContentDescriptor(aMIMEType));
    }

    /*
     * @see javax.microedition.media.protocol.DataSource#connect()
     */
    public void connect() throws IOException {
        // Nothing is opened here; the stream, if any, already exists.
        setConnected(true);
    }

    /*
     * @see javax.microedition.media.protocol.DataSource#disconnect()
     */
    public void disconnect() {
        if (isConnected()) {
            try {
                // stop does nothing here, so disconnect only clears the connected flag.
                this.stop();
            } catch (IOException e) {
            }

            setConnected(false);
        }
    }

    /*
     * @see javax.microedition.media.protocol.DataSource#start()
     */
    public void start() throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException(NOT_CONNECTED);
        }

    }

    /*
     * @see javax.microedition.media.protocol.DataSource#stop()
     */
    public void stop() throws IOException {
        // do nothing: the stream is owned by the caller that opened it.

    }

}
