/*
 * Validates media locators and MIME types, builds PlayerImpl objects around GCF or
 * unknown-protocol data sources, and wraps native calls that play tones, report supported content
 * types, protocols and extensions, and create native players and recorders. Each native call is
 * bracketed by NativePeerProvider.ensureNativePeer, which yields a handle to the MIDlet's native
 * peer, and a matching decreaseReferenceCount. The create methods keep that reference when the
 * native constructor succeeds and release it only on a negative result, leaving the later release
 * to playerClosed. createPlayer(String) runs handleDebugParameters, checkProtocol,
 * checkFileExtension, getMIMEType and checkMimeType in that order before choosing a data source.
 * Content types for a null protocol and file extensions are cached in static arrays on first use.
 */
package com.galrara.mmapi;

import com.galrara.epoc.events.MIDEventServer;
import com.galrara.midp.io.GCFConnectionProtocolFinder;
import com.galrara.midp.runtime.MIDletExecutor;
import com.galrara.midp.runtime.MIDletInstance;
import com.galrara.midp.runtime.MIDletSuiteAMS;
import com.galrara.midp.runtime.Security;
import com.galrara.midp.runtime.ToolkitInvoker;
import com.galrara.mmapi.protocol.GCFDataSource;
import com.galrara.mmapi.protocol.UnknownProtocolDataSource;
import com.galrara.util.BlockingOperation;
import com.galrara.util.NativeError;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.protocol.DataSource;

/**
 * Factory class that creates the different players
 */
public final class PlayerFactory
{

    // Private constructor to ensure this class is never instantiated
    private PlayerFactory()
    {
    }

    /**
     * Play a tone. A short chaser tone is played first and waited for
     * before the requested tone is started. @param aNote A value
     * between 0 and 127 inclusive @param aDuration The tone's duration in
     * milliseconds @param aVolume Volume value, clamped to the range 0 to
     * 100. @throws MediaException if an error occured playing the note
     */
    public static void playTone(int aNote, int aDuration, int aVolume) throws MediaException
    {
        // The note must be in 0..127 and the duration at least 1 ms; anything else is an
        // IllegalArgumentException, not a MediaException.
        if (!(aNote >= 0 && aNote <= 127 && aDuration > 0))
        {
            throw new IllegalArgumentException("Invalid Note");
        }

        // Volume is clamped rather than rejected: 150 becomes 100 and -5 becomes 0.
        if (aVolume > 100)
        {
            aVolume = 100;
        }
        else if (aVolume < 0)
        {
            aVolume = 0;
        }


        // Ensure a Native Peer is created
        final MIDletInstance instance =
            MIDletExecutor.getCurrentMIDlet();
        // Takes a reference on the current MIDlet's native peer; it is given back with
        // decreaseReferenceCount just after the second tone is started, or when the chaser fails.
        int nativeHandle = NativePeerProvider.ensureNativePeer(instance, getUIEventServerHandler());
        // A failed peer handle is reported here, before any native tone call uses it.
        MMAPIUtils.checkReturnCode(nativeHandle, "playTone1");

        // Duration and volume of the chaser tone played before the real tone
        final int CHASER_DURATION = 1;
        final int CHASER_VOLUME = 0;

        int returnCode = 0;

        // The BlockingOperation is handed to native code as the chaser's synchronization object,
        // and its result carries the native completion status.
        BlockingOperation chaserBlock = new BlockingOperation();
        // The operation's lock and then the operation itself are held before the chaser starts, so
        // the native call and the wait both run while this thread owns those monitors.
        synchronized( chaserBlock.getLock() )
        {
            synchronized( chaserBlock )
            {
                try
                {
                    // Start a chaser tone with a small duration and no volume.
                    returnCode = _playTone(nativeHandle, chaserBlock,
                                           aNote, CHASER_DURATION, CHASER_VOLUME);
                    // The same tag as the peer check is used, so a failed chaser start and a failed
                    // peer creation are reported with identical text.
                    MMAPIUtils.checkReturnCode(returnCode, "playTone1");

                    // WAIT for the chaser tone to finish
                    chaserBlock.waitForCompletion();

                    // CHECK for errors
                    int status = chaserBlock.getResult();
                    // A non-zero completion status from the chaser aborts the call before the audible
                    // tone starts, with the status in the message.
                    if (status != 0)
                    {
                        throw new MediaException("PlayTone error: " + status);
                    }
                }
                catch (MediaException ex)
                {
                    // A chaser that fails gives back the peer reference taken above.
                    NativePeerProvider.decreaseReferenceCount(instance);
                    throw ex;
                }

            }

            // Yield control of the CPU briefly before starting the second tone.
            try
            {
                // The 2 ms pause runs after the inner monitor is released but while the lock is
                // still held; an interrupt is swallowed and the second tone is started anyway.
                Thread.sleep( 2 );
            }
            catch( InterruptedException e ) {}

            // Execute the second "real" tone.
            returnCode = _playTone(nativeHandle, null,
                                   aNote, aDuration, aVolume);

            // We are no longer going to use this Native Peer for playTone()
            NativePeerProvider.decreaseReferenceCount(instance);

            // The peer reference is released before the real tone's return code is checked, so it
            // is given back whether or not the tone started; null was passed as the
            // synchronization object, so nothing in Java waits for this tone to finish.
            MMAPIUtils.checkReturnCode(returnCode, "playTone2");
        }
    }


