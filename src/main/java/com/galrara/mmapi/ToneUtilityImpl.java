package com.galrara.mmapi;

import com.galrara.util.NativeError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

/**
 * Provides methods for validating and decompressing compressed tone sequences.
 * <br>
 * This format is a compact way of representing a tone melody. It supports the following features:
 * <ul>
 * <li> A multiplier for compression, e.g. play tone 2 x 3 is the same as playing the sequence:
 *      tone 2, tone 2, tone 2
 * <li> BLOCK functionality - mimics subroutines in traditional languages
 * <li> Volume control
 * </ul>
 *
 * Example:
 * <pre>
 * {0xFE, 0x01} = Sequence version 1, {0xFC, 0x1e} = Resolution 30
 * </pre>
 *
 */
public class ToneUtilityImpl
{
    /** Binary format of tone sequence. */
    protected ByteArrayOutputStream iData = new ByteArrayOutputStream();

    /** Decompression state variable. Multiplier value. */
    private int iStateJavaMultiplier;

    /** Blocks. */
    private Hashtable iBlocks = new Hashtable();

    /** No block in progress. */
    private static final int NOT_IN_BLOCK = -1;

    /** Decompression state resolution definitions count. */
    private int iStateResolutionDefs;

    /** Decompression state. */
    private boolean iStateBlockDefsFinished;

    /** Decompression state. */
    private int iStateCurrentBlock;

    /** Decompression state. */
    private boolean iStateAtLeastOneSequenceEvent;

    /** No sequence events. */
    private static final int NO_SEQUENCE_EVENTS     = -10;

    /** No more block definitions allowed. */
    private static final int NO_MORE_BLOCK_DEFS_ALLOWED = -50;

    /** Minimum sequence length. */
    private static final int MIN_SEQUENCE_LENGTH    = 4;

    /** Nested block error. */
    private static final int NESTED_BLOCK_ERROR     = -30;

    /** Maximum byte value. */
    private static final int MAX_BYTE_VALUE 		= 127;
 
    /**
     * Constructor.
     */
    ToneUtilityImpl()
    {
    }

    /**
     *  Set a tone sequence on the native side for a specified player.
     *
     *
     * @param aHandle handle of tone to pcm player
     * @param aSequence compressed tone sequence
     */
    public static synchronized void setSequence(int aHandle, byte[] aSequence)
    {
        ToneUtilityImpl toneUtil = new ToneUtilityImpl();
        byte[] decompressed = toneUtil.decompress(aSequence);
        toneUtil.close();
        toneUtil = null;

        NativeError.checkOOMOnly(_setSequence(aHandle, decompressed));
    }

    /**
     * Read in data from data source.
     * @param aDataSource source stream containing binary data
     * @return in memory representation of data
     * @throws MediaException data could not be fetched
     */
    public synchronized byte[] getDataFromDataSource(DataSource aDataSource) throws MediaException
    {
        ByteArrayOutputStream downloadedData = new ByteArrayOutputStream();

        // connect to source
        try
        {
            aDataSource.start();
        }
        catch (IOException ioEx)
        {
            throw new MediaException(ioEx.getMessage());
        }

        // get in-memory version of tone data
        SourceStream[] streamArray = aDataSource.getStreams();
        if (streamArray == null || streamArray.length == 0 || streamArray[0] == null)
        {
            throw new MediaException("bad data source");
        }

        SourceStream toneStream = streamArray[0];
        byte[] data = new byte[4096];
        try
        {
            int count = 0;
            while (count != -1)
            {
                count = MMAPIUtils.fillBufferRead(toneStream, data);
                if (count != -1)
                {
                    downloadedData.write(data, 0, count);
                }
            }
        }
        catch (IOException e)
        {
            throw new MediaException("Error whilst reading from the tone stream: " + e.getMessage());
        }
        return downloadedData.toByteArray();
    }

