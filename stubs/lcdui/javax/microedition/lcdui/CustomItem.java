/*
 * Stand-in for the phone's UI toolkit (a device, not rebuilt): an item of a form that its subclass
 * paints and sizes; invalidate asks the form to lay it out again.
 */
package javax.microedition.lcdui;

public abstract class CustomItem
{
    public static final int LAYOUT_NEWLINE_BEFORE = 0x100;
    public static final int LAYOUT_NEWLINE_AFTER = 0x200;

    private final String iLabel;
    private int iLayout;
    private int iPrefWidth;
    private int iPrefHeight;

    protected CustomItem(String aLabel)
    {
        iLabel = aLabel;
    }

    public void setLayout(int aLayout)
    {
        iLayout = aLayout;
    }

    protected final void invalidate()
    {
        iPrefWidth = getPrefContentWidth(-1);
        iPrefHeight = getPrefContentHeight(-1);
    }

    protected abstract void paint(Graphics aGraphics, int aWidth, int aHeight);

    protected abstract int getMinContentWidth();

    protected abstract int getMinContentHeight();

    protected abstract int getPrefContentWidth(int aHeight);

    protected abstract int getPrefContentHeight(int aWidth);
}
