/*
 * Abstract base for media sources: it stores the locator passed at construction and leaves
 * connection, data transfer, streams and controls to subclasses. Through Controllable it exposes
 * getControl and getControls, which subclasses implement. Manager.createPlayer(DataSource)
 * documents that the source must be connected before it is passed in, and start and stop govern
 * data transfer once connected.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;

/**
 * <p>Abstract class that represents the source of media data.</p>
 * 
 */
public abstract class DataSource implements Controllable
{

	/** Media locator. */
	private String iLocator;

	/**
	 * <p>Class constructor.</p>
	 * 
	 * @param aLocator the locator that describes the input.
	 */
    public DataSource(String aLocator)
    {
        // Kept as given; null is allowed and getLocator then returns null.
        iLocator = aLocator;
    }

    /**
	 * <p>Gets the content type for this DataSource.</p>
	 * 
	 * @return The content (MIME) type of the media 
	 *         or <code>null</code> if the type is not known.
	 */
	public abstract String getContentType();

	/**
	 * <p>Returns the locator for this DataSource.</p>
	 * 
	 * @return locator for this DataSource or <code>null</code> if a locator was
	 *             not specified.
	 */
	public String getLocator()
	{
        // Subclasses cannot replace the locator: the field is private and this class has no
        // setter.
        return iLocator;
	}

	/**
	 * <p>Connects to the <code>DataSource</code> this will create a connection to
	 * provide the input of this DataSource object.</p>
	 * 
	 * @throws IOException if an I/O error occurs.
	 */
	public abstract void connect()
			throws IOException;

	/**
	 * <p>Disconnects to the DataSource and release any resources that have been allocated
	 * on its behalf.</p>
	 */
	public abstract void disconnect();

	/**
	 * <p>Initiates data-transfer.</p>
	 *
	 * @throws IOException if a data-transfer error occurs.
	 */
	public abstract void start()
			throws IOException;

	/**
	 * <p>Stops the data collection.</p>
	 * 
	 * @throws IOException if an error occurs.
	 */
	public abstract void stop()
			throws IOException;

	/**
	 * <p>Retrieves an array of streams for this DataSource.</p>
	 * 
	 * @return The stream seequence from which the protocol handler reads date.
	 */
	public abstract SourceStream[] getStreams();

	/**
	 * <p>Retrieves the named (mimetype) object associated with this DataSource.</p>
	 * @param aControlType The name of control type of the object to retrieve
	 * @return null if the object is not found.
	 */
	public abstract Control getControl(String aControlType);

	/**
	 * <p>Retrieves a list of supported controla list for this DataSource.</p>
	 *
	 * @return A list of supported control. An empty array indicates that no
	 *             control is supported.
	 */
	public abstract Control[] getControls();

}
