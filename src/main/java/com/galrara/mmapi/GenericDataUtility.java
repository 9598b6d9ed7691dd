/*
 * Builds a native audio, MIDI or video player from the source's content type and then feeds it
 * data one of two ways. realize first asks the native side to open the locator itself and waits
 * for notifyBlockingOperationCompletedCallBack. A zero result sets iMMFDataHandling and marks the
 * player prefetched. Otherwise realize prepares an empty file; prefetch then starts the
 * DataSource, copies its first stream into that file and opens the player on it, and deallocate
 * can reset the file for another download. The lifecycle methods and handleBlockingOperation
 * synchronize on this object, whose monitor the callback also uses.
 */
package com.galrara.mmapi;

import com.galrara.midp.runtime.FileURLHandler;
import com.galrara.midp.runtime.MIDletSuiteAMS;
import com.galrara.util.NativeError;

import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

/**
 * <p> 
<code>GenericDataUtility</code> handles data sources of any type of data
and creates a proper native player to handle it. If the native side cannot
open the locator, the data is downloaded to a file in prefetch.
 */

class GenericDataUtility extends DataFetchingUtility
{
    /**
     * Indicates if the native side handles the data itself.
     */
    private boolean iMMFDataHandling;
    /**
     * Indicates if a player of null type is prefetched.
     */
    boolean iPrefetched;

    /**
     * Constructs new GenericDataUtility with the given PlayerImpl and
     * a DataSource object.
     *
     * @param aPlayer the PlayerImpl object assigned to the GenericDataUtility.
     * @param aDataSource the DataSource object assigned to
     * the GenericDataUtility.
     */
    GenericDataUtility(PlayerImpl aPlayer, DataSource aDataSource)
    {
        super(aPlayer, aDataSource);
    }

    /**
     * @see DataFetchingUtility#realize
     */
    synchronized void realize() throws MediaException
    {
        int playerType;
        int handle = 0;

        String type = iDataSource.getContentType();
        // A null content type is rejected before any native player exists, so nothing needs
        // disposing.
        if (type == null)
            throw new MediaException(MMAPIConstants.UNSUPPORTED_MIME_TYPE_MESSAGE);
        
        // check locator
        String locator = iDataSource.getLocator();

        playerType = PlayerFactory.getPlayerType(
                         locator, type);

        if (playerType == DEFAULT_PLAYER_BEHAVOUR)
        {
        	// The checks run in order. "video/..." and "application/..." types get the video
        	// player before the "midi" suffix test, so "audio/midi" gives a MIDI player and
        	// "audio/mpeg" a generic audio player; any other type throws.
        	if (type.startsWith(MMAPIConstants.VIDEO) ||
                        type.startsWith(MMAPIConstants.APPLICATION))
        	{
        		handle = PlayerFactory.createVideoPlayer(iPlayer, this);
        	}
            else if (type.endsWith(MMAPIConstants.MIME_EXTENSION_MIDI))
            {
                // midi type
                handle = PlayerFactory.createAudioMIDIPlayer(iPlayer,
                                                             this,
                                                             MMAPIConstants.MIDI_CREATE_PLAYER);
            }
            else if (type.startsWith(MMAPIConstants.AUDIO))
            {
                handle = PlayerFactory.createGenericAudioPlayer(iPlayer, this);
            }
            else
            	throw new MediaException(MMAPIConstants.UNSUPPORTED_MIME_TYPE_MESSAGE);
        }
        else
        {
            // Only MIDI, video and generic audio types are handled; streaming, tone, recorder and
            // other codes throw.
            switch (playerType)
            {
                case AUDIOMIDI_PLAYER:
                    handle = PlayerFactory.createAudioMIDIPlayer(iPlayer,
                                                                 this,
                                                                 MMAPIConstants.MIDI_CREATE_PLAYER);
                    break;

                case VIDEO_PLAYER:
                    handle = PlayerFactory.createVideoPlayer(iPlayer, this);
                    break;

                case GENERIC_AUDIO_PLAYER:                	
                    handle = PlayerFactory.createGenericAudioPlayer(iPlayer, this);
                    break;	
                    
                default:
                	throw new MediaException(MMAPIConstants.UNSUPPORTED_MIME_TYPE_MESSAGE);
            }
        }

        // The handle is stored on the player right after this check because later steps, including
        // the native open and prefetch, read it back through getNativeHandle.
        MMAPIUtils.checkReturnCode(handle, "GDU.realize");

        // set player handle
        iPlayer.setNativeHandle(handle);

        // Set PlayerOpener.
        int error = _setPlayerOpener(handle);
        MMAPIUtils.checkReturnCode(error);

        // player is set
        iPlayer.setMediaData(locator, type);

        if (locator != null)
        {
            if (locator.startsWith(MMAPIConstants.FILE_GCF_PROTOCOL))
            {
                // change locator string to file
                FileURLHandler urlHandler = new FileURLHandler(locator);
                locator = urlHandler.iNativePath;
            }
            boolean isTrusted = MIDletSuiteAMS.isTrustedMIDletSuite();
            // The suite's trust flag goes with the locator. handleBlockingOperation is called with
            // false, so a failed native open does not throw; it only leaves iMMFDataHandling
            // false.
            error = _openPlayerWithUrl(iPlayer.getNativeHandle(), locator, isTrusted);
            // waiting for openDataSource to complete
            handleBlockingOperation(error, false);

            // native side handles the data if the operation succeeded
            iMMFDataHandling = iOperationResult == 0;
        }

        // With a null locator no native open is tried, so the data always comes through the
        // downloaded file.
        if (iMMFDataHandling)
        {
            iPrefetched = true;
        }
        else
        {
            // create file to use in prefetch
            resetAndOpenFile();
        }
    }

