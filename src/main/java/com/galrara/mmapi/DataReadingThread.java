/*
 * Feeds a SourceStream to the native player in fixed-size chunks on its own thread. The
 * constructor picks buffer size and count from system properties, falling back to constants, and
 * sends them to the native side. run reads a chunk, requests an empty native buffer, and waits on
 * this object until notifyEmptyBufferCallBack reports the outcome before writing the chunk.
 * stopReading, called from another thread, sets a flag and cancels a pending request; the three
 * boolean fields are shared between these threads under this object's monitor.
 */
package com.galrara.mmapi;

import com.galrara.util.NativeError;

import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.protocol.SourceStream;

/**
 * <code>DataReadingThread</code> is a thread class for reading data in
   streaming mode.
 */

final class DataReadingThread extends Thread
{

    /**
     * Reference to <code>PlayerImpl</code> object using this DataReadingThread.
     */
    private PlayerImpl iPlayer;

    /**
     * Reference to the SourceStream object used to read data
     * from the DataSource.
     */
    private SourceStream iSourceStream;

    /**
     * Read buffer size.
     */
    private int iBufferSize;

    /**
     * Boolean to indicate if buffer is available.
     */
    private boolean iBufferAvailable = true; // default

    /**
     * Boolean to indicate if thread is stopped.
     */
    private boolean iStopped;

    /**
     * Boolean to indicate if buffer request is pending.
     */
    private boolean iRequestPending;

    /**
     * Constructor.
     */
    DataReadingThread(PlayerImpl aPlayer, SourceStream aStream) throws MediaException
    {
        iPlayer = aPlayer;
        iSourceStream = aStream;

        // read buffer setttings, use default values if fails
        try
        {
            // Integer.parseInt throws NumberFormatException for a missing (null) property as well
            // as for non-numeric text, so both cases leave iBufferSize at 0.
            iBufferSize = Integer.parseInt(System.getProperty(
                                               "com.galrara.mmapi.audio.basic.buffer.size"));
        }
        catch (NumberFormatException ex1)
        {
        }

        // Zero or negative sizes, e.g. "0" or "-3", are replaced by the 4096-byte default.
        if (iBufferSize < 1)
        {
            iBufferSize = MMAPIConstants.DEFAULT_BUFFER_SIZE;
        }

        int bufferNumber = 0;

        try
        {
            // Same rules as the size: a missing or malformed value, or one below 1, gives the
            // default of 10 buffers.
            bufferNumber = Integer.parseInt(System.getProperty(
                                                "com.galrara.mmapi.audio.basic.buffer.number"));
        }
        catch (NumberFormatException ex2)
        {
        }

        if (bufferNumber < 1)
        {
            bufferNumber = MMAPIConstants.DEFAULT_BUFFER_NUMBER;
        }

        // set buffer settings for player
        int error = _setBufferingParameters(aPlayer.getNativeHandle(),
                                            iBufferSize, bufferNumber);

        // The player's native handle must already be set, since the parameters are sent to it from
        // this constructor.
        MMAPIUtils.checkReturnCode(error);
    }

    /**
     * Actual data reading loop.
     */
    public void run()
    {
        // Allocated once per run and reused for every chunk; its length caps the bytes written
        // into one native buffer.
        byte[] buffer = new byte[ iBufferSize ];

        int count = 0;
        int error = 0;

        // The monitor is held for the whole loop and released only inside wait(). Because stop()
        // and notifyEmptyBufferCallBack are both synchronized on this, they can run only while
        // this thread waits or after the loop.
        synchronized (this)
        {
            try
            {
                // The loop ends on a negative request code, a stop, an unavailable buffer, or a
                // count of -1, which the code below treats as end of data.
                while (error >= 0 && !iStopped && iBufferAvailable && count != -1)
                {
                    // read data from source stream to buffer
                    count = MMAPIUtils.fillBufferRead(iSourceStream, buffer);

                    if (count != -1)
                    {
                        // request an empty buffer to write
                        error = _requestEmptyBuffer(iPlayer.getNativeHandle());
                        if (error >= 0)
                        {
                            // wait for the empty buffer request to be fulfilled
                            iRequestPending = true;
                            // iRequestPending is true only during this wait, which tells stop()
                            // that a native request is outstanding and must be cancelled.
                            wait();
                            iRequestPending = false;

                            // Rechecked after waking because the callback may have reported
                            // failure or stop() may have run during the wait. In either case the
                            // chunk is dropped and the loop ends.
                            if (iBufferAvailable && !iStopped)
                            {
                                // write data to empty buffer
                                _writeDataToEmptyBuffer(iPlayer.getNativeHandle(), buffer, count);
                            }
                        }
                    }
                }
            }
            catch (IOException ex)
            {
                iPlayer.reportEvent(PlayerListener.ERROR, ex.getMessage(), true);
            }
            catch (InterruptedException ex2)
            {
                iPlayer.reportEvent(PlayerListener.ERROR, ex2.getMessage(), true);
            }
        }

        // A negative native code is reported as a player error. A stop or an unavailable buffer
        // reports nothing, and only end of data tells the native side that reading finished.
        if (error < 0)
        {
            iPlayer.reportEvent(PlayerListener.ERROR,
                                NativeError.errorMessage(error), true);
        }
        else if (count == -1)
        {
            _dataReadingFinished(iPlayer.getNativeHandle());
        }
    }

    /**
     * Called to stop the data reading thread.
     * Cancels empty buffer request and notifies the thread.
     * This function is called from another thread than the thread running
     * this class instance, the player thread.
     */
    synchronized void stopReading()
    {
        // The cancelled request never calls back, so the waiting thread is woken here and sees
        // the flag.
        iStopped = true;

        if (iRequestPending)
        {
            _cancelEmptyBufferRequest(iPlayer.getNativeHandle());
        }
        notify();
    }

    /**
     * Called from native side when empty buffer request completes.
     * @param aError return code for empty buffer request.
     */
    void notifyEmptyBufferCallBack(int aError)
    {
        synchronized (this)
        {
            // Only a code of exactly 0 marks the buffer available. Any other value, for example 1
            // or -1, ends the loop after this wake-up.
            iBufferAvailable = (aError == 0);

            notify();
        }
    }

    /**
     * Sets buffering parameters.
     *
     * @param aPlayerHandle native player handle.
     * @param aSize buffer size.
     * @param aNumber number of buffers.
     * @return <code>int</code> error value.
     */
    private native int _setBufferingParameters(int aPlayerHandle,
            int aSize, int aNumber);

    /**
     * Requests an empty buffer.
     *
     * @param aPlayerHandle native player handle.
     * @return <code>int</code> error value.
     */
    private native int _requestEmptyBuffer(int aPlayerHandle);


    /**
     * Cancels an empty buffer request.
     *
     * @param aPlayerHandle native player handle.
     */
    private native void _cancelEmptyBufferRequest(int aPlayerHandle);


    /**
     * Writes data to buffer.
     *
     * @param aPlayerHandle native player handle.
     * @param aBuffer byte array containing the new data.
     * @param aCount amount of data to write from byte array.
     */
    private native void _writeDataToEmptyBuffer(
        int aPlayerHandle, byte[] aBuffer, int aCount);

    /**
     * Tells native side that reading stream finished.
     * @param aPlayerHandle native player handle.
     */
    private native void _dataReadingFinished(int aPlayerHandle);
}