    /**
     * Validate a tone sequence.
     * @param aUncompressedSequence tone sequence
     */
    private synchronized void validate(byte[] aUncompressedSequence)
    {
        reset();

        // Check input

        if (aUncompressedSequence == null)
        {
            throw new IllegalArgumentException("Tone sequence is null.");
        }

        // Length must be at least 4 bytes and a multiple of two
        if ((aUncompressedSequence.length % 2 != 0) || (aUncompressedSequence.length < MIN_SEQUENCE_LENGTH))
        {
            throw new IllegalArgumentException("Tone sequence is corrupt length=" + aUncompressedSequence.length);
        }

        // Check for nested blocks
        int currentBlock = NOT_IN_BLOCK;

        // Inspect block start, block end and play block events
        for (int i = 0; i < aUncompressedSequence.length; i += 2)
        {
            int event = aUncompressedSequence[i];
            int tuneValue = aUncompressedSequence[i+1];

            switch (event)
            {
                case ToneControl.BLOCK_START:
                    if (currentBlock != NOT_IN_BLOCK)
                    {
                        illegalArgumentHandler(i, event);
                    }
                    currentBlock = tuneValue;
                    break;

                case ToneControl.BLOCK_END:
                    if (tuneValue == currentBlock)
                    {
                        currentBlock = NOT_IN_BLOCK;
                    }
                    else
                    {
                        illegalArgumentHandler(i, event);
                    }
                    break;

                case ToneControl.PLAY_BLOCK:
                    if (currentBlock != NOT_IN_BLOCK)
                    {
                        if (tuneValue == currentBlock)
                        {
                            illegalArgumentHandler(i, event);
                        }
                    }

                default:
                    break;
            }
        }

        if (currentBlock != NOT_IN_BLOCK)
        {
            illegalArgumentHandler(NESTED_BLOCK_ERROR, "Nested block error");
        }

        int noRootPage = 0;
        Hashtable blocks = new Hashtable();
        for (int position = 0; position < aUncompressedSequence.length; position += 2)
        {
            int event = aUncompressedSequence[position];
            int tuneValue = aUncompressedSequence[position + 1];

            // check the java first byte
            switch (event)
            {
                case ToneControl.VERSION: // must be the first event and be 1
                    if ((++noRootPage != 1) ||
                        ((position != 0) || (tuneValue != 1)))
                    {
                        illegalArgumentHandler(position, event);
                    }
                    break;

                case ToneControl.TEMPO:
                    // tempo must follow the version and be in the range 5 to 127
                    int tempo = tuneValue;
                    if ((position != 2) || (tempo < 5 || tempo > MAX_BYTE_VALUE))
                    {
                        illegalArgumentHandler(position, event);
                    }
                    break;

                case ToneControl.SET_VOLUME:
                    int volume = tuneValue;
                    if (volume < 0 || volume > 100)
                    {
                        illegalArgumentHandler(position, event);
                    }
                    if (iStateCurrentBlock == NOT_IN_BLOCK)
                    {
                        iStateAtLeastOneSequenceEvent = true;
                    }
                    break;

                case ToneControl.PLAY_BLOCK:
                    int blockCall = tuneValue;
                    // Sanity check for block call, the block call value must be in the range 0 to 127 and it must have a reference to a valid block start
                    if ((blockCall < 0) || (blockCall > MAX_BYTE_VALUE))
                    {
                        illegalArgumentHandler(position, event);
                    }
                    if (!blocks.containsKey(new Integer(blockCall)))
                    {
                        illegalArgumentHandler(event);
                    }
                    break;

                case ToneControl.BLOCK_END:
                    iStateCurrentBlock = NOT_IN_BLOCK;

                    int blockStop = tuneValue;
                    // Sanity check for block stop, the block end value must be in the range 0 to 127
                    if ((blockStop < 0) || (blockStop > MAX_BYTE_VALUE))
                    {
                        illegalArgumentHandler(position, event);
                    }

                    // the event before a block end must be a note, silence, repeat, volume or play block
                    int previousData = aUncompressedSequence[position - 2];
                    switch (previousData)
                    {
                        case ToneControl.REPEAT:
                        case ToneControl.SET_VOLUME:
                        case ToneControl.PLAY_BLOCK:
                            break;
                        default:
                            if (previousData < ToneControl.SILENCE)
                            {
                                illegalArgumentHandler(position, event);
                            }
                    }
                    break;

                case ToneControl.BLOCK_START:
                    int blockStart = tuneValue;
                    iStateCurrentBlock = blockStart;
                    Integer blockStartInt = new Integer(blockStart);
                    blocks.put(blockStartInt, blockStartInt);
                    break;

                case ToneControl.RESOLUTION:
                    // Only allow one resolution definition per tone sequence.
                    iStateResolutionDefs++;

                    // Check that the resolution definition is NOT inside of a block
                    if (iStateCurrentBlock != NOT_IN_BLOCK)
                    {
                        illegalArgumentHandler(event, "Resolution not allowed in block");
                    }

                    int resolutionValue = tuneValue;
                    if ((iStateResolutionDefs != 1) ||
                        ((resolutionValue < 1) ||
                        (resolutionValue > MAX_BYTE_VALUE)))
                    {
                        illegalArgumentHandler(position, event);
                    }
                    break;

                case ToneControl.REPEAT:
                    int multiplier = tuneValue;
                    if ((multiplier < 2) || (multiplier > MAX_BYTE_VALUE))
                    {
                        illegalArgumentHandler(position, event);
                    }
                    // a repeat must be followed by a note or silence
                    if (position + 2 > aUncompressedSequence.length - 1)
                    {
                        illegalArgumentHandler(position, event);
                    }
                    else if (aUncompressedSequence[position + 2] < ToneControl.SILENCE)
                    {
                        illegalArgumentHandler(position, event);
                    }
                    break;

                default:
                    if (iStateCurrentBlock == NOT_IN_BLOCK)
                    {
                        iStateBlockDefsFinished = true;
                    }

                    if (iStateBlockDefsFinished && (iStateCurrentBlock != NOT_IN_BLOCK))
                    {
                        illegalArgumentHandler(position, NO_MORE_BLOCK_DEFS_ALLOWED);
                    }

                    int note = event;
                    int length = tuneValue;

                    // Each note tuple will consist of a notevalue first and then the note length.
                    // The note value is in the range 0 to 127 and a note value of -1 represents
                    // silence. The note length represents the duration of the note and its range
                    // is 1 to 127
                    if ((note < ToneControl.SILENCE) || (note > 127) || (length < 1) || (length > 127))
                    {
                        illegalArgumentHandler(position, event);
                    }
                    iStateAtLeastOneSequenceEvent = true;
            }
        }


        // A tone sequence MUST have at least one sequence event defined
        if (!iStateAtLeastOneSequenceEvent)
        {
            illegalArgumentHandler(NO_SEQUENCE_EVENTS, "No sequence events");
        }
    }