    /**
     * @param aProtocol an io protocol , for example http, btspp, file, rtmp etc
     * @return an String array representing the supported content types for the given aProtocol
     */
    public static String[] getSupportedContentTypes(String aProtocol)
    {
        // Each query borrows the current MIDlet's native peer and gives the reference back before
        // returning.
        MIDletInstance instance = MIDletExecutor.getCurrentMIDlet();
        // Ensure a Native Peer is created
        int nativeHandle = NativePeerProvider.ensureNativePeer(instance, getUIEventServerHandler());

        // A failed peer handle is rejected by NativeError.check before any native query uses it.
        NativeError.check(nativeHandle);
        String[] contentTypes = null ;

		if ( aProtocol == null )
		{
			// The cache is filled only when native code returns non-null; a null result leaves it
			// null, so the next null-protocol call queries again.
			if ( sValidContentTypes == null )
			{
				sValidContentTypes = _getSupportedContentTypes( nativeHandle, aProtocol );
			}

			// Callers receive the cached array itself, so the same array instance is shared with
			// checkMimeType and with every later caller.
			contentTypes = sValidContentTypes;
		}
		else
		{
			// A named protocol is never cached and always costs a native round trip.
			contentTypes = _getSupportedContentTypes( nativeHandle, aProtocol );
		}

        // The reference is released before returning; a null result is passed through to the
        // caller unchanged.
        NativePeerProvider.decreaseReferenceCount(instance);

        return contentTypes;
	}

    /**
     * @param aContentType Valid content type
     * @return Returns an array of the supported protocols for the given aContentType
     */
    public static String[] getSupportedProtocols(String aContentType)
    {
		// Protocols are not cached, so checkProtocol makes this native query on every createPlayer
		// call.
		MIDletInstance instance = MIDletExecutor.getCurrentMIDlet();
        // Ensure a Native Peer is created
        int nativeHandle = NativePeerProvider.ensureNativePeer( instance,
                	getUIEventServerHandler());

		NativeError.check(nativeHandle);

		// checkProtocol calls this with a null content type to obtain the list that the locator's
		// scheme must match.
		String[] protocols = _getSupportedProtocols(nativeHandle, aContentType);

        // The reference is released once the array is in hand, so the peer is not held while the
        // caller scans it.
        NativePeerProvider.decreaseReferenceCount(instance);

		return protocols;
	}

    //Native method calls

    /**
     * Call to native layer to play notes
     *
     * @param aSynchronization Synchronization object to check when note is done playing
     * @param aNote   The note to play in the range [0..127]
     * @param aDuration Length of play time in Milliseconds
     * @param aVolume  The playback volume in the range [0..100]
     * @return Zero on success else an error code
     */
    private native static int _playTone(int aNativeHandle, Object aSynchronization,
                                        int aNote, int aDuration, int aVolume);

    /**
     * PlayerFactory calls this with null to fill sValidContentTypes and with a named protocol for
     * a one-off query.
     */
    private native static String[] _getSupportedContentTypes(int aNativeHandle, String aProtocol);

	/**
	 * The returned array is scanned by checkProtocol for an exact, case-sensitive match of the
	 * scheme.
	 */
	private native static String[] _getSupportedProtocols(int aNativeHandle, String aContentType);

	/**
	 * The result is cached in sValidExtensionTypes; its entries are compared with the extension
	 * including its leading dot, e.g. ".wav".
	 */
	private native static String[] _getSupportedFileExtensions(int aNativeHandle);

	/**
     * Native call to create a generic audio player
     * @param aPlayer A PlayerImpl object to be associated with this native object
     * @return A valid native handle (>0) or an error code (<0)
     */
    private native static int _createGenericAudioPlayer(int aNativeHandle, Object aPlayer,
            int aEventServerHandle, Object /* DataFetchingUtility */ dataFetchingUtility, int midletSuiteId);

    /**
     * Native call to create a streaming audio player
     * @param aPlayer A PlayerImpl object to be associated with this native object
     * @return A valid native handle (>0) or an error code (<0)
     */
    private native static int _createAudioStreamingPlayer(int aNativeHandle, Object aPlayer,
            int aEventServerHandle, Object /* DataFetchingUtility */ dataFetchingUtility);

   /**
     * Native call to create the MIDI player
     *
     * @param aPlayer A PlayerImpl object to be associated with this native object
     * @return A valid native handle (>0) or an error code (<0)
     */
    private native static int _createAudioMIDIPlayer(int aNativeHandle, Object aPlayer,
            int aEventServerHandle, Object /* DataFetchingUtility */ dataFetchingUtility,
            int aAudioPlayerType, int midletSuiteId);

    /**
     * Like the MIDI constructor it takes a caller-chosen audio player type and returns a handle or
     * a negative error, but no MIDlet suite id is passed.
     */
    private native static int _createAudioTonePlayer(int aNativeHandle, Object aPlayer,
            int aEventServerHandle, Object /* DataFetchingUtility */ dataFetchingUtility,
            int aAudioPlayerType);

	/**
     * Native call to create the video player
     * @param aPlayer A PlayerImpl object to be associated with this native object
     * @return A valid native handle (>0) or an error code (<0)
     */
    private native static int _createVideoPlayer(int aNativeHandle, Object aPlayer,
            int aEventServerHandle, Object /* DataFetchingUtility */ dataFetchingUtility,
            int midletSuiteId);