    /**
     * @see DataFetchingUtility#prefetch
     */
    synchronized void prefetch() throws MediaException
    {
        // The download runs only once. A player the native side reads itself is already marked
        // prefetched, and deallocate must clear the flag before a second download can happen.
        if (!iMMFDataHandling && !iPrefetched)
        {
            int error = _setPlayerOpener(iPlayer.getNativeHandle());
            MMAPIUtils.checkReturnCode(error);
            // prepare and open datasource
            try
            {
                // An IOException from start becomes a MediaException tagged with this step.
                iDataSource.start();
            }
            catch (IOException ioEx)
            {
                throw new MediaException(ioEx.getMessage() + " GDU.prefetch1");
            }

            // Only the first stream is downloaded; a null or empty array, or a null first entry,
            // is rejected.
            SourceStream[] streamArray = iDataSource.getStreams();

            if (streamArray == null || streamArray.length == 0 ||
                    streamArray[ 0 ] == null)
            {
                throw new MediaException("bad data source");
            }

            // The whole stream is copied before the player is opened, so prefetch blocks for the
            // full download.
            error = downloadDataToFilePlayer(
                        iPlayer.getNativeHandle(), streamArray[ 0 ]);
            MMAPIUtils.checkReturnCode(error, "GDU.prefetch2");

            // data downloaded, open the player with the file
            error = _openPlayerWithFile(iPlayer.getNativeHandle());
            // waiting for the file to be opened
            handleBlockingOperation(error, true);
            // Set only after the file open succeeds; any exception above leaves it false, so the
            // next prefetch retries from the start.
            iPrefetched = true;
        }
    }


    /**
     * @see DataFetchingUtility#deallocate
     */
    synchronized void deallocate() throws MediaException
    {
        // Nothing is released when the native side reads the locator itself.
        if (!iMMFDataHandling)
        {
            try
            {
                iDataSource.stop();
            }
            catch (IOException ioEx)
            {
                throw new MediaException(ioEx.getMessage());
            }

            // Assumes getStreams still returns at least one stream. Only a seekable stream is
            // reset for another download; for NOT_SEEKABLE, iPrefetched stays true and the next
            // prefetch reuses the existing file.
            if (iDataSource.getStreams()[ 0 ].getSeekType()
                    != SourceStream.NOT_SEEKABLE)
            {
                // allow deallocation
                iPrefetched = false;

                // create file to use in prefetch
                resetAndOpenFile();
            }
        }
    }

