/* The MIDI device of a player: events, programs, banks and channel volumes. */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface MIDIControl extends Control
{
    /**
     * These are MIDI status bytes for channel 0; the low four bits hold the channel, so 0x93 is a
     * note-on for channel 3.
     */
    int NOTE_ON = 0x90;
    int CONTROL_CHANGE = 0xB0;

    boolean isBankQuerySupported();

    /**
     * Returns the current bank and program of the channel as a two-element array.
     */
    int[] getProgram(int aChannel) throws MediaException;

    int getChannelVolume(int aChannel);

    void setProgram(int aChannel, int aBank, int aProgram);

    void setChannelVolume(int aChannel, int aVolume);

    int[] getBankList(boolean aCustom) throws MediaException;

    int[] getProgramList(int aBank) throws MediaException;

    String getProgramName(int aBank, int aProg) throws MediaException;

    String getKeyName(int aBank, int aProg, int aKey) throws MediaException;

    /**
     * aType is a status byte such as NOTE_ON, followed by its two data bytes.
     */
    void shortMidiEvent(int aType, int aData1, int aData2);

    /**
     * Sends aLength bytes starting at aOffset, and returns the number of bytes sent.
     */
    int longMidiEvent(byte[] aData, int aOffset, int aLength);
}
