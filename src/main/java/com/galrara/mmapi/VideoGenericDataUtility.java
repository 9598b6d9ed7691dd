package com.galrara.mmapi;

import com.galrara.midp.runtime.FileURLHandler;
import com.galrara.midp.runtime.MIDletSuiteAMS;
import com.galrara.util.NativeError;

import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

/**
 * Class used for dealing with video data sources (which supports Mime Type map).
 * Usage of this class is restricted to SourceStream objects.
 */
class VideoGenericDataUtility extends DataFetchingUtility
{
    /**
     * Flag set to true if the data is handled as an MMF file.
     */
    private boolean iMMFDataHandling;

    /**
     * Flag set to true after prefetch is done.
     */
    private boolean iPrefetched;

    /**
     * Constructor.
     * @param aPlayer player in which generic data is fetched.
     * @param aDataSource source stream containing data to play.
     */
    VideoGenericDataUtility(PlayerImpl aPlayer, DataSource aDataSource)
    {
        super(aPlayer, aDataSource);
    }

    /**
     * Realize the player: create the native player and open the media.
     * @exception MediaException if the player cannot be created or the media cannot be opened
     */
    synchronized void realize() throws MediaException
    {
        int error;

        String type = iDataSource.getContentType();
        if (type == null)
        {
            throw new MediaException(MMAPIConstants.UNSUPPORTED_MIME_TYPE_MESSAGE);
        }

        String locator = iDataSource.getLocator();
        int playerType = PlayerFactory.getPlayerType(locator,type);
        int handle=0;

        if(playerType==DEFAULT_PLAYER_BEHAVOUR)
        {
            if (type.startsWith(MMAPIConstants.VIDEO)  || type.startsWith(MMAPIConstants.APPLICATION))
            {
                handle = PlayerFactory.createVideoPlayer(iPlayer, this);
            }
            else if (type.endsWith(MMAPIConstants.MIME_EXTENSION_MIDI))
            {
                handle = PlayerFactory.createAudioMIDIPlayer(iPlayer, this, MMAPIConstants.MIDI_CREATE_PLAYER);
            }
            else if (type.startsWith(MMAPIConstants.AUDIO))
            {
                handle = PlayerFactory.createGenericAudioPlayer(iPlayer, this);
            }
            else {
                throw new MediaException(MMAPIConstants.UNSUPPORTED_MIME_TYPE_MESSAGE);
            }
        }
        else {
            switch(playerType)
            {
                case AUDIOMIDI_PLAYER :
                    handle = PlayerFactory.createAudioMIDIPlayer(iPlayer, this, MMAPIConstants.MIDI_CREATE_PLAYER);
                    break;
                case GENERIC_AUDIO_PLAYER :
                    handle = PlayerFactory.createGenericAudioPlayer(iPlayer, this);
                    break;
                case VIDEO_PLAYER:
                    handle = PlayerFactory.createVideoPlayer(iPlayer, this);
                    break;
                default :
                    throw new MediaException(MMAPIConstants.UNSUPPORTED_MIME_TYPE_MESSAGE);
            }
        }

        MMAPIUtils.checkReturnCode(handle, "VGDU.realize1");
        iPlayer.setNativeHandle(handle);
        // The player opener must be set before creating a native resource, or static functions
        // need to be used to create the native resources
        error = _setPlayerOpener(handle);
        MMAPIUtils.checkReturnCode(error);
        iPlayer.setMediaData(locator, type);

        if (locator != null)
        {
            // ensure path format consistent with symbian
            if(locator.startsWith(MMAPIConstants.FILE_GCF_PROTOCOL))
            {
                FileURLHandler urlHandler = new FileURLHandler(locator);
                locator = urlHandler.iNativePath;
            }

            boolean isTrusted = MIDletSuiteAMS.isTrustedMIDletSuite();
            error = _openPlayerWithUrl(iPlayer.getNativeHandle(), locator, isTrusted);
            handleBlockingOperation(error, false);
            iMMFDataHandling = iOperationResult == 0;
        }

        if (iMMFDataHandling)
        {
            iPrefetched = true;
        }
        else
        {
            // This stream is to be handled the normal way

            // reset and open the incoming data as a temp file

            resetAndOpenFile();

            // connect to source
            try
            {
                iDataSource.start();
            }
            catch (IOException ioEx)
            {
                throw new MediaException(ioEx.getMessage() + " VGDU.realize2");
            }

            // pass source to file handler
            SourceStream[] streamArray = iDataSource.getStreams();
            if (streamArray != null && streamArray.length != 0 && streamArray[0] != null)
            {
                // download all data to the native temp file
                error = downloadDataToFilePlayer(iPlayer.getNativeHandle(), streamArray[0]);

                // check for errors from above downloadDataToFilePlayer call
                MMAPIUtils.checkReturnCode(error, "VDU.realize3");

                error = _openPlayerWithFile(iPlayer.getNativeHandle());
                handleBlockingOperation(error, true);

                iPrefetched = true;
                // close the DataSource
                try
                {
                    iDataSource.stop();
                }
                catch(IOException ioEx)
                {
                    // ignore this exception. we have completed the loading of data.
                }
            }
            else
            {
                throw new MediaException("bad data source");
            }
        }
    }

