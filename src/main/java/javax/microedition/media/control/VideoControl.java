/* Shows the video of a player: in an item of a form, or directly on a canvas. */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl
{
    int USE_DIRECT_VIDEO = 1;

    void setDisplayLocation(int aX, int aY);

    void setDisplaySize(int aWidth, int aHeight) throws MediaException;

    void setDisplayFullScreen(boolean aFullScreenMode) throws MediaException;

    int getDisplayX();

    int getDisplayY();

    int getDisplayWidth();

    int getDisplayHeight();

    void setVisible(boolean aVisible);

    int getSourceWidth();

    int getSourceHeight();

    byte[] getSnapshot(String aImageType) throws MediaException;
}
