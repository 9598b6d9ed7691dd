/* A 128-bit service UUID; a short one (16 or 32 bits) lies in the Bluetooth base UUID. */
package javax.bluetooth;

public class UUID
{
    private static final long BASE_LOW = 0x800000805F9B34FBL;

    private final long iHigh;

    private final long iLow;

    public UUID(long aShortValue)
    {
        // The short value goes into the top 32 bits of the high half, with 0x1000 below it, e.g.
        // 0x0003 gives high 0x0000000300001000 and low BASE_LOW; the range check comes after
        // this() because that call must be first.
        this((aShortValue << 32) | 0x1000L, BASE_LOW);
        if (aShortValue < 0 || aShortValue > 0xFFFFFFFFL)
        {
            throw new IllegalArgumentException();
        }
    }

    UUID(long aHigh, long aLow)
    {
        iHigh = aHigh;
        iLow = aLow;
    }

    /** The 16 bytes, most significant first. */
    byte[] getValue()
    {
        byte[] value = new byte[16];
        for (int i = 0; i < 8; i++)
        {
            // The shift counts down from 56, so byte 0 is the top byte of iHigh and byte 8 the top
            // byte of iLow.
            value[i] = (byte) (iHigh >>> (56 - 8 * i));
            value[8 + i] = (byte) (iLow >>> (56 - 8 * i));
        }
        return value;
    }

    public boolean equals(Object aOther)
    {
        return aOther instanceof UUID && ((UUID) aOther).iHigh == iHigh && ((UUID) aOther).iLow == iLow;
    }

    public int hashCode()
    {
        // Both halves are folded into the hash, so UUIDs that are equal by equals hash the same.
        return (int) (iHigh ^ (iHigh >>> 32) ^ iLow ^ (iLow >>> 32));
    }
}
