/*
 * Static entry point to the media subsystem: it creates players from a stream, a locator string or
 * a data source, reports supported content types and protocols, hands out one shared time base and
 * plays single tones. Each createPlayer method runs a garbage collection, rejects a null argument
 * with IllegalArgumentException and then delegates to PlayerFactory. The two query methods turn an
 * empty-string argument into the literal "emptystring" before delegating, and return a fresh copy
 * of the factory's array. getSupportedProtocols first checks a non-null content type against the
 * result of getSupportedContentTypes(null). The only mutable state is the lazily created time
 * base, guarded by sManagerLock.
 */
package javax.microedition.media;

import com.galrara.mmapi.PlayerFactory;
import com.galrara.mmapi.SystemTimeBase;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.protocol.DataSource;

/**
 * <p>Manager is the access point for obtaining system dependent 
 *   resources such as Players.</p>
 * 
 */
public final class Manager 
{
    /** 
	 * Locator string used to construct a player for playing 
	 * the default tone sequence. 
	 */
	public static final String TONE_DEVICE_LOCATOR = "device://tone";
    
    /** 
	 * Locator string used to construct a player for playing MIDI
	 * music. 
	 */
	public static final String MIDI_DEVICE_LOCATOR = "device://midi";

    /** Time base. */ 
	private static TimeBase sTimeBase;
	/**
	 * Lock for the check-and-create of sTimeBase in getSystemTimeBase; being private, no code
	 * outside this class can synchronize on it.
	 */
	private static final Object sManagerLock = new Object(); 
    
    /**
	 * Private constructor to avoid construction.
	 */
	private Manager()
	{
	}
    
	/**
	 * <p>Constructs a Player corresponding to the media
	 * type of the media found in the InputStream.</p>
	 * 
	 * @param aStream media stream from which to create the player.
	 * @param aMimeType type of the media data in <code>stream</code>or
	 *              <code>null</code> if not known. 
	 * @return Player that is used to control the media.
	 * @throws IOException if data required by the media is invalid or
	 *                     the media format is not recognized.
	 * @throws MediaException if no Player can be created for the data.
	 * @throws IllegalArgumentException if <code>stream</code> is 
	 *                                  <code>null</code>. 
	 */
	public static Player createPlayer(InputStream aStream, String aMimeType) 
			throws IOException, MediaException 
	{
		// The collection runs before the null check, so it happens even when the call then fails
		// with IllegalArgumentException.
		System.gc(); // free unreferenced objects before creating a player.
		// Only a null stream is rejected; a null aMimeType is allowed and reaches the factory
		// unchanged.
		if (aStream == null)
	    {
	        throw new IllegalArgumentException("InputStream is null");
	    }
	    // Any IOException or MediaException from the factory propagates to the caller unwrapped.
	    return PlayerFactory.createPlayer(aStream, aMimeType);
	}
	
	/**
	 * <p>Constructs a Player corresponding to the media
	 * locator.</p>
	 * 
	 * <p>The media locator describes where the content can be found.</p>
	 * 
	 * @param aLocator URL describing the media to be played; for example,
	 *             url = "file://localhost/c:/MyMedia/movie.1". This
	 *             parameter cannot be <code>null</code>.
	 * @return player the player to control the media.
	 * @throws IOException if a connection to the source cannot be 
	 *                     established or the media format is invalid.
	 * @throws MediaException if no Player can be found to handle the 
	 *                        content at the locator.
	 * @throws IllegalArgumentException if <code>url</code> is null. 
	 */
	public static Player createPlayer(String aLocator) 
			throws IOException, MediaException
	{
		System.gc(); // free unreferenced objects before creating a player.
 	    // Only null is rejected here; an empty or unrecognised locator is passed on to the factory
 	    // as is.
 	    if (aLocator == null)
	    {
	        throw new IllegalArgumentException("Locator is null");
	    }
	    return PlayerFactory.createPlayer(aLocator);
	}

	/**
	 * <p>Constructs a player from the source data.</p>
	 * 
	 * @param aDataSource media source from which media data can be 
	 *                    read. The DataSource must be connected.
     * @return Player that is used to control the media.
     * @throws IOException if an error occur when trying to read the
     *                     DataSource.
     * @throws MediaException if <code>aDataSource</code> can't handle
     *                        the protocol.
     * @throws IllegalArgumentException if <code>aDataSource</code> is
     *                                  <code>null</code>
     */
	
    public static Player createPlayer(DataSource aDataSource) 
    	throws IOException, MediaException
    {
        System.gc(); // free unreferenced objects before creating a player.
        // The documented precondition that the source is already connected is not checked here;
        // only null is rejected.
        if (aDataSource == null)
        {
            throw new IllegalArgumentException("DataSource is null");
        }
        return PlayerFactory.createPlayer(aDataSource);
    }
        
