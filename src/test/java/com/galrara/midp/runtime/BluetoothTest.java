/*
 * Starts the Bluetooth MIDlet in its own VM, with the radio data file passed as a VM property, and
 * checks that it exits with status 0 and prints one unbroken run of lines.
 */
package com.galrara.midp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The example suite's Bluetooth MIDlet against the radio's data file: inquiry, searches, selection, names, cancels. */
public class BluetoothTest
{
    @Test
    public void devicesAndServicesInTheDataFileAreFoundSearchedAndSelected() throws Exception
    {
        String[] r = MIDletSuiteAMSTest.start( "-Dcom.galrara.midp.bluetooth=src/example/bluetooth.txt", "-jar",
                "target/example/example.jar", "-jad", "target/example/example.jad", "-midlet", "Bluetooth" );
        // The output is the failure message, so a failed run shows what the MIDlet printed.
        assertEquals( r[1], "0", r[0] );
        String devices = "device 0000000000A1 major class 0x200\ndevice 0000000000B2 major class 0x600\n"
                + "device 0000000000C3 major class 0x400\n";
        // One contains call fixes the order. The three-device list appears once before the first
        // inquiry ends and twice more before the inquiry the listener started, and the run ends
        // with the NullPointerException the MIDlet reports.
        assertTrue( r[1], r[1].contains( devices + "inquiry ended 0\n3 cached, preknown null\n"
                + "record btspp://0000000000A1:5;authenticate=false;encrypt=false;master=false, name retrieved false\n"
                + "search of 0000000000A1 ended 1\nsearch of 0000000000B2 ended 4\nsearch of 0000000000C3 ended 6\n"
                + "populated true: Serial port\nname Alice's phone\n"
                + "selected btspp://0000000000A1:5;authenticate=true;encrypt=false;master=true\nselected null\n"
                + devices + devices + "inquiry started by the listener ended 0\n"
                + "search started by the listener ended 4\n"
                + "cancel inquiry true\ninquiry ended 5\ncancel search true\nsearch ended 2\n"
                + "error java.lang.NullPointerException" ) );
    }
}
