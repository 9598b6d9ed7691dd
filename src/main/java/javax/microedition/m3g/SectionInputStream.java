/*
 * Reads a stream made of checksummed sections. Each section is a scheme byte, a little-endian
 * total length, a little-endian uncompressed length, the data (raw or zlib) and a 4-byte trailer
 * that is compared with the running Adler-32. toNextSection checks the previous section and opens
 * the next; the typed readers then pull uncompressed data through one internal buffer, each
 * charging its bytes against the count of section data left. fillBuffer reads either from the raw
 * stream, adding each byte to the checksum and the raw length, or from an inflater made by
 * PlatformSpecific. It never reads more than iBufferReadLimit allows, so the raw stream stays
 * positioned at section boundaries.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper for a chain of InputStreams. This class is used to implement
 * the Loader.load(InputStream, String) method internally, and provides
 * a simple "toNextSection" method for moving to the next top-level
 * M3G section. The purpose of this class is to provide an ability
 * to read from an M3G input stream instance that may have been
 * previously opened. The API is very limited and supports only the
 * original use case only.
 */
final class SectionInputStream extends InputStream {
    /**
     * Scheme byte values: 0 means the data follows as is and 1 means it is zlib-compressed;
     * toNextSection rejects any other value.
     */
    private static final int NO_COMPRESSION_ADLER32 = 0;
    private static final int ZLIB_COMPRESSION_ADLER32 = 1;
    /**
     * Adler-32 modulus; both checksum halves are kept below it.
     */
    private static final int ADLER32_BASE = 65521;
    /**
     * The stream given to the constructor; headers, trailers and uncompressed section data are
     * read from it.
     */
    private final InputStream iRawInput;

    /**
     * Uncompressed bytes of the current section not yet handed out; read returns -1 at 0 and each
     * typed reader checks this count before reading.
     */
    private int iSectionDataLeft;
    /**
     * Sum of the declared lengths of all sections opened so far, compared with iMaxBytes.
     */
    private int iBytesRead;
    // Number of still unread bytes in the current section
    private int iSectionRawBytesLeft;
    // Maximum number of bytes to read
    private int iMaxBytes;

    // In order to calculate checksums on the fly, we need to keep track of all
    // the incoming data (one way or the other)
    // Therefore, we do our own buffering either way. The rationale for this is
    // the fact that most inputstreams (whether buffered or not) lack efficiency
    // when reading small
    // chunks of data (especially if it is non-deterministic).


    // Current section's accumulated checksum
    private int[] iChecksum;
    // Current section's uncompressed data's compression scheme
    private int iCompressionScheme;

    // Internal section buffer used to read uncompressed data
    private byte[] iBuffer;
    // Length of the internal section buffer
    private int iBufferMax;
    // Next character
    private int iBufferCurrent;

    /**
     * Source that fillBuffer reads from: iRawInput, or the inflater of the current compressed
     * section.
     */
    private InputStream iBufferedStream;

    // Reading will result in \
    // (iBufferReadLimit <= iSectionRawBytesLeft)
    // unless we hit the end of iBufferedStream
    private int iBufferReadLimit;

    /**
     * Creates an M3G InputStream wrapper capable of section traversal.
     * Fill buffers with at most 8048 bytes.
     */
    public SectionInputStream(final InputStream aInput) {
        // iCompressionScheme -1 marks that no section is open, so the first toNextSection skips
        // endPreviousSection; iMaxBytes -1 means no size limit.
        iRawInput = aInput;
        iCompressionScheme = -1;
        iMaxBytes = -1;

        // Capacity matches the 8048-byte cap that fillBuffer applies to each read.
        iBuffer = new byte[8048];

        iBufferedStream = aInput;

    } // SectionInputStream


    /**
     * Returns one unsigned data byte (0..255), or -1 once the section's data is used up, even if
     * the raw stream holds more.
     */
    public final int read() throws IOException {

        if (iSectionDataLeft == 0) return -1;

        // Refills only when every buffered byte has been consumed.
        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        // WARNING: Signed shorts etc WILL NOT WORK correctly
        // until you use this as a mask instead of a confirmation:
        int res = iBuffer[iBufferCurrent++] & 0xFF;
        iSectionDataLeft--;
        return res;
    } // read

