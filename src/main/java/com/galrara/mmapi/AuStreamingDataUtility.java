/*
 * Feeds au audio to a native player in one of three modes chosen by realize. A non-http locator
 * can be opened directly by the generic player. Otherwise a streaming player is fed by a
 * DataReadingThread once the header is parsed, or a file is built from a rebuilt header plus the
 * downloaded data. prefetch starts the feeding or completes the download, and deallocate stops
 * delivery so a later prefetch can deliver again. Native opens finish asynchronously:
 * handleBlockingOperation waits on this object and reads iOperationResult.
 */
package com.galrara.mmapi;

import com.galrara.util.NativeError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

/**
 * An instance of this class handles loading of data
 * to the au player.
 *
 * During realize:
 * - if the locator is not null and does not start with "http://", the
 *   generic player is opened directly with the locator
 * - otherwise, or if that fails, explicit streaming through the au
 *   streaming player is tried
 * - if explicit streaming fails, the data is downloaded to a file
 *   and played from there
 *
 * In prefetch:
 * - if explicit streaming is used, the data reading thread is started
 * - if downloading to file, do the downloading and open player
 *
 * in deallocate:
 * - the data source is stopped; seekable streams are reset so that
 *   data is delivered again on the next prefetch
 *
 */
class AuStreamingDataUtility extends DataFetchingUtility
{
     // data handling modes
     private static final int EStreamingViaMMFPlugin = 0;
     private static final int EExplicitStreaming = 1;
     private static final int EFullDownload = 2;

    // streaming callback event types
     private static final int EAllRead = 0;
    private static final int EEmptyBuffer = 1;

    /*
    * The magic number for au headers is 0x2e736e64.
    * The magic number identifies the file as an audio
    * file and is a 32-bit integer, most-significant
    * byte first (big-endian order).
    */
    private static final int AU_FILE_MAGIC_NUMBER = 0x2e736e64;

     /*
    * The size of the header (24 chars).
    */
    private static final int AU_FILE_HEADER_SIZE = 24;

    /**
     * Header fields filled by handleAuFileHeader; they are passed to the streaming player and
     * rewritten into the file header.
     */
    private long iDataLength;
    private int iSampleRate;
    private int iChannels;
    private int iEncoding;
    /**
     * Set by the EAllRead callback: iAllRead once all data has been read, and iAllFits when that
     * callback's error code was 0.
     */
    private boolean iAllFits;
    private boolean iAllRead;
    /**
     * Stays EStreamingViaMMFPlugin when the locator opens directly; realize switches it to
     * EExplicitStreaming or EFullDownload, and prefetch and deallocate branch on it.
     */
    private int iDataHandling = EStreamingViaMMFPlugin;
    /**
     * True once no more data needs delivering: set in realize for a directly opened locator and at
     * the end of prefetch, and cleared by deallocate when delivery must restart.
     */
    private boolean iPrefetched;
    /**
     * Created in realize only for explicit streaming, started in prefetch and stopped in
     * deallocate.
     */
    private DataReadingThread iDataProvider;

    AuStreamingDataUtility(PlayerImpl aPlayer,
                           DataSource aDataSource)
    {
        super(aPlayer, aDataSource);
    }

