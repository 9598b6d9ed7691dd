/* Blending, alpha test and depth settings of an Appearance; blending picks the render layer. */
package javax.microedition.m3g;

import java.io.IOException;

public class CompositingMode extends Object3D
{
    /**
     * The five blending modes run from 64 to 68, so setBlending accepts any value in that range.
     */
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    /**
     * The defaults are REPLACE blending, an alpha threshold of zero, depth testing and all writes
     * on, and no depth offset.
     */
    private int iBlending = REPLACE;
    private float iAlphaThreshold;
    private boolean iDepthTest = true;
    private boolean iDepthWrite = true;
    private boolean iColorWrite = true;
    private boolean iAlphaWrite = true;
    private float iDepthOffsetFactor;
    private float iDepthOffsetUnits;

    public CompositingMode()
    {
    }

    /**
     * The stream holds four flags (depth test, depth write, colour write, alpha write), then a
     * blending byte, a threshold byte and two offset floats.
     */
    CompositingMode(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);
        iDepthTest = Loader.readBoolean(aData);
        iDepthWrite = Loader.readBoolean(aData);
        iColorWrite = Loader.readBoolean(aData);
        iAlphaWrite = Loader.readBoolean(aData);
        setBlending(aData.readUnsignedByte());
        // The threshold byte 0 to 255 is scaled to 0 to 1, so 128 gives about 0.502 and always
        // passes the range check.
        setAlphaThreshold(aData.readUnsignedByte() / 255.f);
        iDepthOffsetFactor = Loader.readFloat(aData);
        iDepthOffsetUnits = Loader.readFloat(aData);
    }

    public void setBlending(int aMode)
    {
        if (aMode < ALPHA || aMode > REPLACE)
            throw new IllegalArgumentException("bad blending");
        iBlending = aMode;
    }

    public int getBlending()
    {
        return iBlending;
    }

    public void setAlphaThreshold(float aThreshold)
    {
        // Writing the check with negations also rejects NaN, because every comparison with NaN is
        // false.
        if (!(aThreshold >= 0.f) || !(aThreshold <= 1.f))
            throw new IllegalArgumentException("bad threshold");
        iAlphaThreshold = aThreshold;
    }

    public float getAlphaThreshold()
    {
        return iAlphaThreshold;
    }
}