    /**
     * One Adler-32 step: s1 in aChecksum[0] gains the byte, then s2 in aChecksum[1] gains the new
     * s1. If both halves are below 65521 beforehand, one subtraction each replaces the modulo:
     * from {1, 0}, byte 5 gives {6, 6}.
     */
    public static void updateChecksumByte(int[] aChecksum, int aVal) {
        // Masks to 0..255 so a sign-extended byte adds its unsigned value.
        aVal &= 0xFF;

        aChecksum[0] += aVal;
        if (aChecksum[0] >= ADLER32_BASE)
            aChecksum[0] -= ADLER32_BASE;
        aChecksum[1] += aChecksum[0];
        if (aChecksum[1] >= ADLER32_BASE)
            aChecksum[1] -= ADLER32_BASE;
    }

    static private native void _updateChecksumByteArray(int[] aChecksum,
                                                        byte[] aData,
                                                        int aCount);

    public static void updateChecksumByte(int[] aChecksum, byte[] inputArray, int count) {
        _updateChecksumByteArray(aChecksum, inputArray, count);
    }


    /**
     * Compares the running checksum with the 4-byte little-endian trailer read from the raw
     * stream, with the high half expected in the top 16 bits.
     */
    private boolean testChecksum() throws IOException {
        // Captured before the trailer is read, because fillBuffer adds the trailer's own bytes to
        // iChecksum when it reads from the raw stream.
        int low = iChecksum[0];
        int high = iChecksum[1];

        setBufferedStream(iRawInput);

        // Allows exactly the four trailer bytes to be buffered, so nothing after the section is
        // read ahead.
        increaseBufferLimit(4);

        int reference = readIntRaw();

        return (reference == ((high << 16) | low));
    }

    /**
     * Closes the open section: all of its data must have been read, the inflater, if any, is
     * closed and its bytes counted, the trailer must match, and the raw length must come out at
     * exactly zero.
     */
    private void endPreviousSection() throws IOException {
        if (iSectionDataLeft != 0) {
            throw new IOException((iSectionDataLeft)
                    + " bytes of uncompressed data not read");
        }
        // Close up the old section
        if (iCompressionScheme == ZLIB_COMPRESSION_ADLER32) {
            // closeInflatedStream also writes the inflater's final checksum into iChecksum, which
            // testChecksum reads next; the count it returns is subtracted here because fillBuffer
            // counts only bytes read from the raw stream.
            iSectionRawBytesLeft -=
                    PlatformSpecific.closeInflatedStream(iBufferedStream);
        }
        // Compare the computed checksum with the one stored after the section
        if (!testChecksum()) {
            throw new IOException("bad checksum");
        }

        iChecksum = null;

        // Check that all section data has been read
        if (iSectionRawBytesLeft != 0) {
            // For a 20-byte uncompressed payload, a declared length of 33 becomes 24 after the
            // header, 4 after the data and 0 after the trailer.
            throw new IOException("bad total section length");
        }

        // Marks that no section is open.
        iCompressionScheme = -1;

    }

