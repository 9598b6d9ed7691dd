/* Culling, winding and shading of an Appearance; the appearance hands culling and winding to picking. */
package javax.microedition.m3g;

import java.io.IOException;

public class PolygonMode extends Object3D
{
    /**
     * The culling modes run from 160 to 162 and are range-checked; the shading values (164, 165)
     * and winding values (168, 169) are checked one by one.
     */
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    /**
     * A new mode culls back faces and uses smooth shading and counter-clockwise winding, with all
     * three lighting and correction flags off.
     */
    private int iCulling = CULL_BACK;
    private int iShading = SHADE_SMOOTH;
    private int iWinding = WINDING_CCW;
    private boolean iTwoSidedLighting;
    private boolean iLocalCameraLighting;
    private boolean iPerspectiveCorrection;

    public PolygonMode()
    {
    }

    /**
     * The stream order is culling, shading and winding bytes, then the two-sided lighting, local
     * camera lighting and perspective correction flags; every value goes through its setter, so a
     * bad byte throws IllegalArgumentException.
     */
    PolygonMode(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);
        setCulling(aData.readUnsignedByte());
        setShading(aData.readUnsignedByte());
        setWinding(aData.readUnsignedByte());
        setTwoSidedLightingEnable(Loader.readBoolean(aData));
        setLocalCameraLightingEnable(Loader.readBoolean(aData));
        setPerspectiveCorrectionEnable(Loader.readBoolean(aData));
    }

    public void setCulling(int aMode)
    {
        // Only 160 to 162 are accepted; 163 falls outside the range.
        if (aMode < CULL_BACK || aMode > CULL_NONE)
            throw new IllegalArgumentException("bad culling");
        iCulling = aMode;
    }

    public int getCulling()
    {
        return iCulling;
    }

    public void setShading(int aMode)
    {
        // Only the two named shading values are accepted.
        if (aMode != SHADE_FLAT && aMode != SHADE_SMOOTH)
            throw new IllegalArgumentException("bad shading");
        iShading = aMode;
    }

    public void setWinding(int aMode)
    {
        // Only the two named winding values are accepted.
        if (aMode != WINDING_CCW && aMode != WINDING_CW)
            throw new IllegalArgumentException("bad winding");
        iWinding = aMode;
    }

    public int getWinding()
    {
        return iWinding;
    }

    public void setTwoSidedLightingEnable(boolean aEnable)
    {
        iTwoSidedLighting = aEnable;
    }

    public void setLocalCameraLightingEnable(boolean aEnable)
    {
        iLocalCameraLighting = aEnable;
    }

    public void setPerspectiveCorrectionEnable(boolean aEnable)
    {
        iPerspectiveCorrection = aEnable;
    }

    Object3D doDuplicate()
    {
        // cloneInto copies the inherited state, and each field is then copied by hand, so a new
        // field must be added here too.
        PolygonMode o = new PolygonMode();
        cloneInto(o);
        o.iCulling = iCulling;
        o.iShading = iShading;
        o.iWinding = iWinding;
        o.iTwoSidedLighting = iTwoSidedLighting;
        o.iLocalCameraLighting = iLocalCameraLighting;
        o.iPerspectiveCorrection = iPerspectiveCorrection;
        return o;
    }
}
