/*
 * Checks that Connector.open refuses a null name, a name with no colon, a blank scheme, a bad mode
 * and an unknown scheme, each with its exact exception class and message.
 */
package com.galrara.gcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

import org.junit.Test;

public class GCFConnectorTest
{
    /**
     * fail throws AssertionError, which is an Error and not an Exception, so it escapes the catch;
     * a name that opens without throwing therefore fails the test.
     */
    private static void assertRefused( String aName, int aMode, Class aExpected, String aMessage ) throws Exception
    {
        try
        {
            Connector.open( aName, aMode );
            fail( aName );
        }
        catch ( Exception e )
        {
            assertEquals( aName, aExpected, e.getClass() );
            assertEquals( aName, aMessage, e.getMessage() );
        }
    }

    @Test
    public void malformedNamesModesAndSchemesAreRefused() throws Exception
    {
        assertRefused( null, Connector.READ, IllegalArgumentException.class, "Null URI" );
        assertRefused( "nocolon", Connector.READ, IllegalArgumentException.class, "Invalid URI: nocolon" );
        assertRefused( " :x", Connector.READ, IllegalArgumentException.class, "Invalid URI no protocol defined" );
        // 4 lies outside Connector.READ, WRITE and READ_WRITE, which are 1 to 3.
        assertRefused( "file:///C:/a", 4, IllegalArgumentException.class, "Invalid mode: 4" );
        // A well-formed but unknown scheme gives ConnectionNotFoundException, not
        // IllegalArgumentException.
        assertRefused( "nosuch://x", Connector.READ, ConnectionNotFoundException.class, "unsupported protocol" );
    }
}
