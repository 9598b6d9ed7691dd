/* Stand-in for the phone's UI toolkit (a device, not rebuilt): what an item or canvas paints with. */
package javax.microedition.lcdui;

public class Graphics
{
}
