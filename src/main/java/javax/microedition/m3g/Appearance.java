/*
 * The rendering attributes of a submesh or sprite: layer, compositing, fog, polygon mode, material
 * and textures. Its block holds the culling and winding that mesh picking reads, written each time
 * the handle is asked for.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Appearance extends Object3D
{
    /**
     * The block holds two ints, culling then winding, which getAppearanceHandle copies from
     * iPickData.
     */
    private final MemoryProxy iData = new MemoryProxy(8);
    private final int[] iPickData = new int[2];
    private int iLayer;
    private CompositingMode iCompositingMode;
    private Fog iFog;
    private PolygonMode iPolygonMode;
    private Material iMaterial;
    /**
     * The number of texture units is read once, when the object is made, and fixes which
     * setTexture and getTexture indexes are valid.
     */
    private final Texture2D[] iTextures = new Texture2D[Graphics3D.getNumTextureUnits()];

    public Appearance()
    {
    }

    Appearance(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);
        // The stream byte is cast to byte, so it is signed, e.g. 0xFF gives -1; setLayer then
        // rejects any value outside -63..63.
        setLayer((byte)aData.read());
        setCompositingMode((CompositingMode)aLoader.getObject3D(aData.readInt()));
        setFog((Fog)aLoader.getObject3D(aData.readInt()));
        setPolygonMode((PolygonMode)aLoader.getObject3D(aData.readInt()));
        setMaterial((Material)aLoader.getObject3D(aData.readInt()));
        // Textures are set from unit 0 up, so a count larger than the number of units throws
        // IndexOutOfBoundsException from setTexture.
        int count = Loader.readArrayLength(aData);
        for (int i = 0; i < count; i++)
            setTexture(i, (Texture2D)aLoader.getObject3D(aData.readInt()));
    }

    final int getAppearanceHandle()
    {
        // With no polygon mode, picking uses back-face culling and counter-clockwise winding; the
        // setters only store fields, so these values are copied anew on each call to reach the
        // block.
        iPickData[0] = iPolygonMode == null ? PolygonMode.CULL_BACK : iPolygonMode.getCulling();
        iPickData[1] = iPolygonMode == null ? PolygonMode.WINDING_CCW : iPolygonMode.getWinding();
        Graphics3D.getCommandWrapper()._copyInts(iData.iHandle, 0, 0, 2, iPickData);
        return iData.iHandle;
    }

    final int getHandle()
    {
        // Delegating here means getHandle also refreshes the culling and winding before returning
        // the handle.
        return getAppearanceHandle();
    }

    /**
     * True when the compositing mode blends, so a fully transparent draw shows nothing.
     */
    final boolean alphaBlendActive()
    {
        // With no compositing mode this is false; only a blending mode other than REPLACE makes it
        // true.
        return iCompositingMode != null && iCompositingMode.getBlending() != CompositingMode.REPLACE;
    }

    public void setLayer(int aLayer)
    {
        // The range is -63 to 63 inclusive, e.g. 63 is kept and 64 throws.
        if (aLayer < -63 || aLayer > 63)
            throw new IndexOutOfBoundsException("bad layer");
        iLayer = aLayer;
    }

    public int getLayer()
    {
        return iLayer;
    }

    public void setCompositingMode(CompositingMode aMode)
    {
        iCompositingMode = aMode;
    }

    public CompositingMode getCompositingMode()
    {
        return iCompositingMode;
    }

    public void setFog(Fog aFog)
    {
        iFog = aFog;
    }

    public Fog getFog()
    {
        return iFog;
    }

    public void setPolygonMode(PolygonMode aMode)
    {
        iPolygonMode = aMode;
    }

    public void setMaterial(Material aMaterial)
    {
        iMaterial = aMaterial;
    }

    public Material getMaterial()
    {
        return iMaterial;
    }

    public void setTexture(int aIndex, Texture2D aTexture)
    {
        // Valid indexes run from 0 to the number of texture units less one.
        if (aIndex < 0 || aIndex >= iTextures.length)
            throw new IndexOutOfBoundsException("bad texture unit");
        iTextures[aIndex] = aTexture;
    }

    public Texture2D getTexture(int aIndex)
    {
        if (aIndex < 0 || aIndex >= iTextures.length)
            throw new IndexOutOfBoundsException("bad texture unit");
        return iTextures[aIndex];
    }

    public int getReferences(Object3D[] aReferences)
    {
        // The order is the superclass's references, then compositing mode, fog, polygon mode,
        // material and the textures by unit; each call returns the index where the next one
        // writes.
        int index = super.getReferences(aReferences);
        index = writeReference(aReferences, index, iCompositingMode);
        index = writeReference(aReferences, index, iFog);
        index = writeReference(aReferences, index, iPolygonMode);
        index = writeReference(aReferences, index, iMaterial);
        for (int i = 0; i < iTextures.length; i++)
            index = writeReference(aReferences, index, iTextures[i]);
        return index;
    }
}
