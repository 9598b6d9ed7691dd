package com.galrara.mmapi;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.control.ToneControl;

/**
 * Utility class for conversion of tone sequence to MIDI format.
 */
final class ToneMIDIUtilityImpl extends ToneUtilityImpl
{
    /** MIDI sequence being built. */
    private ByteArrayOutputStream iMIDINotes = new ByteArrayOutputStream();

    /** Flag - MIDI track header has been output. */
    private boolean iNoteSequenceStarted;

    /** Java amplitude. */
    private int iStateJavaVolume;

    /** Java tempo. */
    private int iStateJavaTempo;

    /** Java resolution. */
    private int iStateJavaResolution;

    /** Default note volume. */
    private static final int DEFAULT_VELOCITY   = 0x40;

    /** MIDI note off status message. */
    private static final int NOTE_OFF           = 0x80;

    /** Maximum MIDI volume level. */
    private static final int MAX_MIDI_VOLUME    = 127;

    /** MIDI meta event. */
    private static final int META_EVENT         = 0xFF;

    /** MIDI end of track event id. */
    private static final int END_OF_TRACK       = 0x2F;

    /** MIDI volume controller number. */
    private static final int VOLUME_CONTROL     = 7;

    /** Constant used for MIDI variable length integer format conversion. */
    private static final int MAX_VAR_LENGTH_NUMBER  = 0x7F;

    /** Constant used for MIDI variable length integer format conversion. */
    private static final int BIT_7_SET              = 0x80;

    /** Milliseconds in a minute, used for note length conversion. */
    private static final int MILLISECONDS_IN_A_MINUTE = 60 * 1000;

    /** Default tempo to use if none supplied. */
    private static final int DEFAULT_TEMPO = 30;

    /** Default resolution to use if none supplied. */
    private static final int DEFAULT_RESOLUTION = 64;

    /** Constant used for BITS IN VALUE conversion. */
    private static final int BITS_IN_A_BYTE = 8;

    /**
     * Convert tone format to MIDI format.
     * @param aCompressedSequence data to convert
     * @return converted data
     */
    synchronized byte[] toMidi(byte[] aCompressedSequence)
    {
        // get uncompressed data
        byte[] decompressedSequence = decompress(aCompressedSequence);

        // convert to MIDI
        convertToMidi(decompressedSequence);

        // return data
        return iData.toByteArray();
    }

    /**
     * Convert tone format to midi format.
     * @param aSequence data to convert
     */
    private void convertToMidi(byte[] aSequence)
    {
        reset();

        int position = 0;
        while (position < aSequence.length)
        {
            final int first_byte = aSequence[position];
            final int second_byte = aSequence[position+1];
            position += 2; // bump up for next time through

            switch (first_byte)
            {
                case ToneControl.REPEAT:
                case ToneControl.PLAY_BLOCK:
                case ToneControl.BLOCK_END:
                case ToneControl.BLOCK_START:
                    throw new IllegalArgumentException("**** Error - Illegal sequence ****");

                case ToneControl.TEMPO:
                    iStateJavaTempo = second_byte;
                    break;

                case ToneControl.RESOLUTION:
                    iStateJavaResolution = second_byte;
                    break;

                case ToneControl.SET_VOLUME:
                {
                    checkForTrackStart();

                    iStateJavaVolume = second_byte;
                    setMIDIVolume(iStateJavaVolume);
                    break;
                }

                case ToneControl.VERSION:
                    // create the MIDI header

                    // MThd
                    iData.write('M'); iData.write('T'); iData.write('h'); iData.write('d');
                    // header size
                    iData.write(0);  iData.write(0); iData.write(0);  iData.write(6);
                    // midi file type (0)
                    iData.write(0);  iData.write(0);
                    // number of tracks (1)
                    iData.write(0);  iData.write(1);
                    // time division (0xE728: 25 frames per second, 40 ticks per frame, i.e. millisecond ticks)
                    iData.write(0xE7);  iData.write(0x28);

                    break;

                case ToneControl.SILENCE:
                {
                    checkForTrackStart();
                    // set the volume to zero to simulate a silent note operation
                    setMIDIVolume(0);
                    playMIDINote(0, second_byte); // MIDI note 0
                    // set the volume back to its usual level now
                    setMIDIVolume(iStateJavaVolume);
                    break;
                }

                default:
                {
                    checkForTrackStart();
                    playMIDINote(first_byte, second_byte);
                    break;
                }
            }
        }

        // append the sequence-header and notes to the output

        // track length includes the 4 byte end of track event
        byte[] notes = iMIDINotes.toByteArray();
        int trackLength = notes.length + 4;
        iData.write(trackLength >> 24); iData.write(trackLength >> 16);
        iData.write(trackLength >> 8);  iData.write(trackLength);

        // write actual notes to output
        iData.write(notes, 0, notes.length);

        // MIDI footer : delta-time=0
        iData.write((byte)0x0);
        // End of Track
        iData.write(META_EVENT); iData.write(END_OF_TRACK); iData.write(0);
    }