    synchronized void realize() throws MediaException
    {
        // we first try to open the locator directly with the generic player,
        // unless the locator is missing or is an http locator
        //
        // otherwise, or if that fails, we try explicit streaming;
        // if that fails too, we download the data to a file
        int error = 0;
        try
        {
            // The source is started before getLocator and getStreams are used; an IOException
            // becomes a MediaException.
            iDataSource.start();
        }
        catch (IOException ioEx)
        {
            throw new MediaException(ioEx.getMessage());
        }

        String locator = iDataSource.getLocator();
        int handle = 0;
        // We can try explicit streaming if locator is null OR locator starts with http://
        boolean tryExplicitStreaming = (locator == null);
        // When locator is null, || short-circuits, so startsWith is never called on null.
        tryExplicitStreaming = tryExplicitStreaming || locator.startsWith(MMAPIConstants.HTTP_PROTOCOL);
        if(!tryExplicitStreaming)
        {
            handle = PlayerFactory.createGenericAudioPlayer(iPlayer, this);
            checkValidNativePeer(handle);
            iPlayer.setNativeHandle(handle);
            iPlayer.setMediaData(locator, iDataSource.getContentType());
            error = _openPlayerWithUrl(iPlayer.getNativeHandle(), locator);
            // Passing false lets a failed open fall through, and iOperationResult then decides
            // whether to retry with explicit streaming.
            handleBlockingOperation(error, false);
            // Open has failed for some reason attempt to fall back to explicit streaming
            if(iOperationResult != 0)
                tryExplicitStreaming = true;
        }
        if(tryExplicitStreaming)
        {
            // Cleanup the failed Player instance
            if(locator != null && !locator.startsWith(MMAPIConstants.HTTP_PROTOCOL))
            {
                _cleanup(iPlayer.getNativeHandle());
                PlayerFactory.playerClosed(iPlayer);
                iPlayer.setNativeHandle(0);
            }
            // Attempt to use explicit streaming
            handle = PlayerFactory.createAuStreamingPlayer(iPlayer, this);
            checkValidNativePeer(handle);
            iPlayer.setNativeHandle(handle);
            iPlayer.setMediaData(locator, iDataSource.getContentType());
            try
            {
                handleAuFileHeader(); // find the au file header, leaves stream at the begin of data
            }
            catch (MediaException mex)
            {
                // A short header, a wrong magic number or a read error releases the streaming
                // player, and the MediaException propagates out of realize.
                _cleanup(iPlayer.getNativeHandle());
                PlayerFactory.playerClosed(iPlayer);
                iPlayer.setNativeHandle(0);
                throw mex;
            }
            error = _setStreamingCallBackObject(handle);
            MMAPIUtils.checkReturnCode(error);
            error = _setPlayerOpener(handle);
            MMAPIUtils.checkReturnCode(error);
            // The streaming player is opened with the sample rate, channel count and encoding just
            // parsed from the header.
            error = _openStreamingPlayer(handle, iSampleRate, iChannels, iEncoding);
            // we must wait the construction
            handleBlockingOperation(error, false);
            if (iOperationResult == 0)   // we have the undelying plugin
            {
                iDataHandling = EExplicitStreaming;
                // The reading thread is created here but is started only in prefetch.
                iDataProvider = new DataReadingThread(iPlayer, getStream());
            }
            else // we fallback to downloading data to file
            {
                // The stream already sits past the header, so the new file gets a rebuilt 24-byte
                // header from writeHeaderToFile and prefetch appends the remaining data after it.
                _cleanup(handle);
                PlayerFactory.playerClosed(iPlayer);
                iPlayer.setNativeHandle(0);
                handle = PlayerFactory.createGenericAudioPlayer(iPlayer, this);
                checkValidNativePeer(handle);
                iPlayer.setNativeHandle(handle);
                // Open mmf player with new file
                resetAndOpenFile(iPlayer);
                writeHeaderToFile();
                iDataHandling = EFullDownload;
            }
        }
        else // the player was opened directly with the locator
        {
            // no data needs to be fetched in prefetch
            iPrefetched = true;
        }
    }

    private void handleAuFileHeader() throws MediaException
    {
        SourceStream stream = getStream();
        try
        {
            /*
            * The info area consists of:
            *
            * Shift     0	1	2	3
            *          ---------------
            *          |    magic    |  es_magic
            *          ---------------
            *          |   info_size |  es_data_offset
            *          ---------------
            *          |   data_size |  es_data_size
            *          ---------------
            *          | encoding    |  es_encoding
            *          ---------------
            *          |sample rate  |  es_sampling_rate
            *          ---------------
            *          |  #channels  |  es_channels
            *          ---------------
            *
            */
            byte[] data = new byte[ AU_FILE_HEADER_SIZE ];
            // fillBufferRead must return exactly 24 bytes; a shorter count, for example from a
            // stream that ends early, fails with a bare MediaException.
            int count = MMAPIUtils.fillBufferRead(stream, data);
            if ( count != AU_FILE_HEADER_SIZE )
            {
                throw new MediaException();
            }

            // header is in big endian
            DataInputStream header = new DataInputStream(new ByteArrayInputStream(data));

            // check the magic number, if it is invalid the header is corrupt
            int magicNumber = header.readInt();
            if (magicNumber != AU_FILE_MAGIC_NUMBER)
            {
                throw new MediaException("Corrupt file header");
            }

            // read the info size; if it is more than the header size there is extra info
            // to be skipped until we reach the data
            // The fields are big-endian 32-bit ints read in header order; data size is stored in a
            // long but still comes from a signed int.
            int infoSize = header.readInt();
            iDataLength = header.readInt();
            iEncoding = header.readInt();
            iSampleRate = header.readInt();
            iChannels = header.readInt();

            // skip extra header data
            int length = infoSize - AU_FILE_HEADER_SIZE;
            if (length > 0)
            {
                // temporary buffer for skipping data
                int size = 0;
                if (length > 4096) size = 4096;
                else size = length;
                int read = length;
                byte[] skipData = new byte[ size ];
                count = 0;
                while (read > 0)
                {
                    count = stream.read(skipData, 0, size > read ? read : size);
                    // A read of -1 ends the loop early without raising an error.
                    if (count != -1)
                    {
                        read -= count;
                    }
                    else
                    {
                        // end of stream reached before the data
                        break;
                    }
                }
            }
        }
        catch (IOException ex)
        {
            throw new MediaException(ex.getMessage());
        }
    }

