/*
 * Stand-in for the phone's UI toolkit (a device, not rebuilt): an item of a form that its subclass
 * paints and sizes. No form shows it here, so its layout and invalidate change nothing.
 */
package javax.microedition.lcdui;

public abstract class CustomItem
{
    public static final int LAYOUT_NEWLINE_BEFORE = 0x100;
    public static final int LAYOUT_NEWLINE_AFTER = 0x200;

    protected CustomItem(String aLabel)
    {
    }

    public void setLayout(int aLayout)
    {
    }

    protected final void invalidate()
    {
    }
}