    /**
     * Prefetch the player.
     * @exception MediaException      thrown if resources cannot be allocated
     */
    synchronized void prefetch() throws MediaException
    {
        // nothing to do, the media is opened in realize
    }

    /**
     * Deallocate player.
     * @exception MediaException thrown if resources cannot be deallocated.
     */
    synchronized void deallocate() throws MediaException
    {
        // close the DataSource
        if(!iMMFDataHandling)
        {
            try
            {
                iDataSource.stop();
            }
            catch (IOException ioEx)
            {
                throw new MediaException(ioEx.getMessage());
            }
        }
    }

    /** Close data utility. */
    void close()
    {
        iDataSource.disconnect();
    }


    /**
     * Handles quiet period between opening file player and player complete callback.
     *
     * @param aError error code from previous operation
     * @param aThrowException true to throw if the operation failed
     * @throws MediaException media problem occurred
     */
    private synchronized void handleBlockingOperation(int aError, boolean aThrowException) throws MediaException
    {
        MMAPIUtils.checkReturnCode(aError, "VGDU.handleBlockingOperation1");

        // wait for complete before continuing.
        waitForOperation();

        if (iOperationResult < 0 && aThrowException)
        {
            throw new MediaException(NativeError.errorMessage(iOperationResult) + " VGDU.handleBlockingOperation2");
        }
    }

    /**
     * Called to change temporary file and to open the dummy file player.
     *
     * @throws MediaException media problem occurred
     */
    protected void resetAndOpenFile() throws MediaException
    {
        String path = MMAPIUtils.getMIDletPath();

        // add extension to file access.
        String locator = iDataSource.getLocator();
        if (locator != null)
        {
            // append file extension if known.
            int index = locator.lastIndexOf('.');
            if (index > 0)
            {
                String extension = locator.substring(index);
                if (extension.indexOf('/') == -1 && extension.indexOf('\\') == -1)
                {
                    path = path + extension;
                }
            }
        }

        int error = _resetAndOpenFile(iPlayer.getNativeHandle(), path);
        MMAPIUtils.checkReturnCode(error, "VGDU.resetAndOpenFile");
    }

    /**
     * Download the data synchronously to the file player.
     * @param aHandle native player handle
     * @param aStream source stream containing data to play.
     * @return handle of native player
     * @throws MediaException media problem occurred
     */
    private int downloadDataToFilePlayer(int aHandle, SourceStream aStream) throws MediaException
    {
        byte[] data = new byte[4096];
        int error  = 0;

        try
        {
            int count = 0;
            while (count != -1)
            {
                count = MMAPIUtils.fillBufferRead(aStream, data);

                if (count != -1)
                {
                    error = NativeError.checkOOMOnly(_appendDataToFile(aHandle, data, count));
                    MMAPIUtils.checkReturnCode(error, "VGDU.downloadDataToFilePlayer");
                }
            }
        }
        catch (IOException ex)
        {
            throw new MediaException(ex.getMessage());
        }

        return aHandle;
    }

    /**
     * Opens a player for the given locator using
     * protection policy.
     *
     * @param aNativeHandle native player handle
     * @param aProtocol media locator
     * @param aTrustedMidSuite is it trusted midlet
     * @return KErrNone if succesful and negative value if not
     */
    private static native int _openPlayerWithUrl(int aNativeHandle, String aProtocol, boolean aTrustedMidSuite);

    /**
     * Opens the player with the previously written temporary file.
     *
     * @param aNativeHandle native player handle
     * @return KErrNone if succesful and negative value if not
     */
    private static native int _openPlayerWithFile(int aNativeHandle);

    /**
     * Resets the file and opens for writing.
     *
     * @param aNativeHandle native player handle
     * @param aFileName file name
     * @return KErrNone if succesful and negative value if not
     */
    private static native int _resetAndOpenFile(int aNativeHandle, String aFileName);

    /**
     * Appends data to the temporary file.
     *
     * @param aNativeHandle native player handle
     * @param aBuffer buffer containing data to append
     * @param aLength length of data in buffer
     *
     * @return KErrNone if succesful and negative value if not
     */
    private static native int _appendDataToFile(int aNativeHandle, byte[] aBuffer, int aLength);
}
