/*
 * Runs the Connections MIDlet against a temporary file root with a C drive and a local HTTP
 * server. It checks the printed lines, a drive added while the MIDlet runs, and that the MIDlet
 * leaves C empty.
 */
package com.galrara.midp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The example suite's Connections MIDlet: files under a root, root changes, a socket echo, HTTP GETs. */
public class ConnectionsTest
{
    @Test
    public void filesSocketsAndUnknownSchemesWorkFromAMIDlet() throws Exception
    {
        File root = Files.createTempDirectory( "fileroot" ).toFile();
        new File( root, "C" ).mkdir();
        // Creates E 1.5 s later, while the MIDlet runs, so the MIDlet sees a root being added.
        new Thread( () -> { try { Thread.sleep( 1500 ); } catch ( InterruptedException e ) { } new File( root, "E" ).mkdir(); } ).start();
        String[] r = MIDletSuiteAMSTest.start( "-Dcom.galrara.midp.fileroot=" + root, "-jar", "target/example/example.jar",
                "-jad", MIDletSuiteAMSTest.serveWww(), "-midlet", "Connections" );
        assertEquals( r[1], "0", r[0] );
        assertTrue( r[1], r[1].contains( "root C:/\nsize 23, directory true\nread a property from the JAD\n"
                + "closed with streams open: open true, after the input true, after the output false, exists: "
                + "javax.microedition.io.file.ConnectionClosedException"
                + ": Is closed - 2\nlist b.txt, *.txt b.txt, size 5\nsocket echo hello\n"
                + "http hello.txt 200 text/plain 16, read Hello over HTTP\nhttp beep.wav 200 audio/x-wav 1644, read 1644 bytes, end -1\n"
                + "http nosuch.txt 404" ) );
        // Checked apart from the main block, since when the root change is printed depends on the
        // thread's timing.
        assertTrue( r[1], r[1].contains( "root changed 0 E:/" ) );
        assertTrue( r[1], r[1].contains( "error javax.microedition.io.ConnectionNotFoundException: unsupported protocol" ) );
        // Everything the MIDlet made under C is gone after the run.
        assertEquals( 0, new File( root, "C" ).list().length );
    }
}
