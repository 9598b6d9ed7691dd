/* Hears that a message has arrived on a server connection. */
package javax.wireless.messaging;

public interface MessageListener
{
    void notifyIncomingMessage(MessageConnection aConnection);
}
