/*
 * Sends SMS messages from a client connection to a server connection in the same MIDlet and reads
 * them back. The server connection listens on port 5000, and the client targets that same port.
 * One text message and one binary message are sent, then two blocking receives read them and print
 * payload, sender, timestamp presence and segment count. The registered listener only logs each
 * arrival; the receive loop does the reading. A helper thread then closes the server while the
 * main thread is blocked in a third receive, so that receive ends with an IOException.
 */
package example;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/** The example suite's messaging MIDlet: sends a text and a binary message to its own port. */
public class MessagesMIDlet extends MIDlet implements MessageListener
{
    protected void startApp()
    {
        try
        {
            final MessageConnection server = (MessageConnection) Connector.open( "sms://:5000" );
            // Registering this object makes the implementation call notifyIncomingMessage on each
            // arrival, alongside the blocking receives below.
            server.setMessageListener( this );
            MessageConnection client = (MessageConnection) Connector.open( "sms://+5550001:5000" );
            TextMessage text = (TextMessage) client.newMessage( MessageConnection.TEXT_MESSAGE );
            // The text payload is the Greeting application property.
            text.setPayloadText( getAppProperty( "Greeting" ) );
            client.send( text );
            BinaryMessage binary = (BinaryMessage) client.newMessage( MessageConnection.BINARY_MESSAGE );
            binary.setPayloadData( new byte[] { 1, 2, 3 } );
            client.send( binary );
            for ( int i = 0; i < 2; i++ )
            {
                Message m = server.receive();
                // Anything that is not a TextMessage is taken to be the BinaryMessage sent above,
                // so its length is printed instead of its content, for example "3 bytes".
                String payload = m instanceof TextMessage ? ( (TextMessage) m ).getPayloadText()
                        : ( (BinaryMessage) m ).getPayloadData().length + " bytes";
                System.out.println( "received " + payload + " from " + m.getAddress() + ", stamped "
                        + ( m.getTimestamp() != null ) + ", segments " + server.numberOfSegments( m ) );
            }
            client.close();
            // The thread waits 300 ms so that the main thread is already blocked in the receive
            // below when the server connection is closed.
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep( 300 );
                        server.close();
                    }
                    catch ( Exception e )
                    {
                    }
                }
            }.start();
            try
            {
                server.receive();
            }
            catch ( java.io.IOException e )
            {
                System.out.println( "receive ended by close: " + e.getMessage() );
            }
            // Sends an empty text message on the closed server connection; any exception it raises
            // is printed by the outer catch.
            server.send( server.newMessage( MessageConnection.TEXT_MESSAGE ) );
        }
        catch ( Exception e )
        {
            System.out.println( "error " + e );
        }
        notifyDestroyed();
    }

    public void notifyIncomingMessage( MessageConnection aConnection )
    {
        System.out.println( "incoming message" );
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean aUnconditional )
    {
    }
}
