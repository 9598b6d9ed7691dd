/* Colours and shininess that lighting gives a surface. */
package javax.microedition.m3g;

import java.io.IOException;

public class Material extends Object3D
{
    /**
     * Each target is a single bit, so targets can be ORed together: AMBIENT | DIFFUSE = 3072 sets
     * both colours in one call.
     */
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    private int iAmbient = 0x333333;
    /**
     * Diffuse is the only colour that keeps an alpha byte; the other three are stored as RGB only.
     */
    private int iDiffuse = 0xFFCCCCCC;
    private int iEmissive;
    private int iSpecular;
    private float iShininess;
    private boolean iVertexColorTracking;

    public Material()
    {
    }

    Material(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);
        setColor(AMBIENT, Loader.readColorRGB(aData));
        // Diffuse is read with alpha, while the other three colours are read as RGB.
        setColor(DIFFUSE, Loader.readColorRGBA(aData));
        setColor(EMISSIVE, Loader.readColorRGB(aData));
        setColor(SPECULAR, Loader.readColorRGB(aData));
        setShininess(Loader.readFloat(aData));
        iVertexColorTracking = Loader.readBoolean(aData);
    }

    public void setColor(int aTarget, int aARGB)
    {
        // Zero, or any bit outside the four targets, is rejected, so 1024 | 1 throws an exception.
        if ((aTarget & ~(AMBIENT | DIFFUSE | EMISSIVE | SPECULAR)) != 0 || aTarget == 0)
            throw new IllegalArgumentException("bad target");
        if ((aTarget & AMBIENT) != 0)
            iAmbient = aARGB & 0xFFFFFF;
        // The full ARGB value is kept here, while the other targets mask off the top byte.
        if ((aTarget & DIFFUSE) != 0)
            iDiffuse = aARGB;
        if ((aTarget & EMISSIVE) != 0)
            iEmissive = aARGB & 0xFFFFFF;
        if ((aTarget & SPECULAR) != 0)
            iSpecular = aARGB & 0xFFFFFF;
    }

    public void setShininess(float aShininess)
    {
        // Shininess from 0 to 128 inclusive is accepted, and the negated comparisons also reject
        // NaN.
        if (!(aShininess >= 0.f) || !(aShininess <= 128.f))
            throw new IllegalArgumentException("bad shininess");
        iShininess = aShininess;
    }
}
