/*
 * Records a player's media into a caller's stream or to a locator, moving between the IDLE,
 * RECORDING and STOPPED states. setRecordStream or setRecordLocation must supply iOutputStream
 * first. startRecord then opens or resumes native recording, stopRecord pauses it, and commit or
 * reset returns the control to IDLE and clears the stream. Native opens finish asynchronously:
 * they are started under iThisLock, then waited on with waitForCompletion and read with getResult.
 * When native code takes the location itself, iMMFDataHandling is set until commit or reset, and
 * commit copies nothing; otherwise commit pulls the recorded bytes from native code into the stream in 4096-byte chunks.
 */
package com.galrara.mmapi.control;

import com.galrara.midp.runtime.FileURLHandler;
import com.galrara.midp.runtime.Security;
import com.galrara.mmapi.ControlImpl;
import com.galrara.mmapi.MMAPIConstants;
import com.galrara.mmapi.MMAPIUtils;
import com.galrara.mmapi.PlayerFactory;
import com.galrara.mmapi.PlayerImpl;
import com.galrara.util.NativeError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.RecordControl;

/**
 * Implementation of RecordControl interface.
 * 
 */
public final class RecordControlImpl extends ControlImpl implements RecordControl
{

    /**
     * Recording state: <code>IDLE</code>, <code>RECORDING</code> or
     * <code>STOPPED</code>.
     */
    private int iState = IDLE;
    
    /**
     * These are the numeric codes stored in iState; commit and reset both set it back to IDLE.
     */
    private static final int IDLE = 0;
    private static final int RECORDING = 1;
    private static final int STOPPED = 2;
    
    /**
     * This permission name is checked through Security.ensurePermission before a stream or
     * location is accepted.
     */
    private static final String RECORD_CONTROL_PERMISSION =
        "javax.microedition.media.control.RecordControl";
    
    /** Output stream set with setRecordStream or setRecordLocation. */
    private OutputStream iOutputStream;

    /** Flag whether iOutputStream is created locally. */
    private boolean iOwnOutputStream;

    /** Flag whether iNativePlayer is opened. */
    private boolean iNativePlayerOpened;

    /** Flag whether the native side handles the recorded data. */
    private boolean iMMFDataHandling;


    public RecordControlImpl(PlayerImpl aPlayer)
    {
        super(aPlayer);
    }

    /**
     * @see RecordControl#setRecordStream
     */
    public void setRecordStream(OutputStream aStream)
    {
        // The state is checked under the outer lock, so a stream cannot be replaced once one is
        // set or recording has begun; commit or reset clears iOutputStream to allow a new one.
        synchronized (iThisLock.getLock())
        {
            // Spec throws IllegalStateException when setRecordStream is
            // called on a started RecordControl
            if (iState != IDLE || iOutputStream != null)
            {
                throw new IllegalStateException("setRecordStream");
            }

            if (aStream == null)
            {
                throw new IllegalArgumentException("null stream");
            }
            String operation = "setRecordStream";
            Security.ensurePermission(RECORD_CONTROL_PERMISSION, operation, null);

            // A stream from the caller is not owned, so commit flushes it and neither commit nor
            // reset closes it.
            iOutputStream = aStream;
            iOwnOutputStream = false;
        }

    }

