/* Stand-in for the phone's UI toolkit (a device, not rebuilt): what an item or canvas paints with; an image's Graphics draws into its pixels. */
package javax.microedition.lcdui;

public class Graphics
{
    private final Image iImage;

    Graphics(Image aImage)
    {
        iImage = aImage;
    }

    public int getTranslateX()
    {
        return 0;
    }

    public int getTranslateY()
    {
        return 0;
    }

    public int getClipX()
    {
        return 0;
    }

    public int getClipY()
    {
        return 0;
    }

    public int getClipWidth()
    {
        return iImage.getWidth();
    }

    public int getClipHeight()
    {
        return iImage.getHeight();
    }

    public void drawRGB(int[] aRGB, int aOffset, int aScanLength, int aX, int aY, int aWidth, int aHeight,
                        boolean aProcessAlpha)
    {
        for (int y = 0; y < aHeight; y++)
            System.arraycopy(aRGB, aOffset + y * aScanLength, iImage.iPixels, (aY + y) * iImage.getWidth() + aX, aWidth);
    }
}
