/*
 * Launches MIDletSuiteAMS in a child VM and returns its exit status and merged output; the other
 * runtime tests use this. It also serves the example www folder over HTTP with a JAD pointing at
 * it. Its own tests cover a start by MIDlet name, a start by id, test mode and a run with no JAR.
 */
package com.galrara.midp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Starts MIDletSuiteAMS as the README does, on the example suite that the build makes. */
public class MIDletSuiteAMSTest
{
    /**
     * Relative to the working directory, where the build places the example suite.
     */
    static final String EXAMPLE = "target/example/";

    /** Runs MIDletSuiteAMS with the arguments in a new VM; gives the exit status and the output. */
    static String[] start( String... aArgs ) throws Exception
    {
        // The child uses this VM's java, loads the native agent library and sees the test class
        // path plus the example JAR.
        List<String> cmd = new ArrayList<>( Arrays.asList(
            System.getProperty( "java.home" ) + "/bin/java",
            "-agentpath:" + new File( "target/libmidpnative.so" ).getAbsolutePath(),
            "-cp", System.getProperty( "java.class.path" ) + File.pathSeparator + EXAMPLE + "example.jar" ) );
        // Leading -D arguments are the VM's, the rest MIDletSuiteAMS's.
        int i = 0;
        while ( i < aArgs.length && aArgs[ i ].startsWith( "-D" ) )
            cmd.add( aArgs[ i++ ] );
        cmd.add( MIDletSuiteAMS.class.getName() );
        // Everything from the first non -D argument on goes to MIDletSuiteAMS, even a later -D, as
        // the test mode test relies on.
        cmd.addAll( Arrays.asList( aArgs ).subList( i, aArgs.length ) );
        // Standard error joins standard output, so error lines land in the returned output too.
        Process p = new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
        // Reads to the end of the stream before waitFor, so a child that fills the pipe cannot
        // block forever.
        String out = new String( p.getInputStream().readAllBytes() );
        return new String[] { String.valueOf( p.waitFor() ), out };
    }

    /** Serves the example build's www folder on a free port; gives a copy of the example JAD whose Http-Url names it. */
    static String serveWww() throws Exception
    {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
        server.createContext( "/", x -> {
            File f = new File( EXAMPLE + "www" + x.getRequestURI().getPath() );
            byte[] body = f.isFile() ? Files.readAllBytes( f.toPath() ) : new byte[ 0 ];
            // The type goes only by suffix: .txt is text/plain and any other name is audio/x-wav.
            x.getResponseHeaders().set( "Content-Type", f.getName().endsWith( ".txt" ) ? "text/plain" : "audio/x-wav" );
            // A missing file gets status 404 and an empty body; -1 tells sendResponseHeaders that
            // no body follows.
            x.sendResponseHeaders( f.isFile() ? 200 : 404, f.isFile() ? body.length : -1 );
            x.getResponseBody().write( body );
            x.close();
        } );
        server.start();
        File jad = File.createTempFile( "example", ".jad" );
        // Every localhost:8000 in the JAD becomes the bound port.
        Files.writeString( jad.toPath(), Files.readString( Path.of( EXAMPLE + "example.jad" ) )
                .replace( "localhost:8000", "localhost:" + server.getAddress().getPort() ) );
        return jad.getPath();
    }

    @Test
    public void runsTheSuiteMIDletWithItsJADAndEnds() throws Exception
    {
        String[] r = start( "-jar", EXAMPLE + "example.jar", "-jad", EXAMPLE + "example.jad", "-midlet", "Hello" );
        assertEquals( r[1], "0", r[0] );
        assertTrue( r[1], r[1].contains( "Hello from Example, a property from the JAD" ) );
    }

    @Test
    public void startsByMIDletIdFromTheManifestAlone() throws Exception
    {
        String[] r = start( "-jar", EXAMPLE + "example.jar", "-id", "1" );
        assertEquals( r[1], "0", r[0] );
        assertTrue( r[1], r[1].contains( "Hello from Example, null" ) );
    }

    @Test
    public void testModeRunsEachListedSuiteThenEnds() throws Exception
    {
        String jar = EXAMPLE + "example.jar";
        // This -D comes after -test, so MIDletSuiteAMS receives it; it names two suites separated
        // by ';'.
        String[] r = start( "-jar", jar, "-test", "-Dcom.galrara.midp.runtime.tests=" + jar + ";" + jar );
        assertEquals( r[1], "0", r[0] );
        // Splitting on the greeting gives one more part than there are greetings: two runs make
        // three parts.
        assertEquals( r[1], 2, r[1].split( "Hello from Example, a property from the JAD" ).length - 1 );
    }

    @Test
    public void argumentsWithoutAJarFailTheRun() throws Exception
    {
        // With no -jar the exit status is 1.
        String[] r = start( "-midlet", "Hello" );
        assertEquals( r[1], "1", r[0] );
    }
}
