/* The pitch of a player, in thousandths of a semitone. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface PitchControl extends Control
{
    int setPitch(int aMillisemitones);

    int getPitch();

    int getMaxPitch();

    int getMinPitch();
}
