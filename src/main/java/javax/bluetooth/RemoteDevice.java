/* A device found by an inquiry: its address, and its friendly name, asked of the device when not known. */
package javax.bluetooth;

import java.io.IOException;

public class RemoteDevice
{
    private final String iAddress;

    private String iName;

    RemoteDevice(String aAddress, String aName)
    {
        iAddress = aAddress;
        iName = aName;
    }

    public final String getBluetoothAddress()
    {
        return iAddress;
    }

    public String getFriendlyName(boolean aAlwaysAsk) throws IOException
    {
        if (aAlwaysAsk || iName == null)
        {
            iName = LocalDevice.getLocalDevice().getDiscoveryAgent().getFriendlyName(iAddress);
        }
        return iName;
    }
}
