/*
 * Creates and opens the native player behind a PlayerImpl at realize time, and supplies do-nothing
 * or -1 defaults for the later lifecycle steps. realize asks PlayerFactory for a player type. For
 * the default type it inspects the locator string itself; for any other type it switches on the
 * type code. Recorder players are then opened through openDataSource, which registers this object
 * with the native side, starts an asynchronous open and blocks on this object's monitor until
 * notifyBlockingOperationCompletedCallBack arrives. iOperationResult carries that callback's code
 * to the waiting thread.
 */
package com.galrara.mmapi;

import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.DataSource;

/**
<p> A <code>DataFetchingUtility</code> class hands over data to the 
    media playing functionality of a <code>PlayerImpl</code> objects.
 */
public class DataFetchingUtility implements PlayerOpener
{
    /** Generic data handling behaviour. */
    public static final int DEFAULT_PLAYER_BEHAVOUR = 0;
    /** Generic audio player for all audio formats. */
    public static final int GENERIC_AUDIO_PLAYER = 2;
    /** Video player for audio and video formats. */
    public static final int VIDEO_PLAYER = 3;
    /** Audio streaming player for .au files. */
    public static final int AUSTREAMING_PLAYER = 4;
    /** Audio MIDI player for MMF files and .midi files. */
    public static final int AUDIOMIDI_PLAYER = 8;
    /** Audio tone player for tone sequences. */
    public static final int AUDIOTONE_PLAYER = 9;
    /** Recorder player for camera. */
    public static final int CAMERARECORDER_PLAYER = 10;
    /** Recorder player for audio. */
    public static final int AUDIORECORDER_PLAYER = 11;
    /** Recorder player for other capture locators. */
    public static final int UNKNOWNRECORDER_PLAYER = 12;

    /**
     * Reference to PlayerImpl object.
     */
    protected PlayerImpl iPlayer;

    /**
     * Reference to DataSource object.
     */
    protected DataSource iDataSource;

    /**
     * Return code of blocking operation.
     */
    protected int iOperationResult;

    /**
     * Set when the blocking operation's callback has arrived; a waiter waits until it is set.
     */
    private boolean iOperationCompleted;

    /**
     * Constructor.
     *
     * @param aPlayer a <code>PlayerImpl</code> object.
     * @param aDataSource a <code>DataSource</code> object.
     */
    DataFetchingUtility(PlayerImpl aPlayer, DataSource aDataSource)
    {
        // Both references are kept as given with no null check, so realize later dereferences
        // iDataSource directly.
        iPlayer = aPlayer;
        iDataSource = aDataSource;
    }

    /**
     * Called at realize.
     *
     * @throws MediaException if realize fails.
     */
    void realize() throws MediaException
    {
        int playerType;
        int handle = 0;        
        // A null locator is passed on unchanged; realizeDefaultBehaviour returns 0 for it.
        String locator = iDataSource.getLocator();

        // check player type
        playerType = PlayerFactory.getPlayerType(locator, iDataSource.getContentType());

        // The default type code 0 hands the choice to the locator checks in
        // realizeDefaultBehaviour; every other code goes to the switch in realizeSelectPlayer.
        if (playerType == DEFAULT_PLAYER_BEHAVOUR)
        {
            handle = realizeDefaultBehaviour(locator);
        }
        else
        {
            handle = realizeSelectPlayer(locator, playerType);
        }

        // Any negative code from creation or from openDataSource reaches this check. The handle is
        // stored only when positive, so a 0 left by an unmatched locator, or by a type with no
        // creation step, leaves the player without a native handle.
        MMAPIUtils.checkReturnCode(handle, "DFU.realize");

        if (handle > 0)
        {
            iPlayer.setNativeHandle(handle);
        }
    }