    /**
     * Prepare for reading the next part of the with {@link #read},
     * {@link #readFloat}, etc.. If false is returned, then
     * <code>InputStream</code> had no more data to start a new part from.
     *
     * @throws java.io.IOException if the original stream broke away
     *                             but there are still bytes left to be read (i.e  the
     *                             iSectionDataLeft variable has been made meaningless by the
     *                             actual data that existed in the stream)
     */
    public boolean toNextSection(boolean aRequireNoCompression) throws IOException {
        // A non-negative scheme means a section is still open, and it must be checked before the
        // next one starts.
        if (iCompressionScheme >= 0) {
            endPreviousSection();
        }

        // Headers are read from the raw stream even when the last section was compressed.
        setBufferedStream(iRawInput);

        // With a limit set, stops once the declared section lengths have reached it.
        if (iMaxBytes != -1 && iBytesRead >= iMaxBytes) return false;

        // Read the next bytes from the raw stream to avoid invalidating
        // previous streams with only part of their data read
        // That information is needed to pass to the delegating streams,
        // so that they know how much they have consumed

        iCompressionScheme = iRawInput.read();
        // At end of stream the scheme stays -1, so a later call does not try to close a section
        // again.
        if (iCompressionScheme == -1)
            return false; // Reached EOF

        // Allows the two header ints to be buffered, and no more.
        increaseBufferLimit(8);

        // Checksum includes the compression scheme byte
        iChecksum = new int[]{1, 0};
        updateChecksumByte(iChecksum, iCompressionScheme);

        // Declared length of the whole section, from the scheme byte through the trailer.
        iSectionRawBytesLeft = readIntRaw();
        // Header bytes already buffered were charged before this assignment; fillBuffer charges
        // the ones it still reads.
        int headerBuffered = iBufferMax - iBufferCurrent;
        if (iSectionRawBytesLeft < 0)
            throw new IOException("negative section length");

        // Counted in full at the start, so a section that would cross iMaxBytes is refused before
        // its data is read.
        iBytesRead += iSectionRawBytesLeft;
        if (iMaxBytes != -1 && iBytesRead > iMaxBytes)
            throw new IOException("expected file size exceeded");

        iSectionDataLeft = readIntRaw();

        // Takes off the scheme byte and the header bytes that fillBuffer did not charge, leaving
        // the data plus the trailer: a declared 33 leaves 24.
        iSectionRawBytesLeft -= 5 + headerBuffered;
        if (iSectionDataLeft < 0)
            throw new IOException("negative uncompressed data size");

        // An empty compressed section can still hold raw bytes; those before the 4-byte trailer
        // are read one at a time and added to the checksum, so the trailer check and the
        // zero-length check still come out right.
        if (iSectionDataLeft == 0 && iCompressionScheme == ZLIB_COMPRESSION_ADLER32) {
            // This probably means that we have an empty but valid file
            // Allowed; just continue reading and let it end on its own
            while (iSectionRawBytesLeft > 4) {
                int temp = iRawInput.read();
                if (temp == -1)
                    throw new IOException("unexpected end of file");
                updateChecksumByte(iChecksum, temp);
                iSectionRawBytesLeft -= 1;
            }
        }

        // A compressed section is refused only after its header has been read and checksummed.
        if (aRequireNoCompression && iCompressionScheme != NO_COMPRESSION_ADLER32)
            throw new IOException("compressed header section");

        // Add the section compression scheme
        switch (iCompressionScheme) {
            case NO_COMPRESSION_ADLER32:
                // No new stream for uncompressed data.
                // Just continue feeding from the raw stream
                break;
            case ZLIB_COMPRESSION_ADLER32:
                // The compressed bytes are the raw bytes left minus the trailer; the inflater is
                // seeded with the checksum so far and hands its final value back through the same
                // array.
                if (iSectionRawBytesLeft - 4 > 0) {
                    // Subtract four: The last four bytes ARE NOT compressed
                    setBufferedStream(PlatformSpecific.getInflatedStream(iRawInput,
                            iSectionRawBytesLeft - 4,
                            iChecksum));
                } // if there are contents after the compression scheme
                else // (to make room for the checksum)
                {
                    // Zero-size data
                    if (iSectionDataLeft > 0) {
                        throw new IOException("non-empty section has no compressed data");
                    }
                    // Treated as uncompressed, so endPreviousSection does not look for an inflater
                    // that was never created.
                    iCompressionScheme = NO_COMPRESSION_ADLER32;
                }
                break;
            default:
                throw new IOException("bad compression scheme");
        } // switch iCompressionScheme
        // Allow the buffer to be refilled with the section's data

        increaseBufferLimit(iSectionDataLeft);

        return true;
    } // toNextSection

    /**
     * -1, the default, turns the limit off; the limit is checked against declared section lengths,
     * not against bytes actually read.
     */
    public void setSizeLimit(int aMaxBytes) {
        iMaxBytes = aMaxBytes;
    }