    /**
     * @see RecordControl#setRecordLocation
     */
    public void setRecordLocation(String aLocator)
        throws IOException, MediaException
    {
        synchronized (iThisLock.getLock())
        {
            // Spec throws IllegalStateException when setRecordLocation is
            // called on a started RecordControl.
            if (iState != IDLE || iOutputStream != null)
            {
                throw new IllegalStateException("setRecordLocation");
            }

            if (aLocator == null)
            {
                throw new IllegalArgumentException("null locator");
            }

            int dotPos = aLocator.lastIndexOf('.');
            if (dotPos != -1 && dotPos != aLocator.length())
            {
                PlayerFactory.checkFileExtension(aLocator.substring(dotPos));
            }

            String operation = "setRecordLocation";
            // The permission is checked against the locator as the caller gave it, not against the
            // native path derived below.
            Security.ensurePermission(RECORD_CONTROL_PERMISSION,
                                      operation,
                                      new String[] { aLocator });
            String locator = aLocator;
            // For file URLs, write access is checked through FileURLHandler and the native path
            // replaces the URL in the native open; any other locator is passed on as given.
            if (locator.startsWith(MMAPIConstants.FILE_GCF_PROTOCOL))
            {
                FileURLHandler handler = new FileURLHandler(locator);
                if ((handler.iAccessMode & javax.microedition.io.Connector.WRITE) == 0)
                {
                    throw new SecurityException("Record Control can't write to location");
                }
                locator = handler.iNativePath;
            }

            int error = 0;
            // The inner lock on iThisLock serializes the asynchronous native open. The opener is
            // installed, the open is started, a failure to start is raised through
            // checkReturnCode, and then the thread waits for the completion result.
            synchronized (iThisLock)
            {
                error = _setPlayerOpener(iPlayer.getControlNativeHandle());
                if (error == 0)
                {
                    error = _openRecordLocation(iPlayer.getControlNativeHandle(), locator);
                }

                MMAPIUtils.checkReturnCode(error);

                iThisLock.waitForCompletion();

                error = iThisLock.getResult();
            }

            // error = 0 means the native side will handle the recorded data
            if (error == 0)
            {
                // The recorded data stays on the native side, so this ByteArrayOutputStream only
                // marks that a location is set, and commit skips its data copy in this case.
                iMMFDataHandling = true;
                iNativePlayerOpened = true;
                iOutputStream = new ByteArrayOutputStream();
                iOwnOutputStream = true;
            }
            else
            {
                // If native code cannot open the location, the locator is opened as a Java
                // connection. iNativePlayerOpened stays false, so startRecord opens native
                // recording and commit later copies the data into this stream.
                try
                {
                    iOutputStream = Connector.openOutputStream(aLocator);
                    iOwnOutputStream = true;
                }
                catch (ConnectionNotFoundException cnfEx)
                {
                    // Errors from Connector for a missing connection or a bad argument are
                    // reported as MediaException; other IOExceptions are rethrown unchanged.
                    throw new MediaException(cnfEx.getMessage());
                }
                catch (IllegalArgumentException iaEx)
                {
                    throw new MediaException(iaEx.getMessage());
                }
            }
        }
    }

    private native int _openRecordLocation(int aHandle, String aLocator);

    private native String _contentType(int aHandle);

    private native int _resumeRecording(int aHandle);

    private native int _openAndResumeRecording(int aHandle, String aMIDletPath);

    private native void _pauseRecording(int aHandle);

    private native int _retrieveData(int aHandle, byte[] aToBuffer, int aMaxData);

    private native boolean _isRecordSizeLimitSuported(int aHandle);

    private native int _setRecordSizeLimit(int aHandle, int aNewSize);

    private native void _reset(int aHandle);

    private native void _closeRecorder(int aHandle);

    private native int _setPlayerOpener(int aHandle);
    
    /**
     * @see RecordControl#getContentType
     */
    public String getContentType()
    {
        return _contentType(iPlayer.getControlNativeHandle());
    }

    /**
     * @see RecordControl#startRecord
     */

    public void startRecord()
    {
        synchronized (iThisLock.getLock())
        {
            // Spec throws IllegalStateException when recording is started
            // without having set an output stream.
            if (iOutputStream == null)
            {
                throw new IllegalStateException("startRecord");
            }

            // startRecord on a recording RecordControl has no effect
            if (iState != RECORDING)
            {
                // The first start on the Java data path opens native recording with the MIDlet
                // path. Later starts, and any start after native code has opened the location,
                // only resume recording.
                if (!iMMFDataHandling && !iNativePlayerOpened)
                {
                    int error = 0;
                    
                    synchronized(iThisLock)
                    {
                        error = _setPlayerOpener(iPlayer.getControlNativeHandle());
                        if(error == 0) 
                        {
                            error = _openAndResumeRecording(iPlayer.getControlNativeHandle(),
                                                        MMAPIUtils.getMIDletPath());
                        }
                        // The result of starting the open is checked before the wait, and the
                        // completion result is checked after it.
                        NativeError.check(error);
                        iThisLock.waitForCompletion();

                        error = iThisLock.getResult();
                        NativeError.check(error);
                    }

                    // Set under the outer lock, so later starts resume rather than reopen until
                    // commit or reset clears the flag.
                    iNativePlayerOpened = true;
                }
                else
                {
                    NativeError.check(_resumeRecording(iPlayer.getControlNativeHandle()));
                }

                // This line is reached only if the open or resume checks above did not throw.
                iState = RECORDING;
            }
        }
    }