    /**
     * Create a new camera recorder object.
     *
     * @param aPlayer A PlayerImpl object to be associated with the native player object
     * @return The native handle of the recorder, or an error code (< 0)
     */
    private native static int _createCameraRecorder(int aNativeHandle, Object aPlayer,
            int aEventServerHandle, String aQualityModeSuffix, int midletSuiteId);

    /**
     * Creates a new audio recorder object.
     *
     * @param aPlayer A PlayerImpl object to be associated with the native player
     *
     * @return The recorder native handle, or an error code (< 0)
     */
	private native static int _createAudioRecorder(int aNativeHandle, Object aPlayer,
            int aEventServerHandle, String aControlIdentifier, int midletSuiteId);

    /**
     * Create a new recorder instance for any locator other than audio and
     * video capture.
     *
     * @param aPlayer A PlayerImpl object to be associated with the native player
     *
     * @return The recorder native handle, or an error code (< 0)
     */
    private native static int _createUnknownRecorder(int aNativeHandle, Object aPlayer,
            int aEventServerHandle, String aLocator, DataFetchingUtility dataFetchingUtility,
            int midletSuiteId);

    /**
     * Writes the MIME type into element 0 of aMimeType and returns a status code that getMIMEType
     * passes to NativeError.check.
     */
    private native static int _getMimeTypeFromEncoding(int aNativeHandle, String aEncoding, String[] aMimeType);

    /**
     * Same out-parameter convention as _getMimeTypeFromEncoding, used for every locator that is
     * not a capture locator.
     */
    private native static int _getMimeTypeFromUrl(int aNativeHandle, String aUrl, String[] aMimeType);

	/**
	 * Writes the extension into element 0 of aExtensionType; the int result is a status code, not
	 * the extension.
	 */
	private native static int _getExtensionFromMimeType(int aNativeHandle, String aMimeType, String[] aExtensionType);

    /**
     * Returns an integer code for the kind of data fetching utility needed, relayed unchanged by
     * getDataUtilityType.
     */
    private native static int _getDataUtilityType(int aNativeHandle, String aUrl, String aMimeType);

    /**
     * Returns an integer player type for the URL and MIME type, relayed unchanged by
     * getPlayerType.
     */
    private native static int _getPlayerType(int aNativeHandle, String aUrl, String aMimeType);

    /**
    * Create a Player for playing the media connected to the locator
    * @param aLocator A URL format String pointing to the media resource
    * @return A Player object (which may or may not be realized)
    * @throw MediaException In case a Player cannot be constructed
    */
    public static Player createPlayer(String aLocator) throws MediaException, IOException
    {
        // DEBUG
        aLocator = handleDebugParameters(aLocator);

        String protocol = null;
        // Stays empty when no MIME check runs, which for capture locators other than audio and
        // video is what the data source receives.
        String mime = "";
        boolean check = true;

        //The protocol and file extension checks are not required for device:// and capture://.
        if(!aLocator.startsWith(MMAPIConstants.DEVICE_LOCATOR_PREFIX) && !aLocator.startsWith(MMAPIConstants.CAPTURE_LOCATOR_PREFIX))
        {
            int i = aLocator.indexOf(':');
            if ( i>0 )
                protocol = aLocator.substring(0, i);
            else
                throw new MediaException("Unsupported or unknown io protocol createPlayer1");

            // Fails unless the scheme appears exactly, case included, in the native protocol list.
            checkProtocol(protocol);

            //Get the file extension from the URL
            i = aLocator.lastIndexOf('.');

            if ( i > protocol.length())
            {
                //Get the rest of the URL from the extension
                checkFileExtension(aLocator.substring(i));
            }
            else
            {
                throw new MediaException("Mime type null or not supported createPlayer2");
            }
        }

        //Handle the capture cases.
        if(aLocator.startsWith("capture://audio") || aLocator.startsWith("capture://video"))
        {
            // Audio and video capture locators get a default encoding when they lack one, before
            // their MIME type is derived from that encoding below.
            aLocator = appendDefaultEncoding(aLocator);
        }
        else if(aLocator.startsWith(MMAPIConstants.CAPTURE_LOCATOR_PREFIX))
        {
            // Other capture devices skip MIME derivation and checking entirely, leaving mime
            // empty.
            check = false;
        }

        if ( check )
        {
            mime = getMIMEType(aLocator);
            checkMimeType(mime);
        }

        // Is it a GCF Protocol?
		boolean isGCFProtocol = true;
		try
		{
			// A scheme with no GCF handler shows up either as a null result or as
			// ConnectionNotFoundException; both select the unknown-protocol path.
			if (GCFConnectionProtocolFinder.getConnectionProtocol(protocol) == null)
			{
				isGCFProtocol = false;
			}
		}
		catch (javax.microedition.io.ConnectionNotFoundException e)
		{
			isGCFProtocol = false;
		}

        PlayerImpl player = null;

        // Built for every locator, because checkDataSource inspects the locator this data source
        // reports even when the player ends up using a different source.
        GCFDataSource ds = new GCFDataSource(aLocator, mime);

        // For http locators this opens a connection and fails unless the server answers HTTP_OK;
        // other schemes pass untouched.
        checkDataSource( ds.getLocator() );

        if( isGCFProtocol )
        {
            // The GCF data source built above becomes the player's source, so its locator is the
            // one that was checked.
            player = new PlayerImpl(ds);
        }
        else
        {
            // all other protocols
            Security.ensureConnectionAccess(aLocator);
            // The unknown-protocol source is built from the method's locator string, after
            // Security.ensureConnectionAccess has been applied to that locator.
            player = new PlayerImpl(new UnknownProtocolDataSource(aLocator, mime));
        }

        return player;
    }