    /**
     * This function gives the number of bytes in the __uncompressed__
     * version of the section that are still unread.
     */
    public int getSectionDataBytesLeft() {
        return iSectionDataLeft;
    }


    /**
     * We have manually enforced little-endianness for the integers and floats.
     * This is somewhat less efficient than straight reading (like in the
     * implementation of DataInputStream) because of the buffer access
     * additions.
     */
    public final int readInt() throws IOException {
        // Charges the four bytes to the section before reading, so a short section fails without
        // touching the buffer.
        if (iSectionDataLeft < 4) {
            throw new IOException("unexpected end of file");
        }
        iSectionDataLeft -= 4;
        // Buffer
        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        // WARNING: Signed integers etc WILL NOT WORK correctly
        // until you use this as a mask instead of a confirmation:
        int b0 = iBuffer[iBufferCurrent++] & 0xFF;
        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        int b1 = iBuffer[iBufferCurrent++] & 0xFF;
        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        int b2 = iBuffer[iBufferCurrent++] & 0xFF;
        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        int b3 = iBuffer[iBufferCurrent++] & 0xFF;

        // Little-endian: bytes 0x78 0x56 0x34 0x12 give 0x12345678. The check before each byte
        // lets a value straddle a refill.
        return (b0) | (b1 << 8) | (b2 << 16) | (b3 << 24);
    } // readInt

    /**
     * Same decoding as readInt but without charging iSectionDataLeft, for header and trailer
     * fields that lie outside the section data.
     */
    private final int readIntRaw() throws IOException {

        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        // WARNING: Signed integers etc WILL NOT WORK correctly
        // until you use this as a mask instead of a confirmation:
        int b0 = iBuffer[iBufferCurrent++] & 0xFF;
        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        int b1 = iBuffer[iBufferCurrent++] & 0xFF;
        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        int b2 = iBuffer[iBufferCurrent++] & 0xFF;
        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        int b3 = iBuffer[iBufferCurrent++] & 0xFF;

        return (b0) | (b1 << 8) | (b2 << 16) | (b3 << 24);
    } // readIntRaw


    // Reads one byte of section data as an unsigned value (0..255).
    public final int readUnsignedByte() throws IOException {
        if (iSectionDataLeft < 1)
            throw new IOException("unexpected end of file");
        iSectionDataLeft--;
        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        // WARNING: Signed integers etc WILL NOT WORK correctly
        // until you use this as a mask instead of a confirmation:
        int value = iBuffer[iBufferCurrent++] & 0xFF;
        return value;
    }

    // Using integer to float to make sure the Byte Order is the same
    // on all systems (Floating point values are not standardized to the same
    // order in memory.
    // Infinities, NaNs, negative zero and denormals are rejected.

    public final float readFloat() throws IOException {
        // Goes through readInt, so the bytes are charged to the section and decoded little-endian
        // before the bit checks.
        int valBits = readInt();
        // 0x00000001 has a zero exponent but is not 0, so it fails the last test and throws; 0
        // itself passes.
        if ((valBits & 0x7f800000) != 0x7f800000 &&
                valBits != 0x80000000 &&
                ((valBits & 0x7f800000) != 0 || valBits == 0)) {
            return Float.intBitsToFloat(valBits);
        } else {
            throw new IOException("bad float: " +
                    Integer.toHexString(valBits));
        }
    } // readFloat

    // For keyframe sequences:

