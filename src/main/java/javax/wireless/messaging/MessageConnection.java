/* A connection that sends messages, and on a server connection receives them. */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    /**
     * Type names for newMessage, giving a TextMessage or a BinaryMessage.
     */
    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";

    Message newMessage(String aType);

    Message newMessage(String aType, String aAddress);

    void send(Message aMessage) throws IOException, InterruptedIOException;

    /**
     * Blocks until a message arrives; closing the connection ends the wait, as the Messages test
     * expects.
     */
    Message receive() throws IOException, InterruptedIOException;

    void setMessageListener(MessageListener aListener) throws IOException;

    /**
     * How many network segments sending aMessage takes.
     */
    int numberOfSegments(Message aMessage);
}
