/* How the target is cleared: a colour, an optional image and which buffers clearing touches. */
package javax.microedition.m3g;

import java.io.IOException;

public class Background extends Object3D
{
    /**
     * BORDER and REPEAT are consecutive numbers, so setImageMode accepts a mode by checking the
     * range 32 to 33 rather than testing each value.
     */
    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    private int iColor;
    private Image2D iImage;
    private int iModeX = BORDER, iModeY = BORDER;
    private int iCropX, iCropY, iCropWidth, iCropHeight;
    /**
     * Both clears are on by default, and render passes both flags straight to Graphics3D.clear.
     */
    private boolean iColorClear = true;
    private boolean iDepthClear = true;

    public Background()
    {
    }

    /**
     * The fields are read in a fixed order: RGBA colour, image reference, two mode bytes, four
     * crop ints, then the depth-clear flag before the colour-clear flag.
     */
    Background(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);
        setColor(Loader.readColorRGBA(aData));
        Image2D image = (Image2D)aLoader.getObject3D(aData.readInt());
        // A null reference skips setImage and leaves the background with no image.
        if (image != null)
            setImage(image);
        setImageMode(aData.readUnsignedByte(), aData.readUnsignedByte());
        // This comes after setImage because setImage resets the crop to the whole image, and the
        // crop read from the stream must win.
        setCrop(aData.readInt(), aData.readInt(), aData.readInt(), aData.readInt());
        iDepthClear = Loader.readBoolean(aData);
        iColorClear = Loader.readBoolean(aData);
    }

    public void setColor(int aARGB)
    {
        iColor = aARGB;
    }

    public void setImage(Image2D aImage)
    {
        // Null is accepted and removes the image; any other image must be RGB or RGBA.
        if (aImage != null && aImage.getFormat() != Image2D.RGB && aImage.getFormat() != Image2D.RGBA)
            throw new IllegalArgumentException("bad image format");
        iImage = aImage;
        // Setting an image resets the crop to cover all of it, so a 64 by 32 image gives a crop of
        // (0, 0, 64, 32); call setCrop after setImage to keep a custom crop.
        if (aImage != null)
            setCrop(0, 0, aImage.getWidth(), aImage.getHeight());
    }

    public Image2D getImage()
    {
        return iImage;
    }

    public void setImageMode(int aModeX, int aModeY)
    {
        if (aModeX < BORDER || aModeX > REPEAT || aModeY < BORDER || aModeY > REPEAT)
            throw new IllegalArgumentException("bad image mode");
        iModeX = aModeX;
        iModeY = aModeY;
    }

    public void setCrop(int aX, int aY, int aWidth, int aHeight)
    {
        // Only negative sizes are rejected: a width or height of zero is allowed, and x and y may
        // be negative.
        if (aWidth < 0 || aHeight < 0)
            throw new IllegalArgumentException("bad crop");
        iCropX = aX;
        iCropY = aY;
        iCropWidth = aWidth;
        iCropHeight = aHeight;
    }

    /**
     * Clears the bound target: the colour buffer with the background colour where colour clearing
     * is on, the depth buffer where depth clearing is on.
     */
    final void render(Graphics3D aGraphics)
    {
        aGraphics.clear(iColor, iColorClear, iDepthClear);
    }

    public int getReferences(Object3D[] aReferences)
    {
        return writeReference(aReferences, super.getReferences(aReferences), iImage);
    }
}
