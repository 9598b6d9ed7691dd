/*
 * A protocol of the Generic Connection Framework, found by GCFConnectionProtocolFinder for its
 * scheme and kept by GCFConnector.
 */
package com.galrara.gcf;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface ConnectionFactory
{
    Connection openConnection(String aName, int aMode, boolean aTimeouts) throws IOException;

    boolean isStreamConnection(URI aUri);
}
