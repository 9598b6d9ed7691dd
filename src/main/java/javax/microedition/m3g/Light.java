/* A light node: mode, colour, intensity, attenuation and spot shape; Graphics3D hands it to the engine. */
package javax.microedition.m3g;

import java.io.IOException;

public class Light extends Node
{
    /**
     * The four modes run from 128 to 131, so setMode accepts a mode by checking that range.
     */
    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;
    public static final int OMNI = 130;
    public static final int SPOT = 131;

    /**
     * A new light is directional, white and at intensity 1, with constant attenuation 1, no linear
     * or quadratic attenuation, a 45 degree spot angle and a spot exponent of 0.
     */
    private int iMode = DIRECTIONAL;
    private int iColor = 0xFFFFFF;
    private float iIntensity = 1.f;
    private float iConstant = 1.f, iLinear, iQuadratic;
    private float iSpotAngle = 45.f, iSpotExponent;

    public Light()
    {
        addType(TYPE_FLAG_LIGHT);
    }

    Light(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);
        // Both constructors add the light flag, so lights built in code and lights loaded from a
        // stream are both marked as lights.
        addType(TYPE_FLAG_LIGHT);
        // The stream order is constant, linear and quadratic attenuation, RGB colour, mode byte,
        // intensity, spot angle and spot exponent; the attenuation and spot values are stored
        // without checks.
        iConstant = Loader.readFloat(aData);
        iLinear = Loader.readFloat(aData);
        iQuadratic = Loader.readFloat(aData);
        setColor(Loader.readColorRGB(aData));
        setMode(aData.readUnsignedByte());
        setIntensity(Loader.readFloat(aData));
        iSpotAngle = Loader.readFloat(aData);
        iSpotExponent = Loader.readFloat(aData);
    }

    final int getLightHandle()
    {
        // A light has no handle of its own; its node handle serves as the light handle.
        return getNodeHandle();
    }

    public void setMode(int aMode)
    {
        if (aMode < AMBIENT || aMode > SPOT)
            throw new IllegalArgumentException("bad mode");
        iMode = aMode;
    }

    public void setColor(int aRGB)
    {
        iColor = aRGB & 0xFFFFFF;
    }

    public void setIntensity(float aIntensity)
    {
        // Any float is stored, including negative ones.
        iIntensity = aIntensity;
    }

    Object3D doDuplicate()
    {
        // The constructor adds the light flag, cloneInto copies the inherited state, and then each
        // field is copied by hand, so a new field must be added here too.
        Light o = new Light();
        cloneInto(o);
        o.iMode = iMode;
        o.iColor = iColor;
        o.iIntensity = iIntensity;
        o.iConstant = iConstant;
        o.iLinear = iLinear;
        o.iQuadratic = iQuadratic;
        o.iSpotAngle = iSpotAngle;
        o.iSpotExponent = iSpotExponent;
        return o;
    }
}