    /**
	 * <p>Returns an array containing the supported content MIME types
	 * for given protocol.</p>
	 * 
	 * @param aProtocol the name of the protocol or
	 *             <code>null</code> to return all of the different 
	 *             content types supported by the device.
	 * @return An array of content MIME types or a zero length array
	 *   if there are no supported content types for the protocol.
	 */
	public static String[] getSupportedContentTypes(String aProtocol)
    { 
    	String contenttypes[]; 
    	
    	// An empty protocol is replaced by the literal "emptystring", so the factory never
    	// receives ""; null, meaning all protocols, is passed unchanged. For example "" becomes
    	// "emptystring" while "http" goes through as is.
    	if (aProtocol != null && aProtocol.equals("")) 
    		{
    		contenttypes = PlayerFactory.getSupportedContentTypes("emptystring");
    		}
    	else
    		{
    		contenttypes = PlayerFactory.getSupportedContentTypes(aProtocol);
    		}
    	// create array just big enough and copy the content types to the return array
        String[] contentTypesToReturn = new String[contenttypes.length];
        //copy
        System.arraycopy(contenttypes, 0, contentTypesToReturn, 0, contenttypes.length);

        // The returned array is a new copy, so a caller that changes its elements does not alter
        // the array the factory handed back.
        return contentTypesToReturn;
    }
    
    /**
	 * <p>Returns an array containing the supported protocols
	 * for the content type.</p>
	 * 
	 * @param aContentType the content type or
	 * <code>null</code> to return all of the different 
	 *             protocols supported by the device.
	 * @return An array of supported protocols or a zero length array
	 *         if there are no supported protocols for the content type.
	 */
    public static String[] getSupportedProtocols(String aContentType)
    { 
        // Content types must exists to have supported protocols.. so if aContentType != null, we check it exists 
        // in the list of supported content types.... otherwise we return zero lenght array.  
    	if (aContentType != null) 
         {
            // The full list of content types, obtained with a null protocol, is the reference for
            // validity; a type absent from it yields a zero-length array without asking the
            // factory for protocols.
            String contenttypes[] = getSupportedContentTypes(null);
            boolean validType = false;
            for (int i=0; i<contenttypes.length; i++) 
            {
                // The match uses equals, so it is exact and case-sensitive: a type differing only
                // in letter case counts as unsupported.
                if (contenttypes[i].equals(aContentType)) {
                    validType = true;
                    break;
                }
            }
            
            //if the given type is invalid we return directly
            if (!validType) 
                return new String[0];    
         }
          
         String protocols[]; 
            
         // Same mapping as in getSupportedContentTypes: "" is sent as "emptystring"; this branch
         // is reached only if "" itself appeared in the content-type list.
         if (aContentType != null && aContentType.equals("")) 
             protocols = PlayerFactory.getSupportedProtocols("emptystring");
         else
            protocols = PlayerFactory.getSupportedProtocols(aContentType);

    
         // Copied for the same reason as the content-type array.
         String[] protocolsToReturn = new String[protocols.length];
         System.arraycopy(protocols, 0, protocolsToReturn, 0, protocols.length);
         
        return protocolsToReturn;
    }
    
    /**
	 * <p>Returns a singleton instance of a TimeBase.</p>
	 * 
	 * @return a TimeBase
	 */
    public static TimeBase getSystemTimeBase()
    {
    	// The check and the creation happen under one lock, so concurrent first calls create only
    	// one SystemTimeBase.
    	synchronized (sManagerLock)
    	{
    		if (sTimeBase == null)
    		{
    			sTimeBase = new SystemTimeBase();
    		}
    	}
    	// The field is read after the lock is released; in this class it is written only once,
    	// inside the block, and is non-null by this point.
    	return sTimeBase;
    }
            
    
    /**
	 * <p>Instantly plays a single-note tone.</p>
	 * 
	 * <p>This is a convenience method to play simple audio alerts
	 * without using a <code>Player</code>.</p>
 	 * 
	 * @param aNote the note value is an abstract musical note. Any
	 *              two same notes in different octaves have the same
	 *              note value. This is a non-negative value that
	 *              ranges from 0 to 127, inclusive.
	 * @param aDuration tone duration in milliseconds.
	 * @param aVolume the loudness of the tone as a number ranging
	 *                from 0 to 100, inclusive.
	 * @throws MediaException if a problem occurs.
	 */
	public static void playTone(int aNote, int aDuration, int aVolume) 
			throws MediaException
    { 
        // The note, duration and volume ranges in the doc comment are not checked here; the values
        // go to the factory unchanged and its MediaException propagates.
        PlayerFactory.playTone(aNote, aDuration, aVolume);
    }
    
}  // END CLASS
