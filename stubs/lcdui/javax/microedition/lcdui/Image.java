/* Stand-in for the phone's UI toolkit (a device, not rebuilt): an image of ARGB pixels; PNG data is decoded with javax.imageio. */
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Image
{
    final int[] iPixels;
    private final int iWidth, iHeight;
    private final boolean iMutable;

    private Image(int aWidth, int aHeight, boolean aMutable)
    {
        iWidth = aWidth;
        iHeight = aHeight;
        iMutable = aMutable;
        iPixels = new int[aWidth * aHeight];
    }

    public static Image createImage(int aWidth, int aHeight)
    {
        if (aWidth <= 0 || aHeight <= 0)
            throw new IllegalArgumentException();
        Image image = new Image(aWidth, aHeight, true);
        java.util.Arrays.fill(image.iPixels, 0xFFFFFFFF);
        return image;
    }

    public static Image createImage(byte[] aData, int aOffset, int aLength)
    {
        BufferedImage decoded;
        try
        {
            decoded = ImageIO.read(new ByteArrayInputStream(aData, aOffset, aLength));
        }
        catch (IOException e)
        {
            decoded = null;
        }
        if (decoded == null)
            throw new IllegalArgumentException("bad image data");
        Image image = new Image(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.iWidth, image.iHeight, image.iPixels, 0, image.iWidth);
        return image;
    }

    public Graphics getGraphics()
    {
        if (!iMutable)
            throw new IllegalStateException();
        return new Graphics(this);
    }

    public int getWidth()
    {
        return iWidth;
    }

    public int getHeight()
    {
        return iHeight;
    }

    public boolean isMutable()
    {
        return iMutable;
    }

    public void getRGB(int[] aRGB, int aOffset, int aScanLength, int aX, int aY, int aWidth, int aHeight)
    {
        // Unchecked in this stub: a region past the right edge reads into the next row, where
        // MIDP's getRGB throws IllegalArgumentException for any area outside the image.
        for (int y = 0; y < aHeight; y++)
            System.arraycopy(iPixels, (aY + y) * iWidth + aX, aRGB, aOffset + y * aScanLength, aWidth);
    }
}
