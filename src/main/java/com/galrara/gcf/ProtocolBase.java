/*
 * A protocol with a client and a server side: opening a URI first ensures the permission of the
 * side that isServerConnection picks (javax.microedition.io.Connector.<name>).
 */
package com.galrara.gcf;

import com.galrara.midp.runtime.Security;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Parses the connection name into a URI, then asks Security to ensure the permission of the client
 * or the server side, and only then hands the parsed URI to the subclass's openConnection. Each
 * subclass supplies the two permission name endings and decides which side a URI belongs to.
 */
public abstract class ProtocolBase implements ConnectionFactory
{
    private static final String PERMISSION_PREFIX = "javax.microedition.io.Connector.";
    private final String iClientPermission;
    private final String iServerPermission;

    protected ProtocolBase(String aClientPermission, String aServerPermission)
    {
        iClientPermission = PERMISSION_PREFIX + aClientPermission;
        iServerPermission = PERMISSION_PREFIX + aServerPermission;
    }

    public Connection openConnection(String aName, int aMode, boolean aTimeouts) throws IOException
    {
        URI uri = new URI(aName);
        String permission = isServerConnection(uri) ? iServerPermission : iClientPermission;
        // The full permission name is given twice, and the connection name is the only argument.
        Security.ensurePermission(permission, permission, new String[] { aName });
        return openConnection(uri, aMode, aTimeouts);
    }

    public abstract Connection openConnection(URI aUri, int aMode, boolean aTimeouts) throws IOException;

    public abstract boolean isServerConnection(URI aUri);
}
