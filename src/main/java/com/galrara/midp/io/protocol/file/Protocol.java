/*
 * Opens file: URLs as GCF connections after checking the file read and write permissions that the
 * access mode needs.
 */
package com.galrara.midp.io.protocol.file;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ConnectionFactory;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.URI;
import com.galrara.midp.runtime.Security;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * File URI protocol implementation
 *
 */
public final class Protocol
    implements ConnectionFactory
{
    /**
     * Permission names are this prefix followed by "read" or "write".
     */
    private static final String FILE_PERMISSION_PREFIX           = "javax.microedition.io.Connector.file.";
    private static final String READ_SUFFIX                      = "read";
    private static final String WRITE_SUFFIX                     = "write";

    public Connection openConnection(String aName, int aMode, boolean aTimeouts)
		throws IOException
    {
        // The permission check runs before any session or connection object is created.
        ensurePermission(aName, aMode);

        ConnectionSession session = FileConnectionSession.getSession();
        URI uri = new URI(aName);

        // Create connections like file://localhost/path/to/file.txt
        ConnectionEndPoint connection =
			new FileConnectionImpl(session, uri, aMode);

		// Open the connection
		connection.open();

		return connection;
    }

	public boolean isStreamConnection(URI aUri)
	{
		// A path ending in "/" is not treated as a stream connection; any other path is.
		String path = aUri.getPath();

		// Todo: what if path==null?
		return !path.endsWith("/");
	}

    // ----------------------------------------------------------------------
    // Security
    // ----------------------------------------------------------------------

    public static void ensurePermission(int aMode)
    {
        // A null name means Security gets no argument array for the target.
        ensurePermission(null, aMode);
    }

    public static void ensurePermission(String aName, int aMode)
    {
        String[] args = aName == null ? null : new String[] { aName };
        // Each mode bit is checked on its own. For example, Connector.READ_WRITE has both bits
        // set, so read is checked and then write.
        if ((aMode & Connector.READ) != 0)
        {
            ensurePermission(READ_SUFFIX, args);
        }
        if ((aMode & Connector.WRITE) != 0)
        {
            ensurePermission(WRITE_SUFFIX, args);
        }
    }

    private static void ensurePermission(String aOperation, String[] aArgs)
    {
        String name = FILE_PERMISSION_PREFIX + aOperation;

        // The full permission name is passed as both of the first two arguments.
        Security.ensurePermission(name, name, aArgs);
    }
}