    /**
     * Called at realize.
     *
     * @param aLocator String containing helper locator.
     * @return <code>int</code> native handle.
     * @throws MediaException if error occurs.
     */
    int realizeDefaultBehaviour(String aLocator) throws MediaException
    {
        int handle = 0;

        if (aLocator != null)
        {
            if (aLocator.equals(MMAPIConstants.DEVICE_LOCATOR_PREFIX + "tone"))
            {
                // create audio tone player
                handle = PlayerFactory.createAudioTonePlayer(iPlayer,
                                                             this,
                                                             MMAPIConstants.TONE_DEVICE_LOCATOR);
            }
            else if (aLocator.equals(MMAPIConstants.DEVICE_LOCATOR_PREFIX + "midi"))
            {
                // create audio MIDI player
                handle = PlayerFactory.createAudioMIDIPlayer(iPlayer,
                                                             this,
                                                             MMAPIConstants.MIDI_DEVICE_LOCATOR);
            }
            else if (aLocator.startsWith(MMAPIConstants.CAPTURE_LOCATOR_PREFIX))
            {
                // capture://video
                if (aLocator.substring(MMAPIConstants.CAPTURE_LOCATOR_PREFIX.length()).startsWith(
                        MMAPIConstants.VIDEO))
                {
                    // gather parameters and create camera recorder
                    String params = aLocator.substring(MMAPIConstants.CAPTURE_LOCATOR_PREFIX.length()
                                                       + MMAPIConstants.VIDEO.length());

                    handle = PlayerFactory.createCameraRecorder(iPlayer, params);

                    // Only a positive handle from the factory is opened; a zero or negative one is
                    // returned as is. On failure, openDataSource disposes the native player itself
                    // and returns the negative code.
                    if (handle > 0)
                    {
                        handle = openDataSource(handle);
                    }
                }
                else if (aLocator.substring(MMAPIConstants.CAPTURE_LOCATOR_PREFIX.length()).startsWith(
                             MMAPIConstants.AUDIO))
                {
                    // gather parameters and create audio recorder
                    String params = aLocator.substring(MMAPIConstants.CAPTURE_LOCATOR_PREFIX.length()
                                                       + MMAPIConstants.AUDIO.length());
                    handle = PlayerFactory.createAudioRecorder(iPlayer, params);

                    if (handle > 0)
                    {
                        handle = openDataSource(handle);
                    }
                }
                else
                {
                    handle = PlayerFactory.createUnknownRecorder(iPlayer, aLocator, this);

                    if (handle > 0)
                    {
                        handle = openDataSource(handle);
                    }
                    // Only this branch throws here. A negative handle from the video or audio
                    // branches is returned and left to the check in realize.
                    if (handle < 0)
                    {
                        throw new MediaException("wrong capture locator handle="
                                                 + handle + " realize");
                    }
                }
            }
        }

        return (handle);
    }

    /**
     * Creates player given objects type.
     *
     * @param aLocator the locator string.
     * @param aPlayerType <code>int</code> constant for the wanted player type.
     * @return <code>int</code> native handle.
     * @throws MediaException if error occurs.
     */
    int realizeSelectPlayer(String aLocator, int aPlayerType) throws MediaException
    {
        // Stays 0 for the default, generic audio, streaming and video codes, and for any code not
        // listed, since those cases create nothing here.
        int handle = 0;

        switch (aPlayerType)
        {
        case DEFAULT_PLAYER_BEHAVOUR:

            break;

        case GENERIC_AUDIO_PLAYER:

            break;

        case AUSTREAMING_PLAYER:

            break;

        case VIDEO_PLAYER:

            break;

        case AUDIOMIDI_PLAYER:

            // create audio MIDI player
            handle = PlayerFactory.createAudioMIDIPlayer(iPlayer,
                                                         this,
                                                         MMAPIConstants.MIDI_DEVICE_LOCATOR);
            break;

        case AUDIOTONE_PLAYER:

            // create audio tone player
            handle = PlayerFactory.createAudioTonePlayer(iPlayer,
                                                         this,
                                                         MMAPIConstants.TONE_DEVICE_LOCATOR);
            break;

        case CAMERARECORDER_PLAYER:

            // gather parameters and create camera recorder
            String params = aLocator.substring(MMAPIConstants.CAPTURE_LOCATOR_PREFIX.length()
                                               + MMAPIConstants.VIDEO.length());
            handle = PlayerFactory.createCameraRecorder(iPlayer, params);

            if (handle > 0)
            {
                handle = openDataSource(handle);
            }
            break;

        case AUDIORECORDER_PLAYER:

            // gather parameters and create audio recorder
            params = aLocator.substring(MMAPIConstants.CAPTURE_LOCATOR_PREFIX.length()
                                        + MMAPIConstants.AUDIO.length());
            handle = PlayerFactory.createAudioRecorder(iPlayer, params);

            if (handle > 0)
            {
                handle = openDataSource(handle);
            }
            break;

        // As in the unknown-capture branch of realizeDefaultBehaviour, the full locator is passed,
        // and a negative result from creation or opening is thrown rather than returned.
        case UNKNOWNRECORDER_PLAYER:

            handle = PlayerFactory.createUnknownRecorder(iPlayer, aLocator, this);

            if (handle > 0)
            {
                handle = openDataSource(handle);
            }
            if (handle < 0)
            {
                throw new MediaException(
                    "wrong capture locator handle=" + handle + " realize");
            }
            break;
        }

        return (handle);
    }