    private void writeHeaderToFile() throws MediaException
    {
        int error;
        /*
        * The info area consists of:
        *
        * Shift     0	1	2	3
        *          ---------------
        *          |    magic    |  es_magic
        *          ---------------
        *          |   info_size |  es_data_offset
        *          ---------------
        *          |   data_size |  es_data_size
        *          ---------------
        *          | encoding    |  es_encoding
        *          ---------------
        *          |sample rate  |  es_sampling_rate
        *          ---------------
        *          |  #channels  |  es_channels
        *          ---------------
        *
        */
        byte[] data = null;
        ByteArrayOutputStream arrayStream = new ByteArrayOutputStream(AU_FILE_HEADER_SIZE);
        try
        {
            // header is in big endian
            DataOutputStream header = new DataOutputStream(arrayStream);
            header.writeInt( AU_FILE_MAGIC_NUMBER );
            // The info size is always written as 24 because extra header bytes were skipped and
            // are not copied, so the data follows the header directly.
            header.writeInt( AU_FILE_HEADER_SIZE );
            // The long data length is narrowed back to int here.
            header.writeInt( (int)iDataLength );
            header.writeInt( iEncoding );
            header.writeInt( iSampleRate );
            header.writeInt( iChannels );
            header.flush();
            data =  arrayStream.toByteArray();
            header.close();
            arrayStream.close();

        }
        catch (IOException ex)
        {
            throw new MediaException(ex.getMessage() + "writeHeaderToFile1");
        }
        // Appends to the file opened by resetAndOpenFile, so it must run after that call and
        // before prefetch appends the audio data.
        error = _appendDataToFile(iPlayer.getNativeHandle(), data, AU_FILE_HEADER_SIZE);
        MMAPIUtils.checkReturnCode(error);
    }

    private static void checkValidNativePeer(int aHandle) throws MediaException
    {
        // A negative handle is an error code and is turned into its message text.
        if(aHandle<0)
            throw new MediaException(NativeError.errorMessage(aHandle));
    }


    synchronized void prefetch() throws MediaException
    {
        // fetching of data is done here, either by explicit streaming
        // or by downloading data to file
        SourceStream stream =null ;
        // Set custom player opener
        int error = _setPlayerOpener(iPlayer.getNativeHandle());
        MMAPIUtils.checkReturnCode(error);
        // In direct-locator mode, or once already prefetched, no stream is fetched and neither
        // branch below runs.
        if ((iDataHandling != EStreamingViaMMFPlugin)
            && !iPrefetched)
        {
            stream = getStream();
        }

        // we need to download entire file
        if ((iDataHandling == EFullDownload) && (stream != null))
        {
            error = downloadDataToFilePlayer(iPlayer.getNativeHandle(), stream);
            MMAPIUtils.checkReturnCode(error);
            // The player is opened only after all data has been appended, and the wait throws if
            // the open reports a negative result.
            error = _openPlayerWithFile(iPlayer.getNativeHandle());
            handleBlockingOperation(error, true);
            iPrefetched = true;
        }
        // big file explicit streaming.
        else if ((iDataHandling == EExplicitStreaming) && (stream != null))
        {
            // start the datafetcher thread
            iDataProvider.start();
            handleBlockingOperation(0, true); // lets see if we can open the player (with audioSource)
            iPrefetched = true;
        }
    }