    /**
     * Method to create a player from an input stream.
     *
     * @param aInput Contains binary representation of the media content
     * @param aMIMEType MIME type of the input stream
     * @return A Player object which handles the input stream
     * @exception MediaException Thrown if the MIME type is not supported
     */
    public  static Player createPlayer(InputStream aInput, String aMIMEType)
    throws MediaException
    {
        // Only the MIME type is checked; the stream is wrapped in a DataInputStream and not read
        // here.
        checkMimeType(aMIMEType);
        return new PlayerImpl(new UnknownProtocolDataSource(new DataInputStream(aInput), aMIMEType));
    }


    public static Player createPlayer(DataSource aDataSource) throws MediaException
    {
        // The DataSource is used as given, with no protocol, extension or MIME check.
        return new PlayerImpl(aDataSource);
    }

    private static void checkDataSource( String aLocator ) throws java.io.IOException
    {
        if ( aLocator.startsWith( MMAPIConstants.HTTP_PROTOCOL ) )
        {
            // Check that the server answers the request with HTTP_OK.
            javax.microedition.io.InputConnection hc = null;
            try
            {
                // Opened read-only; if the returned connection is not an HttpConnection, opening
                // it is the only check made.
                hc = (javax.microedition.io.InputConnection)javax.microedition.io.Connector.open(aLocator,
                                                                Connector.READ);
                if (hc instanceof javax.microedition.io.HttpConnection)
                {
                    int respCode = ((javax.microedition.io.HttpConnection)hc).getResponseCode();
                    // Any status other than 200 is thrown with the numeric status as its message,
                    // e.g. "404".
                    if ( respCode != javax.microedition.io.HttpConnection.HTTP_OK )
                    {
                        hc.close();
                        throw new javax.microedition.io.ConnectionNotFoundException( Integer.toString(respCode) );
                    }
                }
            }
            catch( java.io.IOException e1 )
            {
                if( hc != null)
                    hc.close();
                // Every IOException from opening or querying the connection, including the status
                // exception thrown above since ConnectionNotFoundException is an IOException,
                // leaves as this exception with a fixed message.
                throw new javax.microedition.io.ConnectionNotFoundException("PlayerFactory: Could not verify DataSource");
            }
            finally
            {
                if( hc != null )
                    hc.close();
            }
        }
    }


    // For audio and video capture, this method appends the default encoding if encoding is not present
    private static String appendDefaultEncoding(String aLocator) throws MediaException
    {
        // The split is on the first '?'; the part after it decides whether an encoding is already
        // present.
        int index = aLocator.indexOf(MMAPIConstants.CAPTURE_ENCODING_SEPARATOR);

        if (index == -1)
        {
            // Without a '?', an "&encoding" parameter is malformed and rejected.
            if(aLocator.indexOf("&encoding") != -1)
            {
                throw new MediaException("wrong capture locator appendDefaultEncoding 1");
            }
            else if(aLocator.equals("capture://audio") || aLocator.startsWith("capture://audio?"))
            {
                return new StringBuffer(aLocator).append(MMAPIConstants.CAPTURE_ENCODING_SEPARATOR)
                        .append(MMAPIUtils.defaultEncoding("audio.encodings")).toString();
            }
            else if(aLocator.equals("capture://video") || aLocator.startsWith("capture://video?"))
            {
                return new StringBuffer(aLocator).append(MMAPIConstants.CAPTURE_ENCODING_SEPARATOR)
                        .append(MMAPIUtils.defaultEncoding("video.encodings")).toString();
            }
            else
            {
                throw new MediaException("wrong capture locator appendDefaultEncoding 2");
            }
        }
        else
        {
            // name keeps the '?' and args is everything after it.
            String name = aLocator.substring(0, index + 1);
            String args = aLocator.substring(index + 1);

            if(args.startsWith(MMAPIConstants.ENCODING_TAG))
            {
                return aLocator;
            }
            else
            {
                String encoding = null;
                if(aLocator.equals("capture://audio") || aLocator.startsWith("capture://audio?"))
                {
                    encoding = MMAPIUtils.defaultEncoding("audio.encodings");
                }
                else if(aLocator.equals("capture://video") || aLocator.startsWith("capture://video?"))
                {
                    encoding = MMAPIUtils.defaultEncoding("video.encodings");
                }
                else
                {
                    throw new MediaException("wrong capture locator appendDefaultEncoding 3");
                }

                return new StringBuffer(name).append(encoding)
                        .append(MMAPIConstants.CAPTURE_PARAMETER_SEPARATOR).append(args).toString();
            }
        }
    }

    /* create different kinds of native player */

