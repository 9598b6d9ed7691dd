/*
 * Bridges the M3G loader to device facilities: it decodes PNG bytes into an Image2D through the
 * LCDUI image decoder, wraps a compressed section in an InflaterInputStream and later reads that
 * stream's final checksum back, and opens a URL as an input stream while reporting its content
 * type. getInflatedStream and closeInflatedStream work as a pair on the same stream. The static
 * table sStreamToData links each inflater to the checksum array that closeInflatedStream
 * overwrites.
 */
package javax.microedition.m3g;

import com.galrara.midp.io.InflaterInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;

/* package */ class PlatformSpecific {
    public static final int MAX_COMMAND_BUFFER_SIZE = 2048;

    public static void loadNativeLibrary() {
    }

    public static Image2D readPNGImage(byte[] aImageData, int aFormat) throws IOException {
        // Decodes the whole array with the platform image decoder; the decoded image is then
        // wrapped in an Image2D of the requested format.
        Image image = Image.createImage(aImageData, 0, aImageData.length);
        return new Image2D(aFormat, image);
    }


    /**
     * Maps each stream returned by getInflatedStream to the two-element checksum array passed in
     * with it, so closeInflatedStream can write the final value into the caller's own array.
     */
    private static Hashtable sStreamToData = new Hashtable();

    public static InputStream getInflatedStream(InputStream aCompressed,
                                                int aCompressedLength,
                                                int[] aChecksum)
            throws IOException {
        InputStream result = null;
        result =
                new InflaterInputStream(
                        aCompressed,
                        aCompressedLength,
                        ((aChecksum[1] << 16) | (aChecksum[0] & 0xffff)));

        sStreamToData.put(result, aChecksum);
        return result;
    }

    public static boolean isInitialized() {
        return (Graphics3D.getRawInstance() != null);
    }

    public static long closeInflatedStream(InputStream aStream)
            throws IOException {
        long result = -1;
        // aStream must come from getInflatedStream: the cast needs an InflaterInputStream, and the
        // array written below is the one stored in the table for it.
        int[] checksum = (int[]) sStreamToData.remove(aStream);
        InflaterInputStream iis = (InflaterInputStream) aStream;
        int adler32 = iis.getAdler32();
        // Splits the final value back into low and high 16-bit halves in the caller's array, the
        // reverse of the packing in getInflatedStream.
        checksum[0] = adler32 & 0xffff;
        checksum[1] = adler32 >>> 16;
        // The caller subtracts this count from the raw bytes still owed by the section.
        result = iis.getTotalIn();
        iis.close();
        return result;
    }


    public static InputStream openUrlInputStream(
            String aUrl,
            StringBuffer aContentString)
            throws IOException {
        InputStream in = null;
        // Cleared first, so the caller sees an empty buffer when the connection reports no content
        // type.
        if (aContentString != null) {
            aContentString.setLength(0);
        }

        Connection conn = null;
        try {
            conn = Connector.open(aUrl, Connector.READ);
            if (conn instanceof ContentConnection) {
                String contentType = ((ContentConnection) conn).getType();
                if (aContentString != null && contentType != null) {
                    aContentString.append(contentType);
                }
            }

            if (conn instanceof InputConnection) {
                try {
                    in = ((InputConnection) conn).openInputStream();
                } catch (NullPointerException npe) {
                    throw new IOException("cannot open URL: " + aUrl);
                }
            }
            // Under the Generic Connection Framework an open stream keeps the connection alive
            // until the stream itself is closed, so closing here leaves in usable; in stays null
            // when the connection is not an InputConnection.
            conn.close();

        } catch (IllegalArgumentException iae) {
            throw new IOException("bad URL (" + iae.getMessage() + ")");

        } catch (ConnectionNotFoundException cnfe) {
            throw new IOException("cannot read from URL (" +
                    cnfe.getMessage() + ")");

        } finally {
            // Also runs when an exception skipped the close above.
            if (conn != null)
                conn.close();
        }
        return in;
    }


}
