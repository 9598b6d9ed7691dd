/* Plays media: its states go unrealized, realized, prefetched, started, and closed. */
package javax.microedition.media;

public interface Player extends Controllable
{
    /**
     * The live states rise from 100 to 400 in the order a player advances, and CLOSED is 0, below
     * all of them.
     */
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;
    int CLOSED = 0;
    /**
     * This value is returned for a duration or media time that is not known.
     */
    long TIME_UNKNOWN = -1;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();

    void setTimeBase(TimeBase aMaster) throws MediaException;

    TimeBase getTimeBase();

    /**
     * The time is in microseconds, and the return value is the media time actually set.
     */
    long setMediaTime(long aNow) throws MediaException;

    long getMediaTime();

    int getState();

    long getDuration();

    String getContentType();

    void setLoopCount(int aCount);

    void addPlayerListener(PlayerListener aPlayerListener);

    void removePlayerListener(PlayerListener aPlayerListener);
}
