/*
 * Thrown by a MIDlet that does not want the state change it is asked for.
 */
package javax.microedition.midlet;

public class MIDletStateChangeException extends Exception
{
    public MIDletStateChangeException()
    {
    }

    public MIDletStateChangeException(String aMessage)
    {
        super(aMessage);
    }
}