    static int createGenericAudioPlayer(PlayerImpl aPlayer,
                                        DataFetchingUtility aDataFetchingUtility) throws MediaException
     {
        // Ensure a Native Peer is created
        int nativeHandle  = NativePeerProvider.ensureNativePeer(aPlayer.getMIDletInstance(),
                                                                getUIEventServerHandler());
        // Each create method takes one peer reference that the resulting player keeps;
        // playerClosed gives it back later when the player's handle is positive.
        MMAPIUtils.checkReturnCode(nativeHandle, "createGenericAudioPlayer");

        // Create the native player
        nativeHandle = _createGenericAudioPlayer(nativeHandle, aPlayer, getEventServerHandler(),
                                                 aDataFetchingUtility, MIDletSuiteAMS.getMIDletSuiteId());
        // Remove the native peer if the peer player return a negative value
        // (error occurs)
        if(nativeHandle < 0)
        {
            // On failure the reference taken above is dropped here, and the negative code is still
            // returned for the caller to handle.
            NativePeerProvider.decreaseReferenceCount(aPlayer.getMIDletInstance());
        }

        return nativeHandle;
    }

    static int createAuStreamingPlayer(PlayerImpl aPlayer,
                                       DataFetchingUtility aDataFetchingUtility) throws MediaException
     {
        // Ensure a Native Peer is created
        int nativeHandle  = NativePeerProvider.ensureNativePeer(aPlayer.getMIDletInstance(),
                                                                getUIEventServerHandler());
        // Unlike the generic player, no MIDlet suite id is passed to the native streaming
        // constructor.
        MMAPIUtils.checkReturnCode(nativeHandle, "createAuStreamingPlayer");

        // Create the native player
        nativeHandle = _createAudioStreamingPlayer(nativeHandle, aPlayer, getEventServerHandler(),
                                                   aDataFetchingUtility);

        // Remove the native peer if the peer player return a negative value
        // (error occurs)
        if(nativeHandle < 0)
        {
            NativePeerProvider.decreaseReferenceCount(aPlayer.getMIDletInstance());
        }

        return nativeHandle;
    }


    /**
     * Creates a native player handle for the MIDI player.
     */
    static int createAudioMIDIPlayer(PlayerImpl aPlayer,
                                     DataFetchingUtility aDataFetchingUtility,
                                     int aAudioPlayerType) throws MediaException
    {
        // Ensure a Native Peer is created
        int nativeHandle  = NativePeerProvider.ensureNativePeer(aPlayer.getMIDletInstance(),
                                                                getUIEventServerHandler());

        // The audio player type comes from the caller and is passed to native code without any
        // check here.
        MMAPIUtils.checkReturnCode(nativeHandle, "createAudioMIDIPlayer");

        // Create the native player
        nativeHandle = _createAudioMIDIPlayer(nativeHandle, aPlayer,
                                              getEventServerHandler(),
                                              aDataFetchingUtility,
                                              aAudioPlayerType, MIDletSuiteAMS.getMIDletSuiteId());

        // Remove the native peer if the peer player return a negative value
        // (error occurs)
        if(nativeHandle < 0)
        {
            NativePeerProvider.decreaseReferenceCount(aPlayer.getMIDletInstance());
        }

        return nativeHandle;
    }

  /**
     * Creates a native audio tone player
     */
    static int createAudioTonePlayer(PlayerImpl aPlayer,
                                     DataFetchingUtility aDataFetchingUtility,
                                     int aAudioPlayerType) throws MediaException
    {

        // Ensure a Native Peer is created
        int nativeHandle  = NativePeerProvider.ensureNativePeer(aPlayer.getMIDletInstance(),
                                                                getUIEventServerHandler());

        // Same peer-reference handling as the MIDI player, but without a MIDlet suite id.
        MMAPIUtils.checkReturnCode(nativeHandle, "createAudioTonePlayer");

        // Create the native player
        nativeHandle = _createAudioTonePlayer(nativeHandle, aPlayer,
                                              getEventServerHandler(),
                                              aDataFetchingUtility,
                                              aAudioPlayerType);

        // Remove the native peer if the peer player return a negative value
        // (error occurs)
        if(nativeHandle < 0)
        {
            NativePeerProvider.decreaseReferenceCount(aPlayer.getMIDletInstance());
        }

        return nativeHandle;
    }

    /**
     * Creates a native player handle for the video player
     *
     * @param aPlayer Supplies the Symbian peer
     * @return A valid native handle (>0) or an error code (<0)
     */
    static int createVideoPlayer(PlayerImpl aPlayer,
                                 DataFetchingUtility aDataFetchingUtility) throws MediaException
     {
        // Ensure a Native Peer is created
        int nativeHandle  = NativePeerProvider.ensureNativePeer(aPlayer.getMIDletInstance(),
                                                                getUIEventServerHandler());
        // The video player receives the UI event server handle instead of the media event server
        // handle, as the camera and unknown recorders also do.
        MMAPIUtils.checkReturnCode(nativeHandle, "createVideoPlayer");

        // Create the native player
        nativeHandle = _createVideoPlayer(nativeHandle, aPlayer, getUIEventServerHandler(),
                                          aDataFetchingUtility, MIDletSuiteAMS.getMIDletSuiteId());

        // Remove the native peer if the peer player return a negative value
        // (error occurs)
        if(nativeHandle < 0)
        {
            NativePeerProvider.decreaseReferenceCount(aPlayer.getMIDletInstance());
        }

        return nativeHandle;
    }

