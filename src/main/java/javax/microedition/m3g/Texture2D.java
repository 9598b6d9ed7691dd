/* A texture over an Image2D, with its wrapping, filtering and blending. */
package javax.microedition.m3g;

import java.io.IOException;

public class Texture2D extends Transformable
{
    /**
     * The level filter accepts all three values, 208 to 210, but the image filter accepts only
     * LINEAR and NEAREST, 209 to 210.
     */
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    /**
     * The blend functions run from 224 to 228, and setBlending checks that range.
     */
    public static final int FUNC_ADD = 224;
    public static final int FUNC_BLEND = 225;
    public static final int FUNC_DECAL = 226;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;
    /**
     * The wrap modes are 240 and 241, and setWrapping checks that range for both S and T.
     */
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    private Image2D iImage;
    /**
     * A new texture repeats in both directions, uses the base level and nearest filtering,
     * modulates, and has a blend colour of 0.
     */
    private int iWrapS = WRAP_REPEAT, iWrapT = WRAP_REPEAT;
    private int iLevelFilter = FILTER_BASE_LEVEL, iImageFilter = FILTER_NEAREST;
    private int iBlending = FUNC_MODULATE;
    private int iBlendColor;

    /**
     * A texture with no image yet, for sprites: setSubImage gives it the tile to draw.
     */
    Texture2D()
    {
    }

    public Texture2D(Image2D aImage)
    {
        // The constructor goes through setImage, so a null image throws NullPointerException.
        setImage(aImage);
    }

    /**
     * The stream order is an image reference, an RGB blend colour, a blending byte, the S and T
     * wrap bytes, then the level filter and image filter bytes.
     */
    Texture2D(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);
        // If the loader returns null for the reference, setImage throws NullPointerException, so a
        // loaded texture must name an image.
        setImage((Image2D)aLoader.getObject3D(aData.readInt()));
        // The blend colour is stored directly, without a setter or mask.
        iBlendColor = Loader.readColorRGB(aData);
        setBlending(aData.readUnsignedByte());
        setWrapping(aData.readUnsignedByte(), aData.readUnsignedByte());
        setFiltering(aData.readUnsignedByte(), aData.readUnsignedByte());
    }

    public void setImage(Image2D aImage)
    {
        // Unlike Background.setImage, null is rejected here.
        if (aImage == null)
            throw new NullPointerException("null image");
        iImage = aImage;
    }

    /**
     * Sprites draw an image one tile (aGridX, aGridY) at a time; the engine draws no texels, so no
     * tile is kept.
     */
    final void setSubImage(Image2D aImage, int aGridX, int aGridY)
    {
    }

    public void setWrapping(int aWrapS, int aWrapT)
    {
        if (aWrapS < WRAP_CLAMP || aWrapS > WRAP_REPEAT || aWrapT < WRAP_CLAMP || aWrapT > WRAP_REPEAT)
            throw new IllegalArgumentException("bad wrapping");
        iWrapS = aWrapS;
        iWrapT = aWrapT;
    }

    public void setFiltering(int aLevelFilter, int aImageFilter)
    {
        // The level filter range starts at BASE_LEVEL, while the image filter range starts at
        // LINEAR.
        if (aLevelFilter < FILTER_BASE_LEVEL || aLevelFilter > FILTER_NEAREST
            || aImageFilter < FILTER_LINEAR || aImageFilter > FILTER_NEAREST)
            throw new IllegalArgumentException("bad filter");
        iLevelFilter = aLevelFilter;
        iImageFilter = aImageFilter;
    }

    public void setBlending(int aFunction)
    {
        if (aFunction < FUNC_ADD || aFunction > FUNC_REPLACE)
            throw new IllegalArgumentException("bad blending");
        iBlending = aFunction;
    }

    public int getReferences(Object3D[] aReferences)
    {
        // The superclass's count is passed to writeReference together with the image.
        return writeReference(aReferences, super.getReferences(aReferences), iImage);
    }
}
