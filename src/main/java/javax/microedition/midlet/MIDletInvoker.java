/*
 * Lets the runtime call the protected life-cycle methods of MIDlets; initialize registers it.
 */
package javax.microedition.midlet;

final class MIDletInvoker extends com.galrara.midp.runtime.MIDletInvoker
{
    static void initialize()
    {
        setInvoker(new MIDletInvoker());
    }

    protected void startApp(MIDlet aMIDlet) throws MIDletStateChangeException
    {
        aMIDlet.startApp();
    }

    protected void pauseApp(MIDlet aMIDlet)
    {
        aMIDlet.pauseApp();
    }

    protected void destroyApp(MIDlet aMIDlet, boolean aUnconditional) throws MIDletStateChangeException
    {
        aMIDlet.destroyApp(aUnconditional);
    }
}
