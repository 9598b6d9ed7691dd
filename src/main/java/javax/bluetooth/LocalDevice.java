/* The phone's own Bluetooth device: its native peer, its discovery agent and its properties. */
package javax.bluetooth;

import java.util.Hashtable;

public class LocalDevice
{
    private static final Hashtable sProperties = new Hashtable();

    static
    {
        // This is the only property in the table, so getProperty returns null for any other name.
        sProperties.put("bluetooth.sd.attr.retrievable.max", "10");
    }

    private static LocalDevice sLocalDevice;

    private final DiscoveryAgent iDiscoveryAgent;

    private LocalDevice(int aHandle)
    {
        iDiscoveryAgent = new DiscoveryAgent(aHandle);
    }

    public static synchronized LocalDevice getLocalDevice() throws BluetoothStateException
    {
        // The native peer is made on the first call only; the method is synchronized, so threads
        // calling at once share one _initialize.
        if (sLocalDevice == null)
        {
            int handle = _initialize();
            // A handle of zero or less is a failure; sLocalDevice stays null, so the next call
            // tries _initialize again.
            if (handle <= 0)
            {
                throw new BluetoothStateException("Bluetooth not available: " + handle);
            }
            sLocalDevice = new LocalDevice(handle);
        }
        return sLocalDevice;
    }

    public DiscoveryAgent getDiscoveryAgent()
    {
        return iDiscoveryAgent;
    }

    public static String getProperty(String aProperty)
    {
        return (String) sProperties.get(aProperty);
    }

    private static native int _initialize();
}
