/* The media time at which a player stops by itself. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface StopTimeControl extends Control
{
    long RESET = Long.MAX_VALUE;

    void setStopTime(long aStopTime);

    long getStopTime();
}
