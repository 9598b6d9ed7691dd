/* The tempo of a MIDI or tone player, in thousandths of a beat per minute. */
package javax.microedition.media.control;

public interface TempoControl extends RateControl
{
    int setTempo(int aMillitempo);

    int getTempo();
}