    // Note: the times go to the time array and the component values of all
    // keyframes are collected in the same data array.
    public final void readFloatKeyframes(final int aNumKeyframes,
                                         final int aKeyframeComponents,
                                         final int[] aTimeAr,
                                         final float[] aKeyframeData)
            throws IOException {

        // Each keyframe is a 4-byte time plus four bytes per component; the product is formed in
        // long so large counts cannot wrap, and a negative argument makes it negative. For
        // example, 10 keyframes of 3 components need 10 * 16 = 160 bytes.
        long count = (long) aNumKeyframes * (4 + (long) aKeyframeComponents * 4);

        if (count < 0 || iSectionDataLeft < count)
            throw new IOException("unexpected end of file");
        // The whole block is charged up front, so the loops below read bytes without further
        // checks.
        iSectionDataLeft -= (int) count;

        for (int k = 0; k < aNumKeyframes; k++) {
            // Load the time field
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            // WARNING: Signed integers etc WILL NOT WORK correctly
            // until you use this as a mask instead of a confirmation:
            int x = iBuffer[iBufferCurrent++] & 0xFF;
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            int y = iBuffer[iBufferCurrent++] & 0xFF;
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            int z = iBuffer[iBufferCurrent++] & 0xFF;
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            int w = iBuffer[iBufferCurrent++] & 0xFF;
            // Times are little-endian ints, one per keyframe.
            aTimeAr[k] = (x) | (y << 8) | (z << 16) | (w << 24);

            for (int c = 0; c < aKeyframeComponents; c++) {
                if (iBufferCurrent >= iBufferMax) {
                    fillBuffer();
                }
                // WARNING: Signed integers etc WILL NOT WORK correctly
                // until you use this as a mask instead of a confirmation:
                x = iBuffer[iBufferCurrent++] & 0xFF;
                if (iBufferCurrent >= iBufferMax) {
                    fillBuffer();
                }
                y = iBuffer[iBufferCurrent++] & 0xFF;
                if (iBufferCurrent >= iBufferMax) {
                    fillBuffer();
                }
                z = iBuffer[iBufferCurrent++] & 0xFF;
                if (iBufferCurrent >= iBufferMax) {
                    fillBuffer();
                }
                w = iBuffer[iBufferCurrent++] & 0xFF;

                int valBits = (x) | (y << 8) | (z << 16) | (w << 24);
                if ((valBits & 0x7f800000) != 0x7f800000 &&
                        valBits != 0x80000000 &&
                        ((valBits & 0x7f800000) != 0 || valBits == 0)) {

                    // Components are packed keyframe after keyframe: component c of keyframe k
                    // sits at k * components + c.
                    aKeyframeData[k * aKeyframeComponents + c] =
                            Float.intBitsToFloat(valBits);
                } else {
                    throw new IOException("bad float: " +
                            Integer.toHexString(valBits));
                }
            }
        }

    }

    public final void readByteKeyframes(final int aNumKeyframes,
                                        final int aKeyframeComponents,
                                        final int[] aTimeAr,
                                        final float[] aKeyframeData)
            throws IOException {

        // One byte per component: 2 keyframes of 4 components need 2 * 8 = 16 bytes.
        long count = (long) aNumKeyframes * (4 + (long) aKeyframeComponents * 1);

        if (count < 0 || iSectionDataLeft < count)
            throw new IOException("unexpected end of file");
        iSectionDataLeft -= (int) count;

        for (int k = 0; k < aNumKeyframes; k++) {
            // Load the time field
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            // WARNING: Signed integers etc WILL NOT WORK correctly
            // until you use this as a mask instead of a confirmation:
            int x = iBuffer[iBufferCurrent++] & 0xFF;
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            int y = iBuffer[iBufferCurrent++] & 0xFF;
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            int z = iBuffer[iBufferCurrent++] & 0xFF;
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            int w = iBuffer[iBufferCurrent++] & 0xFF;
            aTimeAr[k] = (x) | (y << 8) | (z << 16) | (w << 24);

            for (int c = 0; c < aKeyframeComponents; c++) {
                if (iBufferCurrent >= iBufferMax) {
                    fillBuffer();
                }
                // WARNING: Signed integers etc WILL NOT WORK correctly
                // until you use this as a mask instead of a confirmation:
                int value = iBuffer[iBufferCurrent++] & 0xFF;
                // Stored as an unsigned value 0..255, so byte 0xFF becomes 255.0.
                aKeyframeData[k * aKeyframeComponents + c] = value;
            }
        }

    }