    /**
      * Creates a native camera recorder
      *
      * @param aPlayer PlayerImpl object
      * @return A native handle (>0), or an error code (<0)
      */
    static int createCameraRecorder(PlayerImpl aPlayer, String aQualityModeSuffix)
    throws MediaException
     {
        // aQualityModeSuffix is passed to the native recorder as given, with no parsing here.
        MIDletInstance instance = aPlayer.getMIDletInstance();   // Get the MIDletInstance
        // Ensure a Native Peer is created
        int nativeHandle  = NativePeerProvider.ensureNativePeer(instance, getUIEventServerHandler());
        MMAPIUtils.checkReturnCode(nativeHandle, "createCameraRecorder");

        // Create the native player
        nativeHandle = _createCameraRecorder(nativeHandle, aPlayer, getUIEventServerHandler(),
                                             aQualityModeSuffix, MIDletSuiteAMS.getMIDletSuiteId());

        // Remove the native peer if the peer player return a negative value
        // (error occurs)
        if(nativeHandle < 0)
        {
            NativePeerProvider.decreaseReferenceCount(aPlayer.getMIDletInstance());
        }

        return nativeHandle;
    }

    /**
    * Creates a native audio recorder
    *
    * @param aPlayer PlayerImpl object
    * @return @see _createAudioRecorder
    */
    static int createAudioRecorder(PlayerImpl aPlayer, String aQualityModeSuffix)
    throws MediaException
    {
        // Ensure a Native Peer is created
        int nativeHandle  = NativePeerProvider.ensureNativePeer(aPlayer.getMIDletInstance(),
                                                                getUIEventServerHandler());
        // The audio recorder uses the media event server handle and passes aQualityModeSuffix as
        // the native control identifier.
        MMAPIUtils.checkReturnCode(nativeHandle, "createAudioRecorder");

        // Create the native player
        nativeHandle = _createAudioRecorder(nativeHandle, aPlayer, getEventServerHandler(),
                                            aQualityModeSuffix, MIDletSuiteAMS.getMIDletSuiteId());

        // Remove the native peer if the peer player return a negative value
        // (error occurs)
        if(nativeHandle < 0)
        {
            NativePeerProvider.decreaseReferenceCount(aPlayer.getMIDletInstance());
        }

        return nativeHandle;
    }

    static int createUnknownRecorder(PlayerImpl aPlayer, String aLocator,
                                     DataFetchingUtility aDataFetchingUtility) throws MediaException
    {
        // Ensure a Native Peer is created
        int nativeHandle  = NativePeerProvider.ensureNativePeer(aPlayer.getMIDletInstance(),
                getUIEventServerHandler());
        // Used for locators other than audio and video capture; the locator and fetching utility
        // go to native code as given.
        MMAPIUtils.checkReturnCode(nativeHandle, "createUnknownRecorder");

        // Create the native player
        nativeHandle = _createUnknownRecorder(nativeHandle, aPlayer, getUIEventServerHandler(),
                                              aLocator, aDataFetchingUtility, MIDletSuiteAMS.getMIDletSuiteId());

        // Remove the native peer if the peer player return a negative value
        // (error occurs)
        if(nativeHandle < 0)
        {
            NativePeerProvider.decreaseReferenceCount(aPlayer.getMIDletInstance());
        }

        return nativeHandle;

    }

    /*
     * Handle any debug parameters that the caller may have appeneded to
     * the aLocator URL
     * Syntax:
     *     http://host:port/asset?DEBUG=TheParameter
     *
     * Known/Handled Parameters:
     *     MIDI_PLUGIN_YES
     *     MIDI_PLUGIN_NO
     *     DOWNLOAD_IN_REALIZE
     *     DOWNLOAD_IN_PREFETCH
     */
    private static String handleDebugParameters(String aLocator)
    {
		// With no marker the locator is returned unchanged and both debug settings are reset, so a
		// setting from an earlier createPlayer call never carries over to a locator without the
		// marker.
		String result = aLocator;

        // DEBUG string
        // Example: file://device/data/test.jar?DEBUG=DOWNLOAD_IN_REALIZE
        String debugStr = "?DEBUG=";
        // Only the exact text "?DEBUG=" is matched; "&DEBUG=" later in a query is left in place.
        int debugIndex = aLocator.indexOf(debugStr);
        if( debugIndex == -1 )
        {
            // None provided, reset back to default
            MMAPIUtils.debug_resetMIDIPluginSettings();
            MMAPIUtils.debug_resetDownloadInRealizeSetting();
        }
        else
        {
            // The parameter is everything after the marker: "a.wav?DEBUG=MIDI_PLUGIN_NO" yields
            // "MIDI_PLUGIN_NO", and any trailing text makes the match below fail.
            String param = aLocator.substring(debugIndex + debugStr.length(), aLocator.length());

            System.out.println("** CREATE PLAYER DEBUG PARAM: " + param);
            //
            // MIDI Plugin YES
            //
            if( param.equals("MIDI_PLUGIN_YES") )
            {
                MMAPIUtils.debug_setMIDIPluginPresent( true );
            }
            //
            // MIDI Plugin NO
            //
            else if( param.equals("MIDI_PLUGIN_NO") )
            {
                MMAPIUtils.debug_setMIDIPluginPresent( false );
            }
            //
            // download in prefetch
            //
            else if( param.equals("DOWNLOAD_IN_PREFETCH") )
            {
                MMAPIUtils.debug_setDownloadInRealize( false );
            }
            //
            // download in realize
            //
            else if( param.equals("DOWNLOAD_IN_REALIZE") )
            {
                MMAPIUtils.debug_setDownloadInRealize( true );
            }
            //
            // UNKNOWN PARAM
            //
            else
            {
                // An unknown value leaves the earlier settings in place, and the marker is still
                // stripped below.
                System.out.println("** UNKNOWN DEBUG PARAM");
            }

            // Strip off the DEBUG param
            result = aLocator.substring( 0, debugIndex );
        }

        return result;
    }