    synchronized void deallocate() throws MediaException
    {
        // A directly opened locator has no Java-side delivery to stop.
        if (iDataHandling != EStreamingViaMMFPlugin)
        {
            SourceStream stream = getStream();
            try
            {
                iDataSource.stop();
            }
            catch (IOException ioEx)
            {
                throw new MediaException(ioEx.getMessage());
            }
            // Close down data delivery to the media player.
            if ( stream.getSeekType() == SourceStream.NOT_SEEKABLE )
            {
                if ((iDataHandling == EExplicitStreaming)
                && ((iAllRead == false) || (iAllFits == false)))
                {
                    iPrefetched = false;
                    iDataProvider.stopReading();
                    iAllRead = false;
                    iAllFits = false;
                }
            }
            else
            {
                // A seekable stream can deliver again, so prefetch redoes the work: full download
                // restarts on a fresh file, and explicit streaming stops its reader.
                iPrefetched = false;
                // media player should know filesize and how
                // far the file is streamed to it and when
                //it needs more it will ask for it when needed
                if (iDataHandling == EFullDownload)
                {
                    resetAndOpenFile(iPlayer);
                    // The stream is rewound and its header read again, so the new file starts
                    // with the header and prefetch appends the data after it.
                    try
                    {
                        stream.seek(0);
                    }
                    catch (IOException ioEx)
                    {
                        throw new MediaException(ioEx.getMessage());
                    }
                    handleAuFileHeader();
                    writeHeaderToFile();
                }
                else // is(EExplicitStreaming)
                {
                    iDataProvider.stopReading();
                    iAllRead = false;
                    iAllFits = false;
                }
            }
        }
    }

    private SourceStream getStream() throws MediaException
    {
        SourceStream[] streamArray = iDataSource.getStreams();
        // Only the first stream is used; a null or empty array or a null first element is
        // rejected.
        if (streamArray == null || streamArray.length == 0
        || streamArray[0] == null)
            throw new MediaException("bad data source");
        else
            return streamArray[0];
    }

    final void close()
    {
        iDataSource.disconnect();
    }

    private void notifyStreamingCallBack(int aEventType, int aErrorCode)
    {
        // EEmptyBuffer goes straight to the reading thread without locking this object, while
        // EAllRead updates the flags under this object's lock.
        switch( aEventType )
        {
        case EEmptyBuffer:
            // audioSource fetches the data in its own thread,  we must provide it to iAudioPlayer
            iDataProvider.notifyEmptyBufferCallBack(aErrorCode);
            break;
        case EAllRead:
            synchronized(this)
            {
                // all the available data was read, we can stop feeding iAudioPlayer.
                iAllRead = true;
                iAllFits = (aErrorCode==0);
                // Before prefetch has completed, completion is reported with result 0 so that a
                // pending blocking wait can continue.
                if (iPrefetched==false)
                {
                    // we are in realize
                    notifyBlockingOperationCompletedCallBack(0);
                }
            }
            break;
        default:
            break;
        }
    }

    // we use this information to find out the player Open operation is completed,
    // it is called in prefetch or realize
    private synchronized void handleBlockingOperation(int aError, boolean aThrowException) throws MediaException
    {
        // The immediate return code is checked before waiting.
        MMAPIUtils.checkReturnCode(aError);
        // realize and prefetch are synchronized on this object, so the monitor is already held,
        // and the wait releases it until the callback.
        waitForOperation();
        // Negative results count as failures; with aThrowException false, the caller inspects
        // iOperationResult itself.
        if (iOperationResult < 0)
        {
            if(aThrowException)
                throw new MediaException(NativeError.errorMessage(iOperationResult));
        }
    }

    protected void resetAndOpenFile(PlayerImpl aPlayer) throws MediaException
    {
        // Open mmf player with new file
        int error = _resetAndOpenFile(aPlayer.getNativeHandle(), MMAPIUtils.getMIDletPath());
        MMAPIUtils.checkReturnCode(error);
    }

    private int downloadDataToFilePlayer(int aHandle, SourceStream aStream) throws MediaException
    {
        // handle small file downloading, or if explicit streaming failed
        byte[] data = new byte[4096];
        int error = 0;
        try
        {
            // Reads 4096-byte chunks until fillBufferRead reports -1 and appends exactly count
            // bytes of each chunk, so 10000 bytes could arrive as 4096, 4096 and 1808.
            int count = 0;
            while (count != -1)
            {
                count = MMAPIUtils.fillBufferRead(aStream, data);
                if (count != -1)
                {
                    error = _appendDataToFile(aHandle, data, count);
                    MMAPIUtils.checkReturnCode(error);
                }
            }
            // Returns the handle it was given, not a byte count.
            return aHandle;
        }
        catch (IOException ex)
        {
            throw new MediaException(ex.getMessage());
        }
    }

    private static native int _openPlayerWithUrl(int aHandle, String aUrl);

    private static native int _openPlayerWithFile(int aHandle);

    private static native int _openStreamingPlayer(int aHandle, int aSamplerate, int aChannels, int aEncoding);

    private static native int _resetAndOpenFile(int aHandle, String aFileName);

    private static native int _appendDataToFile(int aHandle, byte []aData, int aBytesToWrite);

    private static native void _cleanup(int aHandle);

    private native int _setStreamingCallBackObject(int aHandle);
}
