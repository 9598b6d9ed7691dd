/*
 * Runs a fixed sequence of Bluetooth discovery calls on the local device's agent and prints each
 * outcome. After starting each inquiry or service search, startApp blocks in waitForEnd until a
 * completion callback passes its code through end. The fields iChained, iChainedDevice and
 * iCancelling change how the callbacks react, so startApp sets each one just before the operation
 * it should affect. The record kept by servicesDiscovered is used later to populate and read
 * attribute 0x0100.
 */
package example;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.midlet.MIDlet;

/** The example suite's Bluetooth MIDlet: inquiry, service searches, selection and names. */
public class BluetoothMIDlet extends MIDlet implements DiscoveryListener
{
    private static final UUID SERIAL_PORT = new UUID( 0x1101 );

    /** Set, the listener cancels each inquiry and search at its first result. */
    private DiscoveryAgent iCancelling;

    /** Set, the listener starts one more inquiry, or search of iChainedDevice, when one ends. */
    private DiscoveryAgent iChained;

    /**
     * Device that restart searches; while it is null, restart starts a new inquiry instead.
     */
    private RemoteDevice iChainedDevice;

    /**
     * End code passed from a callback to waitForEnd; any negative value means nothing has ended
     * since the last wait.
     */
    private int iEnded = -1;

    /**
     * Record from the latest servicesDiscovered call that was not cancelled; it is replaced on
     * every such call.
     */
    private ServiceRecord iRecord;

    protected void startApp()
    {
        try
        {
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            agent.startInquiry( DiscoveryAgent.GIAC, this );
            // iChained is still null, so inquiryCompleted calls end directly and this returns that
            // inquiry's code.
            System.out.println( "inquiry ended " + waitForEnd() );
            RemoteDevice[] devices = agent.retrieveDevices( DiscoveryAgent.CACHED );
            // The PREKNOWN result is concatenated as an array, so its reference prints rather than
            // its size; a null result prints as null.
            System.out.println( devices.length + " cached, preknown " + agent.retrieveDevices( DiscoveryAgent.PREKNOWN ) );
            for ( int i = 0; i < devices.length; i++ )
            {
                // Searches run one at a time, because each waits for its end before the next
                // starts; the null attribute set asks only for the default attributes.
                agent.searchServices( null, new UUID[] { SERIAL_PORT }, devices[i], this );
                System.out.println( "search of " + devices[i].getBluetoothAddress() + " ended " + waitForEnd() );
            }
            // Fetches attribute 0x0100 from the remote device into the record kept at 143, then
            // reads it back.
            System.out.println( "populated " + iRecord.populateRecord( new int[] { 0x0100 } ) + ": "
                    + iRecord.getAttributeValue( 0x0100 ).getValue() );
            System.out.println( "name " + devices[0].getFriendlyName( true ) );
            System.out.println( "selected " + agent.selectService( SERIAL_PORT, ServiceRecord.AUTHENTICATE_NOENCRYPT, true ) );
            System.out.println( "selected " + agent.selectService( new UUID( 0x1234 ), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false ) );
            // iChained makes inquiryCompleted call restart instead of end, so the end of this
            // inquiry starts a second one; restart clears the field, so only the second end
            // reaches waitForEnd.
            iChained = agent;
            agent.startInquiry( DiscoveryAgent.GIAC, this );
            System.out.println( "inquiry started by the listener ended " + waitForEnd() );
            iChained = agent;
            // Same chaining, but because iChainedDevice is set, restart runs a second search of
            // devices[1] instead of an inquiry.
            iChainedDevice = devices[1];
            agent.searchServices( null, new UUID[] { SERIAL_PORT }, devices[1], this );
            System.out.println( "search started by the listener ended " + waitForEnd() );
            // From here on, the callbacks cancel each inquiry and search at its first result; the
            // cancelled operation still ends through end, so waitForEnd returns its code.
            iCancelling = agent;
            agent.startInquiry( DiscoveryAgent.GIAC, this );
            System.out.println( "inquiry ended " + waitForEnd() );
            agent.searchServices( null, new UUID[] { SERIAL_PORT }, devices[0], this );
            System.out.println( "search ended " + waitForEnd() );
            agent.startInquiry( DiscoveryAgent.GIAC, null );
        }
        catch ( Exception e )
        {
            // Any exception skips the remaining steps but still reaches notifyDestroyed.
            System.out.println( "error " + e );
        }
        notifyDestroyed();
    }

    /**
     * Waits on this object's monitor until end stores a code, then resets it to -1 so the next
     * call blocks for the next operation. The loop returns at once if end ran before the wait
     * began, and it also covers wakeups that store no code.
     */
    private synchronized int waitForEnd() throws InterruptedException
    {
        while ( iEnded < 0 )
        {
            wait();
        }
        int ended = iEnded;
        iEnded = -1;
        return ended;
    }

    /**
     * Runs on callback threads; being synchronized with waitForEnd makes the stored code visible
     * to the waiting thread before notify wakes it.
     */
    private synchronized void end( int aCode )
    {
        iEnded = aCode;
        notify();
    }

    public void deviceDiscovered( RemoteDevice aDevice, DeviceClass aClass )
    {
        if ( iCancelling != null )
        {
            // Cancels through iCancelling, not through the agent of the running inquiry; each
            // later device found by the same inquiry tries the cancel again.
            System.out.println( "cancel inquiry " + iCancelling.cancelInquiry( this ) );
        }
        else
        {
            System.out.println( "device " + aDevice.getBluetoothAddress() + " major class 0x"
                    + Integer.toHexString( aClass.getMajorDeviceClass() ) );
        }
    }

    public void inquiryCompleted( int aDiscType )
    {
        if ( iChained != null )
        {
            restart();
        }
        else
        {
            end( aDiscType );
        }
    }

    /**
     * Clears iChained before starting, so one setting yields exactly one extra operation and the
     * next completion goes to end. A failure to start is only printed.
     */
    private void restart()
    {
        DiscoveryAgent agent = iChained;
        iChained = null;
        try
        {
            if ( iChainedDevice == null )
            {
                agent.startInquiry( DiscoveryAgent.GIAC, this );
            }
            else
            {
                agent.searchServices( null, new UUID[] { SERIAL_PORT }, iChainedDevice, this );
            }
        }
        catch ( BluetoothStateException e )
        {
            System.out.println( "restart " + e );
        }
    }

    public void servicesDiscovered( int aTransId, ServiceRecord[] aRecords )
    {
        if ( iCancelling != null )
        {
            // The transaction ID from this callback identifies the search to cancel.
            System.out.println( "cancel search " + iCancelling.cancelServiceSearch( aTransId ) );
        }
        else
        {
            iRecord = aRecords[0];
            DataElement name = iRecord.getAttributeValue( 0x0100 );
            // Shows whether the default attributes already included 0x0100, before populateRecord
            // asks for it.
            System.out.println( "record " + iRecord.getConnectionURL( ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false )
                    + ", name retrieved " + ( name != null ) );
        }
    }

    public void serviceSearchCompleted( int aTransId, int aRespCode )
    {
        if ( iChained != null )
        {
            restart();
        }
        else
        {
            end( aRespCode );
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean aUnconditional )
    {
    }
}
