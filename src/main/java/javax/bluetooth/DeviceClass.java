/* The class of device a device reports in an inquiry. */
package javax.bluetooth;

public class DeviceClass
{
    private final int iRecord;

    DeviceClass(int aRecord)
    {
        iRecord = aRecord;
    }

    public int getMajorDeviceClass()
    {
        return iRecord & 0x1F00;
    }
}
