package example;

import javax.microedition.midlet.MIDlet;

/** The example suite's MIDlet: greets with a property of its suite and ends the run. */
public class HelloMIDlet extends MIDlet
{
    protected void startApp()
    {
        System.out.println( "Hello from " + getAppProperty( "MIDlet-Name" ) + ", " + getAppProperty( "Greeting" ) );
        notifyDestroyed();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean aUnconditional )
    {
    }
}
