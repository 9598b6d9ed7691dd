/* A service record found on a remote device; its attributes stay with the native record handle. */
package javax.bluetooth;

import java.io.IOException;

class RemoteServiceRecord extends ServiceRecordBase
{
    private final int iHandle;

    private final RemoteDevice iHostDevice;

    private final DiscoveryAgent iDiscoveryAgent;

    RemoteServiceRecord(int aHandle, RemoteDevice aHostDevice, DiscoveryAgent aDiscoveryAgent)
    {
        iHandle = aHandle;
        iHostDevice = aHostDevice;
        iDiscoveryAgent = aDiscoveryAgent;
    }

    int getHandle()
    {
        return iHandle;
    }

    public RemoteDevice getHostDevice()
    {
        return iHostDevice;
    }

    /** The value of an attribute that a search or populateRecord retrieved; null otherwise. */
    public DataElement getAttributeValue(int aAttrId)
    {
        checkAttrID(aAttrId);
        byte[] value = _getAttribute(iHandle, aAttrId);
        return value == null ? null : new DataElement(value, new int[1]);
    }

    public boolean populateRecord(int[] aAttrIds) throws IOException
    {
        return iDiscoveryAgent.populateRecord(this, aAttrIds);
    }

    private static native byte[] _getAttribute(int aHandle, int aAttrId);
}
