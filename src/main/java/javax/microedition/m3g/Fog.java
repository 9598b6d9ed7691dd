/* Fog of an Appearance: its mode, colour, density and linear range. */
package javax.microedition.m3g;

import java.io.IOException;

public class Fog extends Object3D
{
    public static final int EXPONENTIAL = 80;
    public static final int LINEAR = 81;

    /**
     * A new fog is linear from 0 to 1, with a density of 1 and a colour of 0.
     */
    private int iMode = LINEAR;
    private int iColor;
    private float iDensity = 1.f;
    private float iNear;
    private float iFar = 1.f;

    public Fog()
    {
    }

    Fog(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);
        setColor(Loader.readColorRGB(aData));
        setMode(aData.readUnsignedByte());
        // The mode must be read first because it decides what follows: one density float for
        // EXPONENTIAL, or near and far floats for LINEAR.
        if (iMode == EXPONENTIAL)
            setDensity(Loader.readFloat(aData));
        else
            setLinear(Loader.readFloat(aData), Loader.readFloat(aData));
    }

    public void setMode(int aMode)
    {
        if (aMode != EXPONENTIAL && aMode != LINEAR)
            throw new IllegalArgumentException("bad mode");
        iMode = aMode;
    }

    public void setColor(int aRGB)
    {
        // The top byte is dropped, so 0x80FF0000 is stored as 0xFF0000.
        iColor = aRGB & 0xFFFFFF;
    }

    public void setDensity(float aDensity)
    {
        // A density of zero is accepted; only negative values are rejected.
        if (aDensity < 0.f)
            throw new IllegalArgumentException("bad density");
        iDensity = aDensity;
    }

    public void setLinear(float aNear, float aFar)
    {
        iNear = aNear;
        iFar = aFar;
    }
}
