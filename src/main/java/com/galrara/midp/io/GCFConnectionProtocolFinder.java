/*
 * Finds the protocol of a URI scheme: the class Protocol in the package
 * com.galrara.midp.io.protocol.<scheme>; null when there is none.
 */
package com.galrara.midp.io;

public final class GCFConnectionProtocolFinder
{
    private GCFConnectionProtocolFinder()
    {
    }

    public static Object getConnectionProtocol(String aScheme) throws javax.microedition.io.ConnectionNotFoundException
    {
        try
        {
            return Class.forName("com.galrara.midp.io.protocol." + aScheme + ".Protocol").newInstance();
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
