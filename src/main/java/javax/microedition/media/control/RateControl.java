/* The playback rate of a player, in thousandths of the normal rate. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control
{
    int setRate(int aMillirate);

    int getRate();

    int getMaxRate();

    int getMinRate();
}
