/*
 * Runs the Messages MIDlet and checks that a text message and a 3-byte binary message sent to its
 * own port arrive, that the listener fires twice, and that sending with no address fails.
 */
package com.galrara.midp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The example suite's Messages MIDlet: sms sent to its own port, received, and close ending a receive. */
public class MessagesTest
{
    @Test
    public void messagesSentToAPortReachItsServerConnection() throws Exception
    {
        String[] r = MIDletSuiteAMSTest.start( "-jar", "target/example/example.jar", "-jad", "target/example/example.jad",
                "-midlet", "Messages" );
        assertEquals( r[1], "0", r[0] );
        assertTrue( r[1], r[1].contains( "received a property from the JAD from sms://+5550001, stamped true, segments 1\n"
                + "received 3 bytes from sms://+5550001, stamped true, segments 1\nreceive ended by close" ) );
        // The -1 limit keeps trailing empty strings, so an "incoming message" at the very end
        // still counts; the number of parts minus one is the count.
        assertEquals( r[1], 2, r[1].split( "incoming message", -1 ).length - 1 );
        assertTrue( r[1], r[1].contains( "error java.lang.IllegalArgumentException: No address" ) );
    }
}
