/*
 * Runs the Obex MIDlet and checks two PUTs, each with its connect and disconnect, then a connect
 * to a port with no server listening.
 */
package com.galrara.midp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The example suite's Obex MIDlet: a PUT from client to server over tcpobex and irdaobex. */
public class ObexTest
{
    @Test
    public void aPutCarriesItsHeadersAndBodyToTheServer() throws Exception
    {
        String[] r = MIDletSuiteAMSTest.start( "-jar", "target/example/example.jar", "-jad", "target/example/example.jad",
                "-midlet", "Obex" );
        assertEquals( r[1], "0", r[0] );
        // a0 is ResponseCodes.OBEX_HTTP_OK. The second PUT carries 960 bytes against the first's
        // 23, and in both the length header matches the bytes received.
        assertTrue( r[1], r[1].contains( "server: note.txt (text/plain, length 23), 23 bytes: a property from the JAD\n"
                + "client: connect a0, put a0\nserver: disconnect\n"
                + "server: note.txt (text/plain, length 960), 960 bytes: a property from the JAD a prop\n"
                + "client: connect a0, put a0\nserver: disconnect\n"
                + "no server on the port: java.io.IOException: Symbian OS error -34: could not connect" ) );
    }
}
