/*
 * Opens Generic Connection Framework connections by splitting the URI at its first colon, looking
 * up a ConnectionFactory for the protocol part and asking it to open the connection. Factories are
 * fetched from GCFConnectionProtocolFinder the first time a protocol is seen and then cached in a
 * static table shared by all callers. A static initializer also creates the event server whose
 * handle getServerHandle exposes.
 */
package com.galrara.gcf;

import com.galrara.epoc.events.MIDEventServer;
import com.galrara.midp.io.GCFConnectionProtocolFinder;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

/**
 * This is the main class of the Generic Connection Framework.  It is used
 * to open connections.
 *
 */
public final class GCFConnector
{
    //
    // TYPES
    //

    /**
     * Indicates application does not care if connection provides input
     * or output streams or both.
     */
    public static final int ANY_CONNECTION_TYPE = 0;

    /**
     * Indicates application requires a stream connection for input.
     */
    public static final int INPUT_STREAM_CONNECTION_TYPE = 1;

    /**
     * Indicates application requires a stream connection for output.
     */
    public static final int OUTPUT_STREAM_CONNECTION_TYPE = 2;

    //
    // ATTRIBUTES
    //
    private static MIDEventServer sEventServer;

    /**
     * Maps the protocol name exactly as written in the URI (case and surrounding spaces kept) to
     * its ConnectionFactory; Hashtable serializes concurrent lookups and insertions.
     */
    private static Hashtable sProtocolTable = new Hashtable();


    /**
     * A failure here is only printed and not rethrown, so the class still loads, sEventServer
     * stays null, and getServerHandle then throws NullPointerException.
     */
    static
    {
        try
        {
            sEventServer = new MIDEventServer("java-comms");
        }
        catch (Throwable t)
        {
            System.out.println("GCF initialization failed!");
            t.printStackTrace();
        }
    }


    //
    // OPERATIONS
    //
    public static int getServerHandle()
    {
        return sEventServer.getHandle();
    }

    /**
     * This is the main entry point for obtaining connection.
     * The appropriate ConnectionFactory for the type of Connection desired
     * is found depending on the protocol of the URI.
     *
     * @param aName The URI for the connection
     * @param aMode The mode the connection is to be opened in
     * @param aTimeouts Timeout flag passed on to the connection factory.
     * @param aRequiredConnectionType One of the connection type constants.
     * @return The newly created <code>Connection</code> object.
     * @exception IllegalArgumentException Thrown if the parameters aren't
     * in bounds, or illegal.
     * @exception ConnectionNotFoundException Thrown if no connection found
     * with the given name.
     */
    public static Connection open(String aName,
                                     int aMode,
                                     boolean aTimeouts,
                                     int aRequiredConnectionType)
        throws IOException
    {
        Connection result = null;
        ConnectionFactory connectionProtocol = null;

        //
        // Check parameters
        //
        if (aName == null)
            throw new IllegalArgumentException("Null URI");

        // Find the ':' which is used between protocol and target name
        int colonIndex  = aName.indexOf(':');
        if (colonIndex == -1)
        {
            throw new IllegalArgumentException("Invalid URI: " + aName);
        }

        //Check the access mode
        switch (aMode)
        {
        // Only the three standard Connector modes pass; any other value, such as 0, is rejected
        // before any factory lookup.
        case javax.microedition.io.Connector.READ:
        case javax.microedition.io.Connector.WRITE:
        case javax.microedition.io.Connector.READ_WRITE:
            break;

        default:
            throw new IllegalArgumentException("Invalid mode: " + Integer.toString(aMode));
        }

        //
        // End Check parameters
        //


        try
        {
            // Extract protocol name from the URI
            String protocolName = aName.substring(0, colonIndex);

            // The trim is used only for this emptiness test, so " :x" is rejected, while " socket"
            // is looked up with its space and fails unless a factory exists under that exact name.
            if (protocolName.trim().length() == 0)
                throw new IllegalArgumentException("Invalid URI no protocol defined");

            // Check if we already have a ConnectionFactory for this protocol
            connectionProtocol = (ConnectionFactory) sProtocolTable.get(protocolName);

            // Two threads can both miss the cache and both call the finder; the later put replaces
            // the earlier factory for the same name.
            if (connectionProtocol == null)
            {
                // We don't have a ConnectionFactory for this protocol yet.
                // Ask the protocol finder for one.
                connectionProtocol = (ConnectionFactory) GCFConnectionProtocolFinder.getConnectionProtocol(protocolName);

                if (connectionProtocol == null)
                {
                    // Couldn't find a ConnectionFactory for this protocol
                    throw new ConnectionNotFoundException("unsupported protocol");
                }

                // We found a ConnectionFactory. Add it to our known protocols table.
                sProtocolTable.put(protocolName, connectionProtocol);
            }

            // ANY_CONNECTION_TYPE and any other value skip this check, so the URI is only parsed
            // when a stream connection is demanded.
            if ((aRequiredConnectionType == INPUT_STREAM_CONNECTION_TYPE) ||
                (aRequiredConnectionType == OUTPUT_STREAM_CONNECTION_TYPE))
            {
                URI uri = new URI(aName);
                if (connectionProtocol.isStreamConnection(uri) == false)
                    throw new IllegalArgumentException();
            }

            // Use ConnectionFactory to open a new Connection
            result =
                connectionProtocol.openConnection(
                    aName,
                     aMode,
                     aTimeouts);
        }
        catch (ClassCastException ex)
        {
            // Raised when the finder or cache yields an object that is not a ConnectionFactory, or
            // when openConnection itself throws ClassCastException; either is reported as no
            // connection for this name.
            throw new ConnectionNotFoundException(ex.toString());
        }

        return result;
    }
}
