/* The local Bluetooth device cannot do what was asked in its present state. */
package javax.bluetooth;

import java.io.IOException;

public class BluetoothStateException extends IOException
{
    public BluetoothStateException(String aMessage)
    {
        super(aMessage);
    }
}