    public final void readShortKeyframes(final int aNumKeyframes,
                                         final int aKeyframeComponents,
                                         final int[] aTimeAr,
                                         final float[] aKeyframeData)
            throws IOException {

        // Two bytes per component: 2 keyframes of 3 components need 2 * 10 = 20 bytes.
        long count = (long) aNumKeyframes * (4 + (long) aKeyframeComponents * 2);

        if (count < 0 || iSectionDataLeft < count)
            throw new IOException("unexpected end of file");
        iSectionDataLeft -= (int) count;

        for (int k = 0; k < aNumKeyframes; k++) {
            // Load the time field
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            // WARNING: Signed integers etc WILL NOT WORK correctly
            // until you use this as a mask instead of a confirmation:
            int x = iBuffer[iBufferCurrent++] & 0xFF;
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            int y = iBuffer[iBufferCurrent++] & 0xFF;
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            int z = iBuffer[iBufferCurrent++] & 0xFF;
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            int w = iBuffer[iBufferCurrent++] & 0xFF;
            aTimeAr[k] = (x) | (y << 8) | (z << 16) | (w << 24);

            for (int c = 0; c < aKeyframeComponents; c++) {
                if (iBufferCurrent >= iBufferMax) {
                    fillBuffer();
                }
                int lo = iBuffer[iBufferCurrent++] & 0xFF;
                if (iBufferCurrent >= iBufferMax) {
                    fillBuffer();
                }
                int hi = iBuffer[iBufferCurrent++] & 0xFF;
                // Little-endian unsigned 16-bit value: 0x34 then 0x12 gives 0x1234, and 0xFF 0xFF
                // gives 65535, never a negative number.
                aKeyframeData[k * aKeyframeComponents + c] = lo | (hi << 8);
            }
        }

    }

    /**
     * Increases the number of bytes that later buffer fills may read
     * from the current underlying stream.
     */
    private final void increaseBufferLimit(int aInc) {
        // Called with 8 for a header, the uncompressed size for the data and 4 for a trailer;
        // fillBuffer takes back what it actually reads, so the limit tracks the bytes still owed
        // by the current source.
        iBufferReadLimit += aInc;
    }

    private final void setBufferedStream(final InputStream aIn) {
        // Changes only the source; bytes already in the buffer stay there.
        iBufferedStream = aIn;
    }

    /**
     * Refills the internal buffer from the current underlying stream,
     * reading at most 8048 bytes and no more than the current read limit.
     * Throws IOException if no bytes are available. Bytes read directly
     * from the raw stream are added to the section checksum.
     */
    private void fillBuffer() throws IOException {
        // Reads at most min(8048, read limit) bytes, so the raw stream is never read past the
        // current header, data or trailer.
        int len = 8048;
        if (iBufferReadLimit < len) {
            len = iBufferReadLimit;
        }
        int actuallyRead = -1;
        try {
            actuallyRead = iBufferedStream.read(iBuffer, 0, len);
        } catch (IOException ioe) {
            throw new IOException("cannot read stream");
        }
        if (actuallyRead == -1) {
            throw new IOException("unexpected end of file");
        }
        // Buffered data now starts at index 0 and ends before index actuallyRead.
        iBufferReadLimit -= actuallyRead;
        iBufferMax = actuallyRead;
        iBufferCurrent = 0;

        // Bytes from an inflater are not counted here; closeInflatedStream supplies both the count
        // and the checksum for those.
        if (iBufferedStream == iRawInput) {
            // Raw bytes count towards the section length and the checksum
            iSectionRawBytesLeft -= actuallyRead;
            // Applies the updateChecksumByte step inline to each byte read.
            for (int i = 0; i < actuallyRead; i++) {
                iChecksum[0] += iBuffer[i] & 0xFF;
                if (iChecksum[0] >= ADLER32_BASE) iChecksum[0] -= ADLER32_BASE;
                iChecksum[1] += iChecksum[0];
                if (iChecksum[1] >= ADLER32_BASE) iChecksum[1] -= ADLER32_BASE;
            }
        } // if buffered stream is raw (to have synchronized stream access)
    } // fillBuffer

