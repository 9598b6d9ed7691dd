/*
 * Runs an OBEX PUT between a client and a server inside one MIDlet, first over TCP with the
 * Greeting property as body, then over IrDA with that greeting repeated 40 times. Each exchange
 * opens a SessionNotifier and starts a thread that blocks in acceptAndOpen with a Receiver. It
 * then connects the client, sends name, type and length headers with the body, prints the connect
 * and put response codes, and closes client and server. Receiver reads the whole body and logs its
 * headers and first 30 characters. Finally, opening a port with no server shows the resulting
 * IOException.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

/** The example suite's OBEX MIDlet: a client puts a text to a server, over TCP and over IrDA. */
public class ObexMIDlet extends MIDlet
{
    protected void startApp()
    {
        String text = getAppProperty( "Greeting" );
        exchange( "tcpobex://:5072", "tcpobex://localhost:5072", text );
        StringBuffer longText = new StringBuffer();
        // Each pass adds the greeting and a space, so a 5-character greeting gives a 240-character
        // body.
        for ( int i = 0; i < 40; i++ )
        {
            longText.append( text ).append( ' ' );
        }
        exchange( "irdaobex://localhost.0210", "irdaobex://discover.0210", longText.toString() );
        try
        {
            // Nothing listens on port 5073 in this MIDlet, so the open is expected to fail and its
            // exception is printed.
            Connector.open( "tcpobex://localhost:5073" );
        }
        catch ( IOException e )
        {
            System.out.println( "no server on the port: " + e );
        }
        notifyDestroyed();
    }

    private static void exchange( String aServerUrl, String aClientUrl, String aText )
    {
        try
        {
            final SessionNotifier server = (SessionNotifier) Connector.open( aServerUrl );
            // acceptAndOpen blocks until a client connects, so it runs on its own thread, started
            // before the client opens so that the server is already waiting.
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        server.acceptAndOpen( new Receiver() );
                    }
                    catch ( IOException e )
                    {
                        System.out.println( "server error " + e );
                    }
                }
            }.start();
            ClientSession client = (ClientSession) Connector.open( aClientUrl );
            // connect(null) sends no headers; the response code is kept only for the printout
            // below.
            int connected = client.connect( null ).getResponseCode();
            HeaderSet headers = client.createHeaderSet();
            headers.setHeader( HeaderSet.NAME, "note.txt" );
            headers.setHeader( HeaderSet.TYPE, "text/plain" );
            byte[] body = aText.getBytes();
            // LENGTH carries the byte count of the encoded body as a Long, which can differ from
            // the character count of aText.
            headers.setHeader( HeaderSet.LENGTH, new Long( body.length ) );
            Operation put = client.put( headers );
            OutputStream out = put.openOutputStream();
            out.write( body );
            // Closing the output stream ends the body, so getResponseCode then reports the
            // server's final reply, printed in hex (OBEX_HTTP_OK shows as a0).
            out.close();
            System.out.println( "client: connect " + Integer.toHexString( connected ) + ", put "
                    + Integer.toHexString( put.getResponseCode() ) );
            put.close();
            client.disconnect( null );
            client.close();
            server.close();
        }
        catch ( IOException e )
        {
            System.out.println( "error " + e );
        }
    }

    /**
     * Server-side handler; only PUT and DISCONNECT are overridden, so other requests get the
     * ServerRequestHandler defaults.
     */
    private static class Receiver extends ServerRequestHandler
    {
        public int onPut( Operation aOperation )
        {
            try
            {
                HeaderSet headers = aOperation.getReceivedHeaders();
                InputStream in = aOperation.openInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Reads one byte at a time until read returns -1 at the end of the body.
                for ( int b = in.read(); b >= 0; b = in.read() )
                {
                    body.write( b );
                }
                String text = new String( body.toByteArray() );
                // Math.min keeps the substring in range when the body is shorter than 30
                // characters.
                System.out.println( "server: " + headers.getHeader( HeaderSet.NAME ) + " ("
                        + headers.getHeader( HeaderSet.TYPE ) + ", length " + headers.getHeader( HeaderSet.LENGTH )
                        + "), " + text.length() + " bytes: " + text.substring( 0, Math.min( text.length(), 30 ) ) );
                return ResponseCodes.OBEX_HTTP_OK;
            }
            catch ( IOException e )
            {
                // A read failure is answered with NOT_IMPLEMENTED, which the client then prints as
                // its put response code.
                return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
            }
        }

        public void onDisconnect( HeaderSet aRequest, HeaderSet aReply )
        {
            System.out.println( "server: disconnect" );
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean aUnconditional )
    {
    }
}