    /**
     * Called at prefetch.
     * @throws MediaException if prefetch fails.
     */
    void prefetch() throws MediaException
    {
        // default does nothing.
    }

     /**
     * Called at resume.
     */
    void resume()
    {
        // default does nothing.
    }

    /**
     * Called at pause.
     */
    void pause()
    {
        // default does nothing.
    }

    /**
     * Called at deallocate.
     * @throws MediaException if deallocate fails.
     */
    void deallocate() throws MediaException
    {
        // default does nothing.
    }

    /**
     * Closes utility.
     */
    void close()
    {
        // default does nothing.
    }

    /**
     * Called at setMediaTime.
     * @param aTime the wanted time.
     * @return <code>long</code> position.
     */
    long setPosition(long aTime)
    {
        // -1 is the value of Player.TIME_UNKNOWN in JSR-135, so by default callers see the
        // position as unknown.
        return (-1);
    }

    /**
     * Called at getMediaTime.
     * @return <code>long</code> media time.
     */
    long getPosition()
    {
        // Same -1 as setPosition: the media time is reported as unknown.
        return (-1);
    }

    /**
     * Called at getDuration.
     * @return <code>long</code> media clip duration.
     */
    long getDuration()
    {
        // -1 again, so the duration is reported as unknown.
        return (-1);
    }

    /**
     * Called from native side when blocking operation completes.
     * @param aError return code for operation.
     */
    public void notifyBlockingOperationCompletedCallBack(int aError)
    {
        // This lock cannot be taken while a waiter still holds it between starting the native
        // operation and calling wait(), so a result is never delivered before the wait begins.
        synchronized (this)
        {
            // Stored before notify, so the woken thread reads this code once it reacquires the
            // monitor. The value stays until the next callback overwrites it.
            iOperationResult = aError;
            iOperationCompleted = true;
            // notify wakes at most one thread waiting on this object.
            notify();
        }
    }

    /**
     * Waits until the callback of the blocking operation just started arrives. The caller holds
     * this object's monitor from starting the operation, so the callback cannot come before the
     * wait; an interrupt does not end the wait, as the operation's own result is still to come.
     */
    protected final void waitForOperation()
    {
        iOperationCompleted = false;
        while (!iOperationCompleted)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ex1)
            {
            }
        }
    }

    /**
     * Sets PlayerOpener object and opens DataSource.
     * @param aPlayerHandle native handle.
     * @return <code>int</code> native handle.
     */
    private int openDataSource(int aPlayerHandle)
    {
        // The input handle is returned unchanged on success; on any failure it becomes the
        // negative code and the native player is disposed.
        int handle = aPlayerHandle;

        // prepares and opens datasource
        int error = _setPlayerOpener(aPlayerHandle);

        // A negative registration result skips opening and goes straight to the dispose branch
        // below, e.g. -5 disposes the player and returns -5.
        if (error >= 0)
        {
            // The open call and the wait share one synchronized block, so the completion callback,
            // which needs the same monitor, cannot run until wait() has released it.
            synchronized (this)
            {
                error = _openDataSource(aPlayerHandle);

                // When _openDataSource fails synchronously there is no wait; error is tested below
                // before iOperationResult, which then still holds an older value.
                if (error >= 0)
                {
                    waitForOperation();
                }
            }

            // The synchronous error is checked first, then the asynchronous result. For example,
            // if the open call returns 0 and the callback later reports -2, the player is disposed
            // and -2 is returned.
            if (error < 0)
            {
                _dispose(aPlayerHandle);

                handle = error;
            }
            else if (iOperationResult < 0)
            {
                _dispose(aPlayerHandle);

                handle = iOperationResult;
            }
        }
        else
        {
            _dispose(handle);
            handle = error;
        }
        return handle;
    }

    // Set PlayerOpener object to native side.
    protected final native int _setPlayerOpener(int aPlayerHandle);

    // Open data source in native side.
    private native int _openDataSource(int aPlayerHandle);

    // Dispose native player side.
    private native void _dispose(int aPlayerHandle);

}// DataFetchingUtility
