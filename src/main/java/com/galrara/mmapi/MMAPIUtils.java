/*
 * Static helpers shared by the media code: filling a byte buffer from a SourceStream while
 * guarding against endless zero-length reads, turning the current MIDlet's home path into a drive
 * path with a trailing separator, turning negative native error codes into MediaException, and
 * trimming an encoding system property to its first word. It also caches two process-wide flags.
 * The first is whether any supported content type ends in "midi", computed on first query. The
 * second is whether download happens in realize, read from a system property when the class loads.
 * Package-private debug methods let tests force or reset both flags, and every accessor after
 * class loading is synchronized on the class.
 */
package com.galrara.mmapi;

import com.galrara.midp.runtime.MIDletExecutor;
import com.galrara.midp.runtime.MIDletInstance;
import com.galrara.util.NativeError;

import java.io.EOFException;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.SourceStream;

/**
 * Helper functions
 */
public final class MMAPIUtils
{
    private static final String ROM_DRIVE = "z";
    private static final String SYSTEM_DRIVE = "c";
    private static final String FOLDER_SEPARATOR = "\\";
    /**
     * Stays true until hasMIDIPlugin has scanned the content types or a debug setter marks the
     * check as done; while it is true, sHasMMFPlugin is not consulted.
     */
    private static boolean sFirstTimeCheck = true;
    private static boolean sHasMMFPlugin = false;
    
    /**
     * Value returned by downloadInRealize; tests may override it, while sDownloadPropertyValue
     * keeps the property-derived value so the override can be undone.
     */
    private static boolean sDownloadInRealize = false;
    private static boolean sDownloadPropertyValue = false;
    
    /**
     * Number of consecutive zero-byte reads fillBufferRead tolerates before it stops trying.
     */
    private static final int LOOP_COUNT_MAX = 30;
    
    static
    {
        // The property is read once when the class is loaded, so the setting
        // is global for the whole run
        String value = System.getProperty("download.in.realize");
        // Only the exact lowercase string "true" enables the flag; "TRUE", any other text or an
        // absent property leave it false.
        if ( value != null && value.equals("true") ) 
        {
            sDownloadPropertyValue = true;
        }
        else
        {
            sDownloadPropertyValue = false;
        }
        
        sDownloadInRealize = sDownloadPropertyValue;
    }

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private MMAPIUtils()
    {
    }
    
    /**
     * Fills the buffer by calling read repeatedly on the source stream.
     * 
     * @param  aDataInput the input stream to read from
     * @param  aBuffer    the buffer to send the data to
     * @return the number of bytes read, or -1 if the end of the stream was reached
     *         without reading anything
     * @exception IOException 
     *         if an I/O error occurs, or nothing could be read after repeated
     *         empty reads
     * @see    javax.microedition.media.protocol.SourceStream#read 
     */
    static int fillBufferRead(SourceStream aDataInput, byte[] aBuffer) 
                                                     throws IOException
    {
        int totalcount = 0;
        int currentcount = 0;
        int loopcount = 0;
        
        // The loop stops on end of stream (-1), on a full buffer, or after LOOP_COUNT_MAX
        // consecutive empty reads.
        while(currentcount != -1 
                && totalcount < aBuffer.length 
                && loopcount < LOOP_COUNT_MAX)
        {
            // Each read continues where the last one stopped: with a 100-byte buffer and a first
            // read of 40 bytes, the next call writes at offset 40 and asks for at most 60 bytes.
            currentcount = aDataInput.read(aBuffer, totalcount, aBuffer.length-totalcount);
            if(currentcount > 0)
            {
                // Resetting here means only consecutive empty reads count, so a stream that
                // alternates data with zero-length reads never reaches the limit.
                loopcount = 0;  // Read some data so clear loop count
                totalcount += currentcount;
            }
            else if(currentcount == 0)
            {
                // A zero-length read may cause a loop that accomplishes nothing,
                // so we count how many consecutive iterations
                // we go round the loop without reading anything.
                loopcount++;
            }
        }

        // If we got nothing check whether we exited because of repeated empty reads
        if (totalcount == 0)
        {
            // Reached only when nothing was read; if some bytes were read, they are returned even
            // when the loop stopped on -1 or on the empty-read limit.
            if (loopcount >= LOOP_COUNT_MAX)
            {
                // Nothing could be read after repeated attempts
                throw new EOFException("trying to read from an empty SourceStream");
            }
            else
            {
                // Normal end of media not error
                return -1;
            }
        }
        
        // totalcount is between 1 and aBuffer.length here; a zero-length buffer skips the loop
        // with loopcount 0 and so returns -1 above.
        return totalcount;
    }

