package com.galrara.mmapi.protocol;

import com.galrara.mmapi.MMAPIConstants;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * DataSource for locators opened through the Generic Connection Framework.
 */
public final class GCFDataSource extends DataSourceImpl {

    private InputConnection iConnection;

    private String iMimeType;

    /**
     * Constructor
     * 
     * @param aLocator
     * @param aMimeType
     */
    public GCFDataSource(final String aLocator, final String aMimeType) {
        super(aLocator);
        this.iMimeType = aMimeType;

    }

    /*
     * @see javax.microedition.media.protocol.DataSource#connect()
     */
    @Override
    public void connect() throws IOException {
        // A repeated connect is a no-op, so the connection is opened at most once per connected
        // period.
        if (!isConnected()) {
            String locator = getLocator();
            // capture:// and device:// locators are not opened as connections.
            if (!locator.startsWith(MMAPIConstants.CAPTURE_LOCATOR_PREFIX)
                    && !locator.startsWith(MMAPIConstants.DEVICE_LOCATOR_PREFIX)) {
                // Opened in READ mode and cast to InputConnection, because only an input stream is
                // ever needed from it.
                iConnection = (InputConnection) Connector.open(locator, Connector.READ);
            }

            // The stream keeps the locator so that seeking to the start can reopen it
            // independently of this connection.
            iSourceStream = new GCFSourceStream(locator, iMimeType);

            setConnected(true);
        }
    }

    /*
     * @see javax.microedition.media.protocol.DataSource#disconnect()
     */
    @Override
    public void disconnect() {
        if (isConnected()) {
            try {
                // Errors from closing the stream are ignored, so the connection is still closed
                // and the flag still cleared.
                this.stop();
            } catch (IOException e) {
            }

            try {
                if (iConnection != null) {
                    iConnection.close();
                }
            } catch (IOException e) {
            }

            setConnected(false);
        }
    }

    /*
     * @see javax.microedition.media.protocol.DataSource#start()
     */
    @Override
    public void start() throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException(NOT_CONNECTED);
        }

        if (iConnection != null) {
            // Each start opens a new input stream; resetInputStream closes the previous one and
            // rewinds the position to 0.
            iSourceStream.resetInputStream(iConnection.openDataInputStream());
        }
    }

    /*
     * @see javax.microedition.media.protocol.DataSource#stop()
     */
    @Override
    public void stop() throws IOException {
        // Only the stream's input is closed; the connection stays open, so a later start can open
        // a new input.
        iSourceStream.close();
    }

}
