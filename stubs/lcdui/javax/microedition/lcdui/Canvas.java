/* Stand-in for the phone's UI toolkit (a device, not rebuilt): a screen that its subclass paints. */
package javax.microedition.lcdui;

public abstract class Canvas
{
    protected abstract void paint(Graphics aGraphics);
}
