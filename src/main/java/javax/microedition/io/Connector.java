/*
 * The Generic Connection Framework's entry point: every form hands on to GCFConnector, which
 * finds the protocol of the URI's scheme. The stream forms open the connection, take its stream
 * and close the connection; the stream stays usable until it is closed.
 */
package javax.microedition.io;

import com.galrara.gcf.GCFConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Connector
{
    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int READ_WRITE = 3;

    private Connector()
    {
    }

    public static Connection open(String aName) throws IOException
    {
        return open(aName, READ_WRITE);
    }

    public static Connection open(String aName, int aMode) throws IOException
    {
        return open(aName, aMode, false);
    }

    public static Connection open(String aName, int aMode, boolean aTimeouts) throws IOException
    {
        return GCFConnector.open(aName, aMode, aTimeouts, GCFConnector.ANY_CONNECTION_TYPE);
    }

    public static DataInputStream openDataInputStream(String aName) throws IOException
    {
        return new DataInputStream(openInputStream(aName));
    }

    public static DataOutputStream openDataOutputStream(String aName) throws IOException
    {
        return new DataOutputStream(openOutputStream(aName));
    }

    public static InputStream openInputStream(String aName) throws IOException
    {
        InputConnection connection = (InputConnection) GCFConnector.open(aName, READ, false,
                GCFConnector.INPUT_STREAM_CONNECTION_TYPE);
        try
        {
            return connection.openInputStream();
        }
        finally
        {
            connection.close();
        }
    }

    public static OutputStream openOutputStream(String aName) throws IOException
    {
        OutputConnection connection = (OutputConnection) GCFConnector.open(aName, WRITE, false,
                GCFConnector.OUTPUT_STREAM_CONNECTION_TYPE);
        try
        {
            return connection.openOutputStream();
        }
        finally
        {
            connection.close();
        }
    }
}