    /**
     * Helper method to return current MIDlet home directory path.
     * 
     *
     * @return current MIDlet path.
     */
    public static String getMIDletPath()
    {
        MIDletInstance midlet = MIDletExecutor.getCurrentMIDlet();
        
        String path = midlet.getMIDletHome();

        // The first character is taken as the drive letter; e.g. a home of "z:\abc" gives drive
        // "z" and rest ":\abc", and the result is "c:\abc\". The comparison is case-sensitive, so
        // "Z" is not replaced.
        String drive = path.substring(0,1);
        path = path.substring(1);
        // Check if drive is ROM Drive "z" and if so change to System Drive "c"
        if (drive.equals(ROM_DRIVE))
        {
            drive = SYSTEM_DRIVE;
        }
        return (drive + path + FOLDER_SEPARATOR);
    }
    
    
    /**
     * Checks the Symbian OS error code from native layer and throws MediaException in case of error.
     * 
     * @param aError error code
     * @param aErrorMessage error message 
     * 
     * @exception MediaException if an error occurred
     */
    public static void checkReturnCode(int aError, String aErrorMessage) throws MediaException
    {
        // Only negative codes are errors; zero and positive values return without effect.
        if (aError < 0)
        {
        	// checkOOMOnly gets the code before the MediaException is built, so any exception it
        	// throws replaces the MediaException.
        	NativeError.checkOOMOnly(aError);
            // The message is the native error text, then ": ", then the caller's text.
            throw new MediaException(NativeError.errorMessage(aError) + ": " + aErrorMessage);
        }
    }
    
    /**
     * Checks the Symbian OS error code from native layer and throws MediaException in case of error.
     * 
     * @param aError error code
     * 
     * @exception MediaException if an error occurred
     */
    public static void checkReturnCode(int aError) throws MediaException
    {
        if (aError < 0)
        {
        	NativeError.checkOOMOnly(aError);
            // Same as the two-argument overload, but the message is only the native error text.
            throw new MediaException(NativeError.errorMessage(aError));
        }
    }
    
    /**
     * Solves encoding name for media formats. Removes any excess
     * information after first space
     * @param aPropertyKey property key to use when searching for default encoding
     * @return default encoding name
     */
    public static String defaultEncoding(String aPropertyKey)
    {
        String defaultEncoding = System.getProperty(aPropertyKey);
        // Trimming first keeps a leading space from making indexOf return 0 and yielding an empty
        // name; e.g. " abc def" becomes "abc def", then "abc".
        defaultEncoding = defaultEncoding.trim();
        
        int index = defaultEncoding.indexOf(' ');
        
        if ( index != -1 )
        {
            defaultEncoding = defaultEncoding.substring(0, index);
        }
        return defaultEncoding;
    }
    
    /**
     * Get the status of the MIDI plugin.
     * @return true if exists otherwise false.
     */
    public static synchronized boolean hasMIDIPlugin()
    {
                
        // Only the first call scans the content types; later calls return the cached result until
        // debug_resetMIDIPluginSettings clears the flag.
        if ( sFirstTimeCheck )
        {
            // Find if the MIDI plugin exists
            String[] contentTypes = Manager.getSupportedContentTypes(null);
            
            for ( int i = 0; i < contentTypes.length; i++ )
            {
                if ( contentTypes[i].endsWith(MMAPIConstants.MIME_EXTENSION_MIDI) )
                {
                    sHasMMFPlugin = true;
                }
            }
            
            // Cleared even when no MIDI type was found, so a negative result is cached too.
            sFirstTimeCheck = false;
        }
        
        return sHasMMFPlugin;
    }
    
    /**
     * Sets the status of the MIDI plugin to be used.
     * This method is used for testing only.
     * @param aHasPlugin plugin status
     */
    static synchronized void debug_setMIDIPluginPresent(boolean aHasPlugin)
    {
        // Marking the check as done stops hasMIDIPlugin from scanning again and overwriting the
        // forced value.
        sFirstTimeCheck = false;
        sHasMMFPlugin = aHasPlugin;
    }
    
    /**
     * Resets the setting of the hasMIDIPlugin method.
     * This method is used for testing only.
     */
    static synchronized void debug_resetMIDIPluginSettings()
    {
        // Forces the next hasMIDIPlugin call to scan the content types again.
        sFirstTimeCheck = true;
    }
    
    /**
     * Sets the status of the downloadInRealize flag.
     * This method is used for testing only.
     * @param downloadInRealize downloadInRealize status
     */
    static synchronized void debug_setDownloadInRealize(boolean downloadInRealize)
    {
        sDownloadInRealize = downloadInRealize;
    }

    
    /**
     * Resets the setting of the downloadInRealize flag.
     * This method is used for testing only.
     */
    static synchronized void debug_resetDownloadInRealizeSetting()
    {
        // Restores the value read from the system property when the class loaded.
        sDownloadInRealize = sDownloadPropertyValue;
    }
    
    /**
     * Returns the current setting for download in realize.
     */
    static synchronized boolean downloadInRealize()
    {
        // Synchronized on the class, like the debug setters, so an override made on another thread
        // is seen here.
        return sDownloadInRealize;
    }

}