	private static void checkProtocol(String aProtocol) throws MediaException
	{
		// Fetched from native code on every call; matching is exact and case-sensitive, so "HTTP"
		// fails where "http" passes.
		String[] protocols = getSupportedProtocols(null);

		//Ensure that the requested protocol is supported.
		for( int i=0; i < protocols.length; i++)
		{
			if (aProtocol.equals(protocols[i]))
			{
				return;
			}
		}

		 throw new MediaException("Unsupported or unknown io protocol checkProtocol");

	}

	/**
	* Throws exception if aFileExtension is empty or is not supported.
	*/
	public static void checkFileExtension(String aFileExtension) throws MediaException
	{
		// ".jts" is accepted before any native lookup, and getMIMEType maps it to the tone
		// sequence type.
		if( aFileExtension.equals(MMAPIConstants.TONE_FILE_EXTENSION) )
		{
			return;
		}

		// The list is fetched once and cached; if native code returns null the cache stays null,
		// every extension but ".jts" is rejected, and the next call queries again.
		if( sValidExtensionTypes == null )
		{
			//Build up the valid extension types
        	MIDletInstance instance = MIDletExecutor.getCurrentMIDlet();
        	// Ensure a Native Peer is created
        	int nativeHandle  = NativePeerProvider.ensureNativePeer(instance, getUIEventServerHandler());
        	MMAPIUtils.checkReturnCode(nativeHandle, "checkFileExtension1");
        	sValidExtensionTypes = _getSupportedFileExtensions(nativeHandle);
        	NativePeerProvider.decreaseReferenceCount(instance);
		}

		// An empty string is rejected even if the native list were to contain it.
		if ( sValidExtensionTypes != null && aFileExtension.length() > 0)
		{
			//check extension types
			for( int i=0; i < sValidExtensionTypes.length; i++)
			{
				// Exact, case-sensitive match including the dot: ".WAV" fails unless the native
				// list has it in that form.
				if (aFileExtension.equals(sValidExtensionTypes[i]))
				{
					return;
				}
			}
		}

	   throw new MediaException("Mime type null or not supported checkFileExtension2 ext=" + aFileExtension + "=");
	}

 	private static void checkMimeType(String aMimeType) throws MediaException
    {
		// A null type, as getMIMEType can return when native code fills nothing, is rejected
		// first.
		if (aMimeType == null)
		{
			throw new MediaException("Mime type null or not supported checkMimeType 1");
        }

		// A prefix filter runs before the native list is consulted, so "text/plain" is rejected
		// without a native call.
		if (!aMimeType.startsWith(MMAPIConstants.AUDIO)
			&&  !aMimeType.startsWith(MMAPIConstants.VIDEO)
			&&  !aMimeType.startsWith(MMAPIConstants.APPLICATION))
		{
			 throw new MediaException("Mime type null or not supportedcheckMimeType 2");
		}

		// Uses the cached all-protocol list, so the first MIME check fills sValidContentTypes.
		String[] types = getSupportedContentTypes(null);

		if ( types != null && aMimeType != null )
		{
			for( int i=0; i < types.length; i++)
			{
				// The type must appear verbatim; a parameter suffix such as "; codec=x" makes it
				// fail.
				if (aMimeType.equals(types[i]))
				{
					return;
				}
			}
		}

		throw new MediaException("Mime type null or not supported checkMimeType");
    }

	/**
	 * Handle of the media event server created in sEventServer's initializer; passed to most
	 * native player constructors.
	 */
	private static int getEventServerHandler()
    {
        return sEventServer.getHandle();
    }

	/**
	 * UI event server handle from the toolkit; every ensureNativePeer call in this class receives
	 * it.
	 */
	private static int getUIEventServerHandler()
    {
        return ToolkitInvoker.getToolkitInvoker().getUIEventServerHandle();
    }

    /**
     * Filled lazily by getSupportedContentTypes(null); nothing in this class resets it.
     */
    private static String[]    sValidContentTypes;
    /**
     * Filled lazily by checkFileExtension; nothing in this class resets it.
     */
    private static String[]    sValidExtensionTypes;

    /**  Event server name for the Java Media API */
    private static final String MEDIA_EVENT_SERVER_NAME = "java-media";

    /** Java Media API event server */
	private static MIDEventServer sEventServer = new MIDEventServer(MEDIA_EVENT_SERVER_NAME);

