/* Seeks and skips a video player by frames. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface FramePositioningControl extends Control
{
    int seek(int aFrameNumber);

    int skip(int aFramesToSkip);

    long mapFrameToTime(int aFrameNumber);

    int mapTimeToFrame(long aMediaTime);
}