    /**
     * @see DataFetchingUtility#close
     */
    void close()
    {
        // disconnects the data source
        iDataSource.disconnect();
    }

    /**
     * Handle a blocking operation (waits for completion,
     * throws exception if operation fails and throwException param is true).
     *
     * @param aError Error value to be checked.
     * @param aThrowException Throws exception if error happens if true.
     * @throws MediaException if error happens and throwException is true.
     */
    private synchronized void handleBlockingOperation(int aError, boolean aThrowException)
    throws MediaException
    {
        // The immediate return code of the native call goes through MMAPIUtils.checkReturnCode
        // before the wait starts.
        MMAPIUtils.checkReturnCode(aError, "GDU.handleBlockingOperation1");

        // waiting for the operation to complete; wait() releases this monitor even though realize
        // or prefetch hold it re-entrantly, letting the callback enter, store iOperationResult and
        // notify.
        waitForOperation();

        // Failure throws only when requested; realize passes false and reads iOperationResult
        // itself.
        if (iOperationResult < 0 && aThrowException)
        {
            throw new MediaException(NativeError.errorMessage(
                                         iOperationResult) + " GDU.handleBlockingOperation2");
        }
    }

    /**
     * Resets and opens the native file used for the downloaded data.
     * The file name keeps the extension of the locator.
     */
    protected void resetAndOpenFile() throws MediaException
    {
        String locator = iDataSource.getLocator();
        String path = MMAPIUtils.getMIDletPath();
        if (locator != null)
        {
            int index = locator.lastIndexOf('.');
            if (index > 0 && index > locator.lastIndexOf('/'))
            	path += locator.substring(index);
        }

        int error = _resetAndOpenFile(iPlayer.getNativeHandle(), path);
        MMAPIUtils.checkReturnCode(error, "GDU.resetAndOpenFile");
    }

    /**
     * Downloads the whole contents of the source stream in to a file.
     *
     * @param aHandle handle to media player.
     * @param aStream a stream to be downloaded.
     * @return the handle to media player.
     */
    private int downloadDataToFilePlayer(int aHandle, SourceStream aStream) throws MediaException
    {
        // Copies in 4096-byte chunks regardless of any configured streaming size. If every read
        // filled the buffer, a 10000-byte stream would take appends of 4096, 4096 and 1808 bytes.
        byte[] data = new byte[ 4096 ];
        int error = 0;
        try
        {
            int count = 0;
            while (count != -1)
            {
                // read data from source stream to buffer
                count = MMAPIUtils.fillBufferRead(aStream, data);

                if (count != -1)
                {
                    // Each append is checked at once, so a failed write stops the download with an
                    // exception.
                    error = _appendDataToFile(aHandle, data, count);
                    MMAPIUtils.checkReturnCode(error, "GDU.downloadDataToFilePlayer");
                }
            }
        }
        catch (IOException ex)
        {
            throw new MediaException(ex.getMessage());
        }
        // The handle is returned unchanged; errors surface only as exceptions.
        return aHandle;
    }

    /**
     * Its immediate return code is checked first, and the final result arrives through
     * notifyBlockingOperationCompletedCallBack.
     */
    private static native int _openPlayerWithUrl(int aPlayerHandle, String aLocator, boolean aIsTrusted);

    /**
     * Used the same way as _openPlayerWithUrl, but opens the file filled by _appendDataToFile.
     */
    private static native int _openPlayerWithFile(int aPlayerHandle);

    /**
     * Called from realize and deallocate with the path built from the MIDlet path and the
     * locator's extension.
     */
    private static native int _resetAndOpenFile(int aPlayerHandle, String aPath);

    private static native int _appendDataToFile(int aPlayerHandle, byte[] aData, int aCount);
}