     /**
     * Figure out the media type we should associate with the given url
     * @param aURLString  The url locator string
     * @return MIME type as a string
     * @throws MediaException
     */
    public static String getMIMEType(String aURLString) throws MediaException
    {

		if (aURLString.equals(Manager.TONE_DEVICE_LOCATOR))
        {
            return "audio/x-tone-seq";
        }

		if (aURLString.equals(Manager.MIDI_DEVICE_LOCATOR))
        {
            return "audio/midi";
        }

        // Suffix tests see the whole locator, so "a.wav?x" misses them and falls through to the
        // native lookup.
        if (aURLString.endsWith(MMAPIConstants.AU_FILE_EXTENSION))
            return "audio/basic";

        if (aURLString.endsWith(MMAPIConstants.WAV_FILE_EXTENSION))
            return "audio/wav";

        if (aURLString.endsWith(MMAPIConstants.MP3_FILE_EXTENSION))
            return "audio/mpeg";

        if (aURLString.endsWith(MMAPIConstants.MIDI_FILE_EXTENSION1) || aURLString.endsWith(MMAPIConstants.MIDI_FILE_EXTENSION2)
                || aURLString.endsWith(MMAPIConstants.RMI_FILE_EXTENSION))
            return "audio/midi";

        if (aURLString.endsWith(MMAPIConstants.TONE_FILE_EXTENSION))
            return "audio/x-tone-seq";

        // One-element array used as an out-parameter that the native call fills.
        String[] mimeType = new String[1];
        mimeType[0] = null;

        int ret = 0;

        MIDletInstance instance = MIDletExecutor.getCurrentMIDlet();
        // Ensure a Native Peer is created
        int nativeHandle  = NativePeerProvider.ensureNativePeer(instance, getUIEventServerHandler());

        NativeError.check(nativeHandle);

        if (aURLString.startsWith(MMAPIConstants.CAPTURE_LOCATOR_PREFIX))
        {
            String encoding = aURLString;
            int index = encoding.indexOf('=');
            int index2 = encoding.indexOf('&');
            if(index2 == -1)
            {
                index2 = encoding.length();
            }

            encoding = encoding.substring(index+1, index2);

            ret = _getMimeTypeFromEncoding(nativeHandle, encoding, mimeType);
        }
        else
        {
            ret = _getMimeTypeFromUrl(nativeHandle, aURLString, mimeType);
        }

        // The reference is released before the status is checked, so it is given back on native
        // failure too.
        NativePeerProvider.decreaseReferenceCount(instance);

        // A failing status stops here; otherwise the string native code placed in element 0 is
        // returned, or null if it placed none.
        NativeError.check(ret);

        return mimeType[0];
	}

    /**
     * @param aMimeType       The media type we want to find an extension for
     * @return A file extension, as reported by the native layer
     * @throws MediaException
     */
    public static String getExtensionFromMimeType(String aMimeType) throws MediaException
	{

		String[] extension = new String[1];
        extension[0] = null;
		int ret = 0;

        MIDletInstance instance = MIDletExecutor.getCurrentMIDlet();
		int nativeHandle  = NativePeerProvider.ensureNativePeer(instance, getUIEventServerHandler());
		NativeError.check(nativeHandle);
		// Same out-parameter pattern as getMIMEType, with the reference dropped before the status
		// check.
		ret = _getExtensionFromMimeType(nativeHandle, aMimeType, extension);
        NativePeerProvider.decreaseReferenceCount(instance);

        NativeError.check(ret);


		return extension[0];
	}

    /**
     * Public static function to wrap the calls to the private static function
     * _getDataUtilityType().  _getDataUtilityType() returns the integer value that
     * describes what kind of data fetching utility is needed.
     *
     * @param aURLString       Sent over to _getDataUtilityType
     * @param aMimeType        Sent over to _getDataUtilityType
     * @return integer value of the data fetching utility
     */
    public static int getDataUtilityType(String aURLString, String aMimeType)
    {
        MIDletInstance instance = MIDletExecutor.getCurrentMIDlet();
        // Ensure a Native Peer is created
        int nativeHandle  = NativePeerProvider.ensureNativePeer(instance, getUIEventServerHandler());

        NativeError.check(nativeHandle);

        // No status check is applied to the returned value; it is handed back exactly as native
        // code produced it.
        int dataUtilityType = _getDataUtilityType(nativeHandle, aURLString, aMimeType);

        NativePeerProvider.decreaseReferenceCount(instance);

        return dataUtilityType;
    }

    public static int getPlayerType(String aURLString, String aMimeType)
    {
        MIDletInstance instance = MIDletExecutor.getCurrentMIDlet();
        // Ensure a Native Peer is created
        int nativeHandle  = NativePeerProvider.ensureNativePeer(instance, getUIEventServerHandler());

        NativeError.check(nativeHandle);

        // As with getDataUtilityType, the native result is returned without any status check.
        int playerType = _getPlayerType(nativeHandle, aURLString, aMimeType);

        NativePeerProvider.decreaseReferenceCount(instance);

        return playerType;
    }

	// Does the "decrease" call of the native peer reference counting
    // when a player with a native handle is closed
    static void playerClosed(PlayerImpl aPlayer)
    {
    	// Only players with a positive native handle hold a peer reference, because each create
    	// method already released it when native creation returned a negative code.
    	if (aPlayer.getNativeHandle() > 0 )
    	{
            NativePeerProvider.decreaseReferenceCount(aPlayer.getMIDletInstance());
        }
    }
} // class PlayerFactory
