/*
 * The native session of a protocol: it makes the native peer of each connection end point.
 */
package com.galrara.gcf;

import java.io.IOException;

public interface ConnectionSession
{
    /** Returns the handle of a new native peer for a connection to aUri in aMode. */
    int createPeer(URI aUri, int aMode) throws IOException;
}