    /**
     * @see RecordControl#stopRecord
     */
    public void stopRecord()
    {
        synchronized (iThisLock.getLock())
        {
            if (iState == RECORDING)
            {
                // Pausing leaves the native recorder open, so a later startRecord can resume it.
                _pauseRecording(iPlayer.getControlNativeHandle());
                iState = STOPPED;
            }
        }
    }

    /**
     * @see RecordControl#commit
     */
    public void commit() throws IOException
    {
        synchronized (iThisLock.getLock())
        {
            // stopRecord takes the same outer lock again, which works because Java monitors are
            // reentrant; it pauses any active recording before the state is reset.
            stopRecord();
            iState = IDLE;

            OutputStream os = iOutputStream;
            // The field is cleared before any copying, so a new stream can be set after commit
            // even if the copy below throws.
            iOutputStream = null;

            try
            {
                // Data is copied only when Java handles the data path and native recording was opened.
                if (os != null && !iMMFDataHandling && iNativePlayerOpened)
                {
                    //close the recorder, then fetch all recorded data
                    // The player opener is installed before the recorder is closed; a negative result
                    // becomes an IOException that carries NativeError's message.
                    int error = _setPlayerOpener(iPlayer.getControlNativeHandle());
                    if(error == 0) 
                    {                    
                        _closeRecorder(iPlayer.getControlNativeHandle());
                    }
                    if (error < 0)
                    {
                        throw new IOException(NativeError.errorMessage(error));
                    }
            
                    // KErrEof signals that there is no more data
                    int dataSize = 0;
                    byte[] data = new byte[4096];
                    // Each call reads up to 4096 bytes until KErrEof arrives. Positive counts are
                    // written out, and 0 or any other negative value goes to NativeError.check. For
                    // example, the results 4096, 1200 and then KErrEof write 5296 bytes.
                    while (dataSize != NativeError.KErrEof)
                    {
                        dataSize = _retrieveData(iPlayer.getControlNativeHandle(), data,4096);

                        if (dataSize > 0)
                        {
                            os.write(data, 0, dataSize);
                        }
                        else if (dataSize != NativeError.KErrEof)
                        {
                            NativeError.check(dataSize);
                        }
                    }
                    // Flush the output stream; it is closed below (if own).
                    os.flush();
                }
            }
            finally
            {
                // A caller's stream is flushed above but left open; an own stream is closed even
                // when nothing was recorded or the copy failed.
                if (os != null && iOwnOutputStream)
                {
                    os.close();
                }
                // Cleared on every commit, so the next startRecord opens native recording again
                // unless a new location is handled natively.
                iNativePlayerOpened = false;
                iMMFDataHandling = false;
            }
        }
    }

    /**
     * @see RecordControl#setRecordSizeLimit
     */
    public int setRecordSizeLimit(int aSize) throws MediaException
    {
        synchronized (iThisLock.getLock())
        {
            // If record control does not support record size limit, throw
            // MediaException.
            if (!_isRecordSizeLimitSuported(iPlayer.getControlNativeHandle()))
            {
                throw new MediaException(NativeError.errorMessage(NativeError.KErrNotSupported));
            }

            // The size is checked after the support check, so a device without support reports
            // MediaException even for a size of 0.
            if (aSize <= 0)
            {
                throw new IllegalArgumentException("invalid maximum record size");
            }
            int result = _setRecordSizeLimit(iPlayer.getControlNativeHandle(), aSize);
            MMAPIUtils.checkReturnCode(result);
            // Returns the native result after checkReturnCode has checked it.
            return result;
        }
    }

    /**
     * @see RecordControl#reset
     */
    public void reset() throws IOException
    {
        synchronized (iThisLock.getLock())
        {
            // Pauses any active recording first; recorded data is discarded only if the control
            // was recording or stopped, while the flags and the stream are cleared in every state.
            stopRecord();
            if (iState == STOPPED) 
            {
                // Native recorded data is discarded only when Java handles the data path.
                if (!iMMFDataHandling)
                {
                    _reset(iPlayer.getControlNativeHandle());
                }
                iState = IDLE;
            }
            iNativePlayerOpened = false;
            iMMFDataHandling = false;
            // Close output stream (if own).
            if (iOwnOutputStream && iOutputStream != null)
            {
                iOutputStream.close();
            }
            // Clearing the field lets setRecordStream or setRecordLocation be called again after a
            // reset.
            iOutputStream = null;
        }
    }
    
}
