/* What service records share: the checks of security levels and attribute IDs, and the URL of an RFCOMM service. */
package javax.bluetooth;

import java.util.Enumeration;

abstract class ServiceRecordBase implements ServiceRecord
{
    private static final int PROTOCOL_DESCRIPTOR_LIST = 0x0004;

    private static final UUID RFCOMM = new UUID(0x0003);

    static void checkSecurity(int aSecurity)
    {
        if (aSecurity < NOAUTHENTICATE_NOENCRYPT || aSecurity > AUTHENTICATE_ENCRYPT)
        {
            throw new IllegalArgumentException("Security");
        }
    }

    static void checkAttrID(int aAttrId)
    {
        if (aAttrId < 0 || aAttrId > 0xFFFF)
        {
            throw new IllegalArgumentException("Attribute ID");
        }
    }

    /** A btspp URL to the RFCOMM channel in the protocol descriptor list; null when it names none. */
    public String getConnectionURL(int aRequiredSecurity, boolean aMustBeMaster)
    {
        checkSecurity(aRequiredSecurity);
        DataElement protocols = getAttributeValue(PROTOCOL_DESCRIPTOR_LIST);
        if (protocols == null || protocols.getDataType() != DataElement.DATSEQ)
        {
            return null;
        }
        for (Enumeration e = (Enumeration) protocols.getValue(); e.hasMoreElements();)
        {
            Enumeration protocol = (Enumeration) ((DataElement) e.nextElement()).getValue();
            if (RFCOMM.equals(((DataElement) protocol.nextElement()).getValue()) && protocol.hasMoreElements())
            {
                return "btspp://" + getHostDevice().getBluetoothAddress() + ":"
                        + ((DataElement) protocol.nextElement()).getLong() + ";authenticate="
                        + (aRequiredSecurity != NOAUTHENTICATE_NOENCRYPT) + ";encrypt="
                        + (aRequiredSecurity == AUTHENTICATE_ENCRYPT) + ";master=" + aMustBeMaster;
            }
        }
        return null;
    }
}
