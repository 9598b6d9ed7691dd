/*
 * A service attribute value, read from the SDP data element encoding the native search hands over:
 * a descriptor byte (type in the high five bits, size index in the low three), then the value.
 */
package javax.bluetooth;

import java.util.Enumeration;
import java.util.Vector;

public class DataElement
{
    public static final int U_INT_1 = 0x08;

    public static final int U_INT_4 = 0x0A;

    public static final int UUID = 0x18;

    public static final int STRING = 0x20;

    public static final int DATSEQ = 0x30;

    private final int iType;

    private final Object iValue;

    /** Reads one element at aPos[0] and moves aPos[0] past it. */
    DataElement(byte[] aData, int[] aPos)
    {
        int descriptor = aData[aPos[0]++] & 0xFF;
        int sizeIndex = descriptor & 7;
        int size = sizeIndex < 5 ? 1 << sizeIndex : (int) read(aData, aPos, 1 << (sizeIndex - 5));
        switch (descriptor >> 3)
        {
            case 1:
                iType = U_INT_1 + sizeIndex;
                iValue = new Long(read(aData, aPos, size));
                break;
            case 3:
                iType = UUID;
                iValue = size == 16 ? new UUID(read(aData, aPos, 8), read(aData, aPos, 8))
                        : new UUID(read(aData, aPos, size));
                break;
            case 4:
                iType = STRING;
                iValue = new String(aData, aPos[0], size);
                aPos[0] += size;
                break;
            case 6:
                iType = DATSEQ;
                Vector elements = new Vector();
                for (int end = aPos[0] + size; aPos[0] < end;)
                {
                    elements.addElement(new DataElement(aData, aPos));
                }
                iValue = elements;
                break;
            default:
                throw new IllegalArgumentException("Data element type " + (descriptor >> 3));
        }
    }

    private static long read(byte[] aData, int[] aPos, int aSize)
    {
        long value = 0;
        for (int i = 0; i < aSize; i++)
        {
            value = (value << 8) | (aData[aPos[0]++] & 0xFF);
        }
        return value;
    }

    public int getDataType()
    {
        return iType;
    }

    public long getLong()
    {
        if (!(iValue instanceof Long))
        {
            throw new ClassCastException();
        }
        return ((Long) iValue).longValue();
    }

    /** A String, a UUID, or an Enumeration of the elements of a sequence. */
    public Object getValue()
    {
        return iType == DATSEQ ? ((Vector) iValue).elements() : iValue;
    }

    /** Whether aUuid is this element or lies anywhere inside this sequence. */
    boolean findUUID(UUID aUuid)
    {
        if (iType == DATSEQ)
        {
            for (Enumeration e = ((Vector) iValue).elements(); e.hasMoreElements();)
            {
                if (((DataElement) e.nextElement()).findUUID(aUuid))
                {
                    return true;
                }
            }
        }
        return aUuid.equals(iValue);
    }
}
