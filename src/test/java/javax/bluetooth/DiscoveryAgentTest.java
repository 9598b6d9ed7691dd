/*
 * Checks that DiscoveryAgent refuses bad arguments with IllegalArgumentException and answers false
 * or null where nothing is running or known. The listener does nothing, as no call here should
 * reach it.
 */
package javax.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** DiscoveryAgent's refusals of access codes, UUID and attribute sets, security levels and options. */
public class DiscoveryAgentTest
{
    private static final DiscoveryListener LISTENER = new DiscoveryListener()
    {
        public void deviceDiscovered( RemoteDevice aDevice, DeviceClass aClass )
        {
        }

        public void inquiryCompleted( int aDiscType )
        {
        }

        public void servicesDiscovered( int aTransId, ServiceRecord[] aRecords )
        {
        }

        public void serviceSearchCompleted( int aTransId, int aRespCode )
        {
        }
    };

    private static final UUID SERIAL_PORT = new UUID( 0x1101 );

    private static void refused( Runnable aCall )
    {
        try
        {
            aCall.run();
            fail( "accepted" );
        }
        catch ( IllegalArgumentException expected )
        {
        }
    }

    /**
     * Turns searchServices' checked BluetoothStateException into an AssertionError, which refused
     * does not catch, so a state failure fails the method instead of passing as a refusal.
     */
    private static void search( DiscoveryAgent aAgent, int[] aAttrs, UUID[] aUuids )
    {
        try
        {
            aAgent.searchServices( aAttrs, aUuids, new RemoteDevice( "0000000000A1", null ), LISTENER );
        }
        catch ( BluetoothStateException e )
        {
            throw new AssertionError( e );
        }
    }

    @Test
    public void badArgumentsAreRefusedBeforeAnyJobStarts() throws Exception
    {
        System.setProperty( "com.galrara.midp.bluetooth", "src/example/bluetooth.txt" );
        final DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        // LIAC is the low end of the access code range, so LIAC - 1 is refused, while LIAC + 1
        // lies inside it and gives false.
        refused( () -> { try { agent.startInquiry( DiscoveryAgent.LIAC - 1, LISTENER ); } catch ( BluetoothStateException e ) { throw new AssertionError( e ); } } );
        assertFalse( agent.startInquiry( DiscoveryAgent.LIAC + 1, LISTENER ) );
        // Refused below: an empty UUID set, two equal UUIDs built apart, a duplicated attribute id
        // and an id above 0xFFFF.
        refused( () -> search( agent, null, new UUID[ 0 ] ) );
        refused( () -> search( agent, null, new UUID[] { SERIAL_PORT, new UUID( 0x1101 ) } ) );
        refused( () -> search( agent, new int[] { 5, 9, 5 }, new UUID[] { SERIAL_PORT } ) );
        refused( () -> search( agent, new int[] { 0x10000 }, new UUID[] { SERIAL_PORT } ) );
        refused( () -> search( agent, new int[ 11 ], new UUID[] { SERIAL_PORT } ) );
        // Security level 3 is none of ServiceRecord's levels 0 to 2.
        refused( () -> { try { agent.selectService( SERIAL_PORT, 3, false ); } catch ( BluetoothStateException e ) { throw new AssertionError( e ); } } );
        // Only CACHED (0) and PREKNOWN (1) are options; PREKNOWN with nothing known gives null.
        refused( () -> agent.retrieveDevices( 2 ) );
        assertNull( agent.retrieveDevices( DiscoveryAgent.PREKNOWN ) );
        assertFalse( agent.cancelInquiry( LISTENER ) );
        assertFalse( agent.cancelServiceSearch( 0 ) );
    }
}