    /**
     * output MIDI data header if it hasn't yet been done.
     */
    private void checkForTrackStart()
    {
        if (!iNoteSequenceStarted)
        {
            iData.write('M'); iData.write('T'); iData.write('r'); iData.write('k');

            iNoteSequenceStarted = true;
        }
    }

    /**
     * Set the MIDI channel volume.
     * @param aJavaVolume java volume level in percent
     */
    private void setMIDIVolume(int aJavaVolume)
    {
        // delta-time
        iMIDINotes.write(0x0);
        // control change, channel 0
        iMIDINotes.write(0xB0);
        iMIDINotes.write(VOLUME_CONTROL);
        iMIDINotes.write(((aJavaVolume * MAX_MIDI_VOLUME) + 50) / 100);
    }

    /**
     * Output a MIDI note.
     * @param aNote note value
     * @param aDuration note duration
     */
    private void playMIDINote(int aNote, int aDuration)
    {
        // delta-time
        iMIDINotes.write(0x0);
        // Note On
        iMIDINotes.write(0x90); iMIDINotes.write(aNote); iMIDINotes.write(DEFAULT_VELOCITY);
        // delta-time
        int length = midiLength(aDuration);
        writeVarLen(length);
        // Note Off
        iMIDINotes.write(NOTE_OFF); iMIDINotes.write(aNote); iMIDINotes.write(DEFAULT_VELOCITY);
    }

    /**
     * Convert from java note duration to midi note duration.
     * @param aLength note length
     * @return midi duration
     */
    private int midiLength(int aLength)
    {
        return aLength * MILLISECONDS_IN_A_MINUTE / (iStateJavaResolution * iStateJavaTempo);
    }

    /**
     * Output MIDI note length as a variable length quantity.
     * This routine will output the correct length in the most efficient manner to the MIDI output stream.
     * @param aLength tone note length
     */
    private void writeVarLen(int aLength)
    {
        int l = aLength & MAX_VAR_LENGTH_NUMBER;

        for (aLength>>=7; aLength>0 ; aLength >>= 7 )
        {
            l <<= 8;
            l |= BIT_7_SET;
            l += (aLength & MAX_VAR_LENGTH_NUMBER);
        }

        while (true)
        {
            iMIDINotes.write(l);
            if ( (l & BIT_7_SET) > 0)
            {
                l >>= BITS_IN_A_BYTE;
            }
            else
            {
                break;
            }
        }
    }

    /**
     * Reset class ready for reuse.
     */
    public void reset()
    {
        super.reset();

        iNoteSequenceStarted = false;
        iMIDINotes.reset();
        iStateJavaTempo = DEFAULT_TEMPO;
        iStateJavaResolution = DEFAULT_RESOLUTION;
        iStateJavaVolume = 100;
    }

    /** Close class and release all resources. */
    public void close()
    {
        reset();
    }
}
