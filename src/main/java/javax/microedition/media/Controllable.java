/* An object whose controls can be asked for by name or all at once. */
package javax.microedition.media;

public interface Controllable
{
    Control[] getControls();

    Control getControl(String aControlType);
}
