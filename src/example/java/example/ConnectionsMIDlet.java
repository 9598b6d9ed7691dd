/*
 * Exercises the file, socket and HTTP connection APIs in one scripted run and prints each result.
 * Under the first listed root it creates a notes directory and file, writes the suite's Greeting
 * property, reads it back, and checks when a FileConnection closed with open streams really
 * closes. It then renames, truncates, lists and deletes. Next, a background thread echoes one UTF
 * string over a local server socket, three HTTP GETs are made under the Http-Url property, and the
 * run sleeps RootWait ms so rootChanged can report root changes.
 */
package example;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.io.file.ConnectionClosedException;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.midlet.MIDlet;

/** The example suite's connection MIDlet: files under the first root, then a socket echo and HTTP GETs. */
public class ConnectionsMIDlet extends MIDlet implements FileSystemListener
{
    protected void startApp()
    {
        try
        {
            // Registered first, so rootChanged reports roots added or removed at any point in the
            // run, including the sleep near the end.
            FileSystemRegistry.addFileSystemListener( this );
            String root = (String) FileSystemRegistry.listRoots().nextElement();
            System.out.println( "root " + root );
            FileConnection dir = (FileConnection) Connector.open( "file:///" + root + "notes/" );
            // Creates the directory only when it is absent, so repeated runs reuse it.
            if ( !dir.exists() ) dir.mkdir();
            FileConnection file = (FileConnection) Connector.open( "file:///" + root + "notes/a.txt" );
            if ( !file.exists() ) file.create();
            OutputStream out = file.openOutputStream();
            out.write( getAppProperty( "Greeting" ).getBytes() );
            out.close();
            System.out.println( "size " + file.fileSize() + ", directory " + dir.isDirectory() );
            InputStream in = Connector.openInputStream( "file:///" + root + "notes/a.txt" );
            byte[] bytes = new byte[ 100 ];
            // The String uses the count that read returns, so only the bytes actually read are
            // printed.
            System.out.println( "read " + new String( bytes, 0, in.read( bytes ) ) );
            in.close();
            FileConnection held = (FileConnection) Connector.open( "file:///" + root + "notes/a.txt" );
            InputStream heldIn = held.openInputStream();
            // Opened at offset fileSize, so any write would append to the existing content.
            OutputStream heldOut = held.openOutputStream( held.fileSize() );
            // The connection is closed while both of its streams are still open; the three isOpen
            // prints that follow show when it actually closes.
            held.close();
            System.out.print( "closed with streams open: open " + held.isOpen() );
            heldIn.close();
            System.out.print( ", after the input " + held.isOpen() );
            heldOut.close();
            System.out.print( ", after the output " + held.isOpen() );
            try
            {
                // On a closed connection this throws ConnectionClosedException; if nothing is
                // thrown, nothing is printed and the line gets no newline.
                held.exists();
            }
            catch ( ConnectionClosedException e )
            {
                System.out.println( ", exists: " + e );
            }
            // The connection stays open and now names b.txt, so truncate and fileSize act on the
            // renamed file; truncating to 5 bytes cuts any longer greeting.
            file.rename( "b.txt" );
            file.truncate( 5 );
            // The filtered list passes false, so hidden files are left out.
            System.out.println( "list " + list( dir.list() ) + ", *.txt " + list( dir.list( "*.txt", false ) ) + ", size " + file.fileSize() );
            // The file is deleted before its directory, which must be empty to be deleted.
            file.delete();
            dir.delete();
            file.close();
            dir.close();

            // A socket URL with no host opens a server notifier on the Port property.
            final StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open( "socket://:" + getAppProperty( "Port" ) );
            // acceptAndOpen blocks until the client below connects, so the server runs on its own
            // thread and serves exactly one connection.
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        StreamConnection c = server.acceptAndOpen();
                        DataInputStream in = c.openDataInputStream();
                        DataOutputStream out = c.openDataOutputStream();
                        out.writeUTF( "echo " + in.readUTF() );
                        out.close();
                        in.close();
                        c.close();
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }.start();
            StreamConnection client = (StreamConnection) Connector.open( "socket://localhost:" + getAppProperty( "Port" ) );
            DataOutputStream out2 = client.openDataOutputStream();
            out2.writeUTF( "hello" );
            // Flushes so the string reaches the server before the client blocks on readUTF for the
            // echo.
            out2.flush();
            DataInputStream in2 = client.openDataInputStream();
            System.out.println( "socket " + in2.readUTF() );
            client.close();
            server.close();
            String[] paths = { "hello.txt", "beep.wav", "nosuch.txt" };
            for ( int i = 0; i < paths.length; i++ )
            {
                HttpConnection http = (HttpConnection) Connector.open( getAppProperty( "Http-Url" ) + paths[ i ], Connector.READ );
                System.out.print( "http " + paths[ i ] + " " + http.getResponseCode() + " " + http.getType() + " " + http.getLength() );
                // The body is read only for a 200 response.
                if ( http.getResponseCode() == HttpConnection.HTTP_OK )
                {
                    // The buffer is sized from the response length and filled by readFully; for
                    // bodies over 100 bytes only the size and one further read() are printed, and
                    // that read is -1 at end of stream.
                    byte[] body = new byte[ (int) http.getLength() ];
                    DataInputStream in3 = http.openDataInputStream();
                    in3.readFully( body );
                    System.out.print( ", read " + ( body.length > 100 ? body.length + " bytes, end " + in3.read() : new String( body ).trim() ) );
                    in3.close();
                }
                System.out.println();
                http.close();
            }
            // Waits for root changes made on the machine meanwhile.
            Thread.sleep( Integer.parseInt( getAppProperty( "RootWait" ) ) );
            // Opens a URL with an unknown scheme; the exception it raises is printed by the catch
            // below.
            Connector.open( "nosuch://x" );
        }
        catch ( Exception e )
        {
            System.out.println( "error " + e );
        }
        notifyDestroyed();
    }

    /**
     * Joins the names with single spaces; trim drops the trailing space, and an empty enumeration
     * gives an empty string.
     */
    private static String list( Enumeration aNames )
    {
        StringBuffer b = new StringBuffer();
        while ( aNames.hasMoreElements() )
            b.append( aNames.nextElement() ).append( ' ' );
        return b.toString().trim();
    }

    public void rootChanged( int aState, String aRootName )
    {
        System.out.println( "root changed " + aState + " " + aRootName );
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean aUnconditional )
    {
    }
}