    /**
     * Decompress a tone sequence.
     * @param aUncompressedSequence tone sequence
     * @return byte[] de-compressed tone sequence
     */
    protected synchronized byte[] decompress(final byte[] aUncompressedSequence)
    {
        // Always validate first
        validate(aUncompressedSequence);

        reset();

        // expand repeats and block calls
        decompressSequence(aUncompressedSequence, 0, false);

        return iData.toByteArray();
    }

    /**
     * Does the work of decompressing out the sequence of bytes we get as a ToneSequence object.
     * @param aUncompressedSequence tone sequence
     * @param aPosition starting position
     * @param aExpandingBlock true if a called block is being expanded
     */
    private void decompressSequence(final byte[] aUncompressedSequence, final int aPosition, final boolean aExpandingBlock)
    {
        for (int position = aPosition; position < aUncompressedSequence.length; position += 2)
        {
            int event = aUncompressedSequence[position];
            int tuneValue = aUncompressedSequence[position + 1];

            // Inside a block definition only its end counts: the block's events are written
            // where it is played.
            if (iStateCurrentBlock != NOT_IN_BLOCK && event != ToneControl.BLOCK_END)
            {
                continue;
            }

            switch (event)
            {
                case ToneControl.REPEAT:
                    iStateJavaMultiplier = tuneValue;
                    break;

                case ToneControl.VERSION:
                    iData.write(event);
                    iData.write(tuneValue);
                    break;

                case ToneControl.TEMPO:
                    iData.write(event);
                    iData.write(tuneValue);
                    break;

                case ToneControl.RESOLUTION:
                    iData.write(event);
                    iData.write(tuneValue);
                    break;

                case ToneControl.SET_VOLUME:
                    iData.write(event);
                    iData.write(tuneValue);
                    break;

                case ToneControl.PLAY_BLOCK:
                    final int blockCall = tuneValue;
                    final int recurseposition = (Integer) iBlocks.get(new Integer(blockCall));
                    decompressSequence(aUncompressedSequence, recurseposition, true);
                    break;

                case ToneControl.BLOCK_END:
                    // stop recursing when the end of the block is reached
                    iStateCurrentBlock = NOT_IN_BLOCK;
                    if (aExpandingBlock)
                    {
                        return;
                    }
                    break;

                case ToneControl.BLOCK_START:
                    final int blockStart = tuneValue;
                    iStateCurrentBlock = blockStart;
                    iBlocks.put(new Integer(blockStart), new Integer(position+2));
                    break;

                default:
                    // Output the note
                    final int note = event;
                    final int length = tuneValue;
                    for (int i=iStateJavaMultiplier; i>=1; i--)
                    {
                        iData.write(note);
                        iData.write(length);
                    }

                    // reset multiplier ready for next note
                    iStateJavaMultiplier = 1;
            }
        }
    }

    /** Reset decompressor ready for reuse. */
    public void reset()
    {
        iStateResolutionDefs = 0;
        iStateBlockDefsFinished = false;
        iStateCurrentBlock = NOT_IN_BLOCK;
        iStateAtLeastOneSequenceEvent = false;
        iStateJavaMultiplier = 1;
        iData.reset();
        iBlocks.clear();
    }

    /**
     * Throw an IllegalArgumentException.
     * @param aError   error value
     * @param aMessage error message
     * @throws IllegalArgumentException error occurred
     */
    private void illegalArgumentHandler(int aError, String aMessage) throws IllegalArgumentException
    {
        throw new IllegalArgumentException(aMessage + ": " + aError);
    }

    /**
     * Throw an IllegalArgumentException.
     * @param aError error value
     * @throws IllegalArgumentException error occurred
     */
    private void illegalArgumentHandler(int aError) throws IllegalArgumentException
    {
        throw new IllegalArgumentException("Illegal tone sequence " + aError);
    }

    /**
     * Throw an IllegalArgumentException.
     * @param aPosition position when error occurred
     * @param aError    error value
     * @throws IllegalArgumentException error occurred
     */
    private void illegalArgumentHandler(int aPosition, int aError) throws IllegalArgumentException
    {
        throw new IllegalArgumentException("Illegal tone sequence at position: " + aPosition + " values=" + aError);
    }

    /** Close tone utility. */
    public void close()
    {
        // Release all resources
        reset();
    }

    /**
     * Set a tone sequence on the native side.
     *
     * @param aHandle   handle of native player
     * @param aSequence decompressed tone sequence in binary format
     * @return KErrNone if succesful and negative value if not
     */
    private static native int _setSequence(int aHandle, byte[] aSequence);
}