    public final short readSignedShort() throws IOException {
        if (iSectionDataLeft < 2) {
            throw new IOException("unexpected end of file");
        }
        iSectionDataLeft -= 2;

        short res = 0;
        // Fast path when at least two unread bytes are buffered: with iBufferMax 8 it applies
        // while iBufferCurrent is at most 6; at 7 the second byte needs a refill.
        if (iBufferCurrent < iBufferMax - 1) {
            // Common case where no overflow during read.
            res = (short) (iBuffer[iBufferCurrent++] & 0xFF);
            res |= (short) ((iBuffer[iBufferCurrent++] & 0xFF) << 8);
            return res;
        }

        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        int b0 = iBuffer[iBufferCurrent++] & 0xFF;
        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        int b1 = iBuffer[iBufferCurrent++] & 0xFF;
        // The cast keeps the low 16 bits as a signed value: bytes 0xFF 0xFF give -1, and 0x00 0x80
        // give -32768.
        return (short) ((b0) | (b1 << 8));
    } // readSignedShort

    public final int readUnsignedShort() throws IOException {
        if (iSectionDataLeft < 2) {
            throw new IOException("unexpected end of file");
        }
        iSectionDataLeft -= 2;
        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        int b0 = iBuffer[iBufferCurrent++] & 0xFF;
        if (iBufferCurrent >= iBufferMax) {
            fillBuffer();
        }
        int b1 = iBuffer[iBufferCurrent++] & 0xFF;
        // Unsigned: bytes 0xFF 0xFF give 65535.
        return b0 | (b1 << 8);
    } // readUnsignedShort

    /**
     * Returns the data byte as signed, so 0xFF gives -1; unlike read, it throws at the end of the
     * section instead of returning -1.
     */
    public final byte readByte() throws IOException {
        if (iSectionDataLeft < 1) {
            throw new IOException("unexpected end of file");
        }
        iSectionDataLeft -= 1;
        if (iBufferCurrent >= iBufferMax)
            fillBuffer();
        // WARNING: Signed integers etc WILL NOT WORK correctly
        // until you use this as a mask instead of a confirmation:
        int value = iBuffer[iBufferCurrent++] & 0xFF;
        // The cast turns the value back into a signed byte
        return (byte) value;
    } // readByte;

    public final void readFully(final byte[] aBytes,
                                final int aOffset,
                                final int aLength) throws IOException {
        // aLength must fit in the section data; a length of 0 copies nothing.
        if (aLength < 0 || iSectionDataLeft < aLength) {
            throw new IOException("unexpected end of file");
        }
        int toBeRead = aLength;
        while (toBeRead > 0) {
            // Refills only when the buffer is fully consumed, then copies as much as it holds or
            // as much as is still needed, whichever is smaller.
            if (iBufferCurrent == iBufferMax) {
                fillBuffer();
            }
            int readLen = (iBufferMax - iBufferCurrent);
            if (readLen > toBeRead)
                readLen = toBeRead;
            // aOffset + (aLength - toBeRead) is where the next chunk goes, advancing by each
            // chunk's length.
            System.arraycopy(iBuffer,
                    iBufferCurrent,
                    aBytes,
                    aOffset + (aLength - toBeRead),
                    readLen);
            toBeRead -= readLen;
            iBufferCurrent += readLen;
        } // while
        // Charged after the copy, unlike the scalar readers.
        iSectionDataLeft -= aLength;
    } // readFully


    public final void readShorts(short[] aDst, int nShorts) throws IOException {
        // Checked in long so a large count cannot wrap; each short takes two bytes.
        if (nShorts < 0 || iSectionDataLeft < (long) nShorts * 2) {
            throw new IOException("unexpected end of file");
        }
        for (int i = 0; i < nShorts; ++i) {
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            int lo = iBuffer[iBufferCurrent++] & 0xFF;
            if (iBufferCurrent >= iBufferMax) {
                fillBuffer();
            }
            int hi = iBuffer[iBufferCurrent++] & 0xFF;
            // Little-endian, cast to signed: 0xFF 0x7F gives 32767, and 0x00 0x80 gives -32768.
            aDst[i] = (short)(lo | (hi << 8));
        }
        iSectionDataLeft -= nShorts * 2;
    } // readShorts

} // SectionInputStream
