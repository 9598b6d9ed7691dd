/*
 * Implements a media player state machine (unrealized, realized, prefetched, started, closed)
 * whose playback runs in native code reached through an integer handle. Public lifecycle calls
 * move the state forward or back, handing data work to a DataFetchingUtility obtained in realize
 * and playback work to the private native methods. start and stop block until native code reports
 * completion through notifyOperationCompletedCallBack. Native code also calls the private
 * notify...CallBack methods, which update state and forward events to the registered
 * PlayerListeners through reportEvent. One monitor, from iBlockingOperation.getLock(), guards
 * state and timing on both paths, and registeredFinalize releases the native handle at most once.
 */
package com.galrara.mmapi;

import com.galrara.midp.runtime.MIDletExecutor;
import com.galrara.midp.runtime.MIDletInstance;
import com.galrara.midp.runtime.ToolkitInvoker;
import com.galrara.midp.runtime.ToolkitObserver;
import com.galrara.util.BlockingOperation;
import com.galrara.util.ListenerList;
import com.galrara.util.NativeError;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.protocol.DataSource;

public final class PlayerImpl extends ControllableImpl implements Player,
        ToolkitObserver
{

    private final static String LOOP_NOT_SUPPORTED = "This player doesn't support looping";

    private final static String EVENT_NOT_SUPPORTED = "Unknown player event";

    /**
     * Event codes native code passes to notifyLongEventCallBack; any code not listed here closes
     * the player and is reported as an error.
     */
    private final static int ERECORD_STOPPED = 2;

    private final static int ERECORD_STARTED = 3;

    private final static int ESTARTED = 4;

    private final static int ESTOPPED = 5;

    private final static int EDURATION_UPDATED = 7;

    private static final int EBUFFERING_STARTED = 13;

    private static final int EBUFFERING_STOPPED = 14;

    private static final int ESTOPPED_AT_TIME = 16;

    /**
     * Scales milliseconds to the microseconds used for media time; every time field below holds
     * microseconds.
     */
    private static final long MICROSECONDS_IN_A_MILLISECOND = 1000;

    private int         iHandle;

    /**
     * Wall-clock microseconds at which media time zero would have been, so elapsed media time is
     * now minus this; setMediaTime shifts it back by the new position.
     */
    private long        iStartTime;

    /**
     * Wall-clock microseconds at the last stop, or start time plus duration at end of media; start
     * resets it to 0.
     */
    private long        iEndTime;

    /**
     * True after stop paused playback, so the clock fallback in getMediaTime reports the time
     * frozen at the stop rather than 0.
     */
    private boolean     iStopped;

    /**
     * Set by stop and deallocate; notifyEndOfMediaCallBack clears it before notifying listeners,
     * so only a stop requested after that point prevents a loop restart.
     */
    private boolean     iStopRequest = false;

    private boolean     iDisposed; // registeredFinalize has already been run.

    /**
     * Lets getMediaTime return TIME_UNKNOWN for a realized player until setMediaTime has been
     * called.
     */
    private boolean     iIsMediaTimeSet;

    /**
     * Supplies both the monitor guarding player state (getLock) and the wait point start and stop
     * use to await native completion.
     */
    private final BlockingOperation iBlockingOperation = new BlockingOperation();

    /**
     * Remaining number of plays: 1 plays once, and a negative value is never decremented, so
     * playback restarts at every end of media.
     */
    private int         iLoopCount = 1;

    /**
     * When false, a loop count other than 1 raises an error at end of media.
     */
    private boolean     iSupportsLoop = true;

    /**
     * Cached duration in microseconds; -1 means not yet known, and a DURATION_UPDATED event
     * overwrites it.
     */
    private long        iDuration = -1;

    /**
     * Head of a linked list of listeners; null until the first one is added.
     */
    private ListenerList iListeners;

    private boolean     iError; // has an error event been posted?

    private DataSource  iDataSource;

    /**
     * Created in realize and set to null in close, so several methods check it for null before
     * use.
     */
    private DataFetchingUtility iDataUtility;

    private TimeBase    iTimeBase = Manager.getSystemTimeBase();

    /**
     * MIDlet current at construction; reattachThread moves callback threads into its thread group.
     */
    private final MIDletInstance iMIDletInstance;

    /**
     * Kept so close can remove the observer the constructor registered.
     */
    private final Object iToolkit;

    PlayerImpl(DataSource aDataSource)
    {
        // Registers for finalization first, then subscribes as a toolkit observer so the toolkit
        // can close this player through destroyNotify.
        com.galrara.lcdjava.lang.ObjectExtensions.registerForFinalization(this);
        iState = Player.UNREALIZED;
        iDataSource = aDataSource;

        iMIDletInstance = MIDletExecutor.getCurrentMIDlet();
        iToolkit = ToolkitInvoker.getToolkitInvoker().getToolkit();
        ToolkitInvoker.getToolkitInvoker().addObserver(iToolkit, this);
    }

    public void destroyNotify()
    {
        close();
    }

    public void realize() throws MediaException
    {
        // The whole transition runs under the player lock, so other callers see UNREALIZED or
        // REALIZED, never a half-built player; later states are left unchanged.
        synchronized (iBlockingOperation.getLock())
        {
            checkOpen();
            if (iState == Player.UNREALIZED)
            {
                // connect to the DataSource
                try
                {
                    iDataSource.connect();
                }
                catch (IOException ex1)
                {
                    throw new MediaException("PlayerImpl: Could not connect to DataSource");
                }

                // get proper DataFetchingUtility
                iDataUtility = DataUtilityFactory.getDataFetchingUtility(this,
                        iDataSource);
                // A null utility means none handles this content type. A utility's realize must
                // set iHandle through setNativeHandle, as the tone utility does, because the
                // native control code array is read with that handle.
                if (iDataUtility == null)
                {
                    throw new MediaException(
                            "Mime type null or not supported in Player.realize()");
                }

                // The player should only be realized after all the DataSources
                // are connected
                iDataUtility.realize();

                // Create the controls for this player instance
                iControls = SymbianControlFactory.getInstance().getControlsVector(
                        _getControlCodeArray(iHandle), this);

                // Update state
                iState = Player.REALIZED;
            }
        }
    }

    public void prefetch() throws MediaException
    {
        synchronized (iBlockingOperation.getLock())
        {
            checkOpen();
            // Realizes first if needed, so one prefetch call walks an unrealized player through
            // both steps; prefetched or started players are left unchanged.
            if (iState == Player.UNREALIZED)
            {
                realize();
            }
            if (iState == Player.REALIZED)
            {
                iDataUtility.prefetch();
                // Update state
                iState = Player.PREFETCHED;
            }
        }
    }

    public void start() throws MediaException
    {
        synchronized (iBlockingOperation.getLock())
        {
            checkOpen();
            // Earlier states pass through prefetch, and thereby realize, first; an already started
            // player is left alone.
            if (iState < Player.STARTED)
            {
                if (iState < Player.PREFETCHED)
                {
                    prefetch();
                }

                iDataUtility.resume();
                int result;
                // The native resume runs while holding the iBlockingOperation monitor; both its
                // immediate return code and the later asynchronous result are checked, and either
                // failure throws before the state changes.
                synchronized (iBlockingOperation)
                {
                    // The following will phone back; the result of the
                    // operation will be provided in notifyOperationCompletedCallBack
                    result = _resume(iHandle);
                    MMAPIUtils.checkReturnCode(result, "start1");
                    // The fallback clock restarts from now, e.g. a start at 5000 ms gives
                    // iStartTime 5,000,000.
                    iStartTime = System.currentTimeMillis() * MICROSECONDS_IN_A_MILLISECOND;
                    iEndTime = 0;
                    iBlockingOperation.waitForCompletion();
                    MMAPIUtils.checkReturnCode(iBlockingOperation.getResult(),
                            " start2");
                }
                iStopped = false;
                // Update state
                iState = Player.STARTED;
            }
        }
    }

    // Stop operation is synchronous: it waits for the native pause to complete.
    public void stop() throws MediaException
    {
        synchronized (iBlockingOperation.getLock())
        {
            checkOpen();
            // in case of stopping a player during the direct call to start
            // method.
            // await for wait's to complete
            iStopRequest = true;
            // Only a started player is paused, but the stop request flag is set in every open
            // state.
            if (iState == Player.STARTED)
            {
                iDataUtility.pause();
                synchronized (iBlockingOperation)
                {
                    _pause(iHandle);
                    // Lets getMediaTime fall back to iEndTime - iStartTime, e.g. started at 5000
                    // ms and stopped at 7500 ms gives 2,500,000 µs.
                    iEndTime = System.currentTimeMillis() * MICROSECONDS_IN_A_MILLISECOND;
                    iBlockingOperation.waitForCompletion();
                    MMAPIUtils.checkReturnCode(iBlockingOperation.getResult(),
                            "stop");
                }
                iStopped = true;
                // Update state
                iState = Player.PREFETCHED;
            }
        }
    }

    public void deallocate()
    {
        synchronized (iBlockingOperation.getLock())
        {
            checkOpen();
            // Await for wait's to complete
            iStopRequest = true;
            // A started player is stopped first, with failures ignored, so it reaches PREFETCHED
            // and then drops to REALIZED; from REALIZED or UNREALIZED nothing changes.
            if (iState == Player.STARTED)
            {
                try
                {
                    stop();
                }
                catch (MediaException ex)
                {
                }
            }
            if (iState == Player.PREFETCHED)
            {
                try
                {
                    iDataUtility.deallocate();
                }
                catch (MediaException ex)
                {
                }
                // Update state
                iState = Player.REALIZED;
            }
        }
    }

    public void close()
    {
        synchronized (iBlockingOperation.getLock())
        {
            // Calls after CLOSED are ignored. Teardown runs in reverse order of setup: stop,
            // deallocate, close the data utility, then close the native player.
            if (iState != CLOSED)
            {
                if (iState == Player.STARTED)
                {
                    try
                    {
                        stop();
                    }
                    catch (MediaException ex)
                    {
                    }
                }
                if (iState == Player.PREFETCHED)
                {
                    deallocate();
                }
                if (iDataUtility != null)
                {
                    iDataUtility.close();
                    if (iHandle != 0)
                    {
                        // The native close receives !iError as its close-from-Java flag, so it
                        // differs on the error path.
                        _close(iHandle, !iError);
                    }
                    iDataUtility = null;
                }

                iControls = null; // early GC
                iState = CLOSED;
                // if there is an error, perform a manual finalization here
                if (iError)
                {
                    registeredFinalize();
                }
                // Balances the constructor's addObserver, so destroyNotify is no longer delivered
                // to this closed player.
                ToolkitInvoker.getToolkitInvoker().removeObserver(iToolkit, this);
            }
        }

    }

    public long setMediaTime(long aTime) throws MediaException
    {
        long time = 0;
        boolean negativeTime = false;
        // Clamping happens before taking the lock: a negative request becomes 0, and with a known
        // duration a later request is cut to it, e.g. 9,000,000 with duration 6,000,000 seeks to
        // 6,000,000.
        if (aTime < 0)
        {
            aTime = 0;
            negativeTime = true;
        }

        long duration = getDuration();
        if ((duration >= 0) && (aTime > duration))
        {
            aTime = duration;
        }

        synchronized (iBlockingOperation.getLock())
        {
            checkRealized();
            if (iDataUtility != null)
            {
                time = iDataUtility.setPosition(aTime);
            }
            // A data utility result of -1 hands the seek to the native player; these three native
            // results become an unsupported-operation exception, and any other value goes through
            // NativeError.check.
            if (time == -1)
            {
                time = _setPosition(iHandle, aTime);
                if (time == NativeError.KErrNotReady || time == NativeError.KErrNotSupported || time == -1)
                {
                    throw new MediaException(
                            "player does not support setMediaTime");
                }
                NativeError.check(time);
            }
        }

        // Re-anchors the fallback clock to the new position, e.g. seeking to 2,000,000 µs at
        // 10,000 ms sets iStartTime to 8,000,000.
        iStartTime = System.currentTimeMillis() * MICROSECONDS_IN_A_MILLISECOND
                - time;
        iIsMediaTimeSet = true;
        return time;
    }

    public long getMediaTime()
    {
        synchronized (iBlockingOperation.getLock())
        {
            checkOpen();
            long mediaTime = 0;

            // If the media time is yet to be set then return unknown time
            if ((iState == Player.REALIZED) && !iIsMediaTimeSet) {
                return TIME_UNKNOWN;
            }
            // Position sources are tried in order: data utility, native player, then a clock
            // computed from the stored wall-clock times; -1 from a source means it cannot answer.
            if (iDataUtility != null)
            {
                mediaTime = iDataUtility.getPosition();
            }

            if (mediaTime == -1)
            {
                mediaTime = _getPosition(iHandle);
            }
            if (mediaTime == -1) // still
            {
                // Stopped players report the time frozen at the stop, never-started ones 0, and
                // started ones the time elapsed since iStartTime.
                if (getState() != Player.STARTED) // not started or stopped
                {
                    if (iStopped)
                    {
                        mediaTime = iEndTime - iStartTime;
                    }
                    else
                    {
                        mediaTime = 0; // not started
                    }
                }
                else
                {
                    mediaTime = System.currentTimeMillis()
                            * MICROSECONDS_IN_A_MILLISECOND - iStartTime;
                }
            }
            return mediaTime;
        }
    }

    public int getState()
    {
        synchronized (iBlockingOperation.getLock())
        {
            return iState;
        }
    }

    public long getDuration()
    {
        synchronized (iBlockingOperation.getLock())
        {
            checkOpen();
            // Try getting duration from the DataUtility first.
            if (iDuration == -1)
            {
                if (iDataUtility != null)
                {
                    iDuration = iDataUtility.getDuration();
                }

                // If the DataUtility can't provide Duration (e.g. Tone player),
                // get from server end
                if (iDuration == -1)
                {
                    if (iHandle != 0)
                    {
                        iDuration = _getDuration(iHandle);
                    }
                }
            }
            return iDuration;
        }
    }

    public String getContentType()
    {
        synchronized (iBlockingOperation.getLock())
        {
            // Requires a realized player even though the type comes straight from the data source.
            checkRealized();
            return iDataSource.getContentType();
        }
    }

    public void setLoopCount(int aCount)
    {
        // Zero is rejected before any state check; any other value, negatives included, is stored
        // and read only at end of media.
        if (aCount == 0)
        {
            throw new IllegalArgumentException("Loop count is 0");
        }
        synchronized (iBlockingOperation.getLock())
        {
            checkOpen();
            checkNotStarted();
            iLoopCount = aCount;
        }
    }

    public void addPlayerListener(PlayerListener aPlayerListener)
    {
        checkOpen();
        // Null listeners are ignored; the first listener creates the list.
        if (aPlayerListener != null)
        {
            if(iListeners == null)
                iListeners = new ListenerList(aPlayerListener, null);
            else
                iListeners.addListener(aPlayerListener);
        }
    }

    public void removePlayerListener(PlayerListener aPlayerListener)
    {
        checkOpen();
        // The returned list replaces the head, since removal may change the first node.
        if(iListeners != null)
            iListeners = iListeners.removeListener(aPlayerListener);
    }

    // Control interface methods

    public void setTimeBase(TimeBase aMaster) throws MediaException
    {
        checkRealized();
        checkNotStarted();
        // A null master restores the system time base; in both cases the player must be realized
        // and not started.
        if (aMaster == null)
        {
            iTimeBase = Manager.getSystemTimeBase();
        }
        else
        {
            iTimeBase = aMaster;
        }
    }

    public TimeBase getTimeBase()
    {
        checkRealized();
        return iTimeBase;
    }

    // Other methods

    public int getNativeHandle()
    {
        // A handle of 0 means no native player exists yet or it was disposed in
        // registeredFinalize.
        if (iHandle == 0)
        {
            throw new RuntimeException("Player handle is null");
        }
        return iHandle;
    }

    public int getControlNativeHandle()
    {
        // Controls are refused the handle once an error has been posted, even while the handle is
        // still set.
        if (iError)
        {
            throw new RuntimeException("Error event posted");
        }
        return getNativeHandle();
    }

    /**
     * Called by the data utility during realize (e.g. the tone utility) and by registeredFinalize
     * to reset the handle to 0.
     */
    void setNativeHandle(int aHandle)
    {
        iHandle = aHandle;
    }

    public DataFetchingUtility getDataFetchingUtility()
    {
        return iDataUtility;
    }

    private void checkNotStarted()
    {
        synchronized (iBlockingOperation.getLock())
        {
            if (iState == Player.STARTED)
            {
                throw new IllegalStateException("Player is already started");
            }
        }
    }

    private void checkRealized()
    {
        synchronized (iBlockingOperation.getLock())
        {
            checkOpen();
            if (iState == Player.UNREALIZED)
            {
                throw new IllegalStateException("Player is unrealized");
            }
        }
    }

    private void checkOpen()
    {
        synchronized (iBlockingOperation.getLock())
        {
            if (iState == Player.CLOSED)
            {
                throw new IllegalStateException("Player is already closed");
            }
        }
    }

    /**
     * Passes for PREFETCHED and STARTED; throws for closed, unrealized or realized players.
     */
    public void checkPrefetched()
    {
        synchronized (iBlockingOperation.getLock())
        {
            checkRealized();
            if (iState == Player.REALIZED)
            {
                throw new IllegalStateException("Player is not prefetched");
            }
        }
    }

    public void reportEvent(String aEvent, Object aEventData,
            boolean aReattachThread)
    {
        if (aEvent != null) // don't check the state, because the player may be
                            // closed.
        {
            // Native callbacks pass true so the calling thread joins the MIDlet's thread group
            // before listener code runs; callers that already reattached pass false.
            if(aReattachThread)
                reattachThread();

            PlayerListener listener = null;
            // Listeners run in list order on the caller's thread, and an exception from one stops
            // delivery to the rest.
            for(ListenerList list = iListeners;list != null;list = list.getNext())
            {
                listener = (PlayerListener)list.getListener();
                listener.playerUpdate(this,aEvent,aEventData);
            }

        }
    }

    private void notifyClosedCallBack()
    {
        // Listeners hear CLOSED before the native handle is released.
        reportEvent(PlayerListener.CLOSED,null, true);
        registeredFinalize();
    }

    private void notifyOperationCompletedCallBack(int aError)
    {
        // Wakes the thread waiting in start or stop and hands it the native result code.
        iBlockingOperation.notifyCompleted(aError);
    }

    private void notifyVolumeChangedCallBack()
    {
        reattachThread();
        // The event data is the player's VolumeControl, looked up by name.
        reportEvent(PlayerListener.VOLUME_CHANGED,
                getControl("VolumeControl"), false);
    }

    private void notifySizeChangedCallBack()
    {
        reattachThread();
        // The event data is the player's VideoControl, looked up by name.
        reportEvent(PlayerListener.SIZE_CHANGED,
                getControl("VideoControl"), false);
    }

    void notifyErrorCallBack(int aError)
    {
        // -3 is the native cancel code, which is not reported as an error
        if ((aError != 0) && (aError != -3))
        {
            // This has to happen before close, in case the error event
            // calls back into close. Otherwise close may not perform a
            // manual finalization.
            iError = true;
            // The error is reported before the OOM check, so listeners hear it even if
            // checkOOMOnly throws.
            notifyErrorCallBack(NativeError.errorMessage(aError));
            NativeError.checkOOMOnly(aError);
        }
    }

    void notifyErrorCallBack(String aMessage)
    {
        // This has to happen before close, in case the error event
        // calls back into close. Otherwise close may not perform a
        // manual finalization.
        iError = true;

        // We need to reattach the thread so that any low-memory objects
        // are kept alive after the close() is done (because the reference in
        // the OOMUtil will be weak)
        reattachThread();
        // Closing before reporting means listeners receiving ERROR already see a CLOSED player;
        // notifyEndOfMediaCallBack also uses this path for loop failures.
        close();
        reportEvent(PlayerListener.ERROR, aMessage, false);
    }

    void notifyRecordErrorCallBack(int aError)
    {
        // -3 is the native cancel code, which is not reported as an error
        if ((aError != 0) && (aError != -3))
        {
            // This has to happen before close, in case the error event
            // calls back into close. Otherwise close may not perform a
            // manual finalization.
            iError = true;

            // We need to reattach the thread so that any low-memory objects
            // are kept alive after the close() is done (because the reference
            // in the OOMUtil will be weak)
            reattachThread();
            // The record control is reset before close, because close sets iControls to null.
            try
            {
                ((RecordControl)getControl("RecordControl")).reset();
            }
            catch (java.io.IOException e)
            {
                // There is nothing we can do here
            }
            close();
            reportEvent(PlayerListener.RECORD_ERROR, NativeError
                    .errorMessage(aError), false);
            NativeError.checkOOMOnly(aError);
        }
    }

    private void notifyLongEventCallBack(int aEvent, long aPosition)
    {
        // The native position is boxed as the default event data, and attachThread tells
        // reportEvent to reattach unless a branch already did.
        boolean attachThread = true;
        Object eventData = new Long(aPosition);
        String eventString = null;
        switch (aEvent)
        {
        case ERECORD_STOPPED:
            // After an error, RECORD_STOPPED is suppressed: eventString stays null and reportEvent
            // ignores a null event.
            if (!iError)
            {
                eventString = PlayerListener.RECORD_STOPPED;
            }
            break;

        case ERECORD_STARTED:
            eventString = PlayerListener.RECORD_STARTED;
            break;

        case ESTARTED:
            eventString = PlayerListener.STARTED;
            break;

        case ESTOPPED:
            if (!iError)
            {
                eventString = PlayerListener.STOPPED;
                // A native position of -1 is replaced by the last measured play time, e.g.
                // iEndTime 7,500,000 and iStartTime 5,000,000 give 2,500,000; a negative
                // difference falls back to -1.
                if (((Long)eventData).longValue() == -1)
                {
                    long mediaTime = iEndTime - iStartTime;
                    if (mediaTime >= 0)
                    {
                        eventData = new Long(mediaTime);
                    }
                    else
                    {
                        eventData = new Long(-1);
                    }
                }
            }
            break;

        case EDURATION_UPDATED:
            eventString = PlayerListener.DURATION_UPDATED;
            // Refreshes the cached duration so getDuration returns the new value.
            iDuration = aPosition;
            break;

        case EBUFFERING_STARTED:
            eventString = PlayerListener.BUFFERING_STARTED;
            break;

        case EBUFFERING_STOPPED:
            eventString = PlayerListener.BUFFERING_STOPPED;
            break;

        case ESTOPPED_AT_TIME:
            synchronized (iBlockingOperation.getLock())
            {
                // As this event is not waited by any operation.
                // This may cause the state variable to remain in stale state.
                // Set the state explicitly to prefetched, which should occur
                // in any case if stopTime control works properly.
                iState = PREFETCHED;
            }
            reattachThread();
            attachThread = false;
            // Sets the stop time to Long.MAX_VALUE once it has been reached; a player without a
            // StopTimeControl skips this.
            StopTimeControl stopTime = (StopTimeControl)getControl("StopTimeControl");
            if(stopTime != null)
                stopTime.setStopTime(Long.MAX_VALUE);
            eventString = PlayerListener.STOPPED_AT_TIME;
            break;
        default:
            // Unknown codes close the player and are reported as ERROR with a fixed message.
            close();
            eventString = PlayerListener.ERROR;
            eventData = EVENT_NOT_SUPPORTED;
            break;
        }
        reportEvent(eventString,eventData,attachThread);
    }

    private void notifyEndOfMediaCallBack()
    {
        long duration = 0;
        boolean error = false;
        boolean loopCountStart = false;

        // Reattach the thread so that any low-memory objects are left
        // as this MIDlet's property
        reattachThread();

        synchronized (iBlockingOperation.getLock())
        {
            // A player already at PREFETCHED or below still gets its loop count updated and
            // iEndTime set, but no event or restart.
            boolean stoppedBeforeEnd = iState <= PREFETCHED;
            duration = getDuration();
            // e.g. duration 6,000,000 with iStartTime 5,000,000 gives iEndTime 11,000,000, so the
            // clock fallback reports the full duration.
            iEndTime = duration + iStartTime;
            // A count of 3 becomes 2 and restarts, a negative count restarts unchanged, and 1 ends
            // playback; without loop support any count other than 1 is an error.
            if (iLoopCount != 1)
            {
                if (iSupportsLoop)
                {
                    if (iLoopCount > 1)
                    {
                        iLoopCount--;
                    }
                    loopCountStart = true;
                }
                else
                {
                    error = true;
                }
            }
            if (stoppedBeforeEnd)
            {
                return;
            }
            iState = PREFETCHED;
            iStopped = false;
            iStopRequest = false;
        }

        // Listeners are notified outside the lock, so they may call stop, which sets iStopRequest
        // and prevents the restart below.
        reportEvent(PlayerListener.END_OF_MEDIA, new Long(duration), false);

        synchronized (iBlockingOperation.getLock())
        {
            if ((iState == PREFETCHED) && !iStopRequest && loopCountStart)
            {
                try
                {
                    start();
                }
                catch (MediaException ex)
                {
                    error = true;
                }
            }
        }

        // A stop requested while the player was already PREFETCHED paused nothing, so STOPPED is
        // reported here instead.
        if (iStopRequest && !iStopped)
        {
            reportEvent(PlayerListener.STOPPED, new Long(duration), false);
            iStopRequest = false;
        }
        if (error)
        {
            // An unsupported loop or a failed restart closes the player through the error path.
            notifyErrorCallBack(LOOP_NOT_SUPPORTED);
        }
    }

    /**
     * Reattach the running thread of control to this MIDlet's threadgroup so
     * that any newly allocated low-memory objects (e.g. the thread's stack) are
     * left as this MIDlet's property.
     */
    protected void reattachThread()
    {
        // Get the running thread
        Thread thread = Thread.currentThread();

        // Reattach the thread to this MIDlet's threadgroup
        com.galrara.lcdjava.lang.ThreadExtensions.setThreadGroup(thread, iMIDletInstance.getThreadGroup());
    }

    MIDletInstance getMIDletInstance()
    {
        return iMIDletInstance;
    }

    void setMediaData(String aLocator, String aMimeType)
                        throws MediaException
    {
        // If the locator is not specified, use the mime type to decode the
        // extension (used by the server for identifying plug-ins)
        if (aLocator == null)
        {
            aLocator = PlayerFactory.getExtensionFromMimeType(aMimeType);
        }

        // The native player receives the locator or derived extension plus the MIME type;
        // checkReturnCode turns a failing result into an exception.
        int result = _setMediaData(iHandle, aLocator, aMimeType);
        MMAPIUtils.checkReturnCode(result, "PlayerImpl.setMediaData");
    }

    protected void checkStateForGetControl()
    {
        // Controls can be fetched only from an open, realized player.
        checkRealized();
    }

    private void registeredFinalize()
    {
        synchronized (iBlockingOperation.getLock())
        {
            // Setting the error flag first makes close call back into this method. The inner call
            // disposes the handle, and this outer call then finds iDisposed already set.
            iError = true;
            // An unrealized player is only disposed here, not closed; iDisposed keeps the dispose
            // from running twice across the finalizer and the close or error paths.
            if(getState() != Player.CLOSED && getState() != Player.UNREALIZED)
            {
                close();
            }
            if(!iDisposed)
            {
                // Only a positive handle is disposed and unregistered from PlayerFactory; it is
                // then zeroed, so getNativeHandle throws afterwards.
                if(iHandle > 0)
                {
                    _dispose(iHandle);
                    PlayerFactory.playerClosed(this);
                    setNativeHandle(0);
                }
                iDisposed = true;
            }
        }
    }

    /*-----------------------------------------------------------------------------------------*\
     *                                 Synchronous native methods.                             *
     \*-----------------------------------------------------------------------------------------*/

    private native int  _resume(int aHandle);

    /**
     * Completion of the pause arrives later through notifyOperationCompletedCallBack, which stop
     * waits for.
     */
    private native void  _pause(int aHandle);

    private native void  _close(int aHandle, boolean aIsCloseFromJava);

    /**
     * Returns the new position or a negative code, which setMediaTime interprets.
     */
    private native long _setPosition(int aHandle, long aPosition);

    /**
     * A result of -1 makes getMediaTime fall back to its clock.
     */
    private native long _getPosition(int aHandle);

    private native long _getDuration(int aHandle);

    private native void _dispose(int aHandle);

    /*-----------------------------------------------------------------------------------------*\
     *                                  General Native Methods                                 *
     \*-----------------------------------------------------------------------------------------*/

    private native int[] _getControlCodeArray(int aHandle);

    /**
     * Takes the locator or extension, then the MIME type, in that order.
     */
    private native int _setMediaData(int aHandle, String aType, String aMime);

}
