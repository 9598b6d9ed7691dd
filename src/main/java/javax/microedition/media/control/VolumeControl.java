/* The volume of a player, 0 to 100, and its mute. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control
{
    void setMute(boolean aMute);

    boolean isMuted();

    int setLevel(int aLevel);

    int getLevel();
}
