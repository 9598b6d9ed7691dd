package com.galrara.mmapi;

import com.galrara.mmapi.protocol.UnknownProtocolDataSource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.DataSource;

/**
 * Utility class for dealing with tone to midi format.
 * Usage of this class is restricted to ByteToneArray objects.
 */
public class ToneToMIDISetSequenceUtility extends GenericDataUtility
{
    /**
     * Flag which is set when the Tone sequence is first set.
     */
    private boolean iSequenceSet;

    /**
     * Constructor.
     * @param aPlayer audio/midi player
     * @param aDataSource source stream containing data to play.
     */
    ToneToMIDISetSequenceUtility(final PlayerImpl aPlayer, final DataSource aDataSource)
    {
        super(aPlayer, aDataSource);
    }

    /**
     * Realize player.
     * @exception MediaException if the player cannot be constructed from the {@link DataSource DataSource}
     */
    synchronized void realize() throws MediaException
    {
        int handle = PlayerFactory.createAudioMIDIPlayer(iPlayer, this, MMAPIConstants.TONE_DEVICE_LOCATOR);
        MMAPIUtils.checkReturnCode(handle);
        iPlayer.setNativeHandle(handle);
        iPlayer.setMediaData(iDataSource.getLocator(), iDataSource.getContentType());

        resetAndOpenFile();
    }

    /**
     * Prefetch the player; nothing to do.
     * @exception MediaException thrown if resources cannot be allocated
     */
    synchronized void prefetch() throws MediaException
    {
    }

    /**
     * Implement deallocation of resources; nothing to do.
     * @exception MediaException thrown if resources cannot be deallocated
     */
    synchronized  void deallocate() throws MediaException
    {
    }

    /**
     * If the sequence has been set, returns -1 (time unknown) - otherwise returns 0.
     * @return min time
     */
    long getDuration()
    {
        if(iSequenceSet)
        {
            // time unknown
            return -1;
        }
        return 0;
    }

    /** Close data utility. */
    void close()
    {
    }

    /**
     * This method is called once the data from the ToneToMIDISetSequence object is ready to be copied
     * across to the native side.  Convert the sequence object to player and copy to native player impl.
     */
    public void setSequence(byte[] aSequence)
    {
        // convert to midi
        ToneMIDIUtilityImpl midiUtil = new ToneMIDIUtilityImpl();
        byte[] midiData = midiUtil.toMidi(aSequence);
        midiUtil.close();
        midiUtil = null;

        // replace data source with midi source
        iDataSource = new UnknownProtocolDataSource(new DataInputStream(new ByteArrayInputStream(midiData)), "audio/midi");
        try
        {
            iDataSource.connect();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Error occured whilst connecting to ToneToMIDISetSequence data source");
        }

        try {
            // A sequence set again replaces the one downloaded before.
            if (iSequenceSet) {
                resetAndOpenFile();
                iPrefetched = false;
            }
            super.prefetch();
        } catch (MediaException e) {
            throw new IllegalArgumentException("Could not copy tone sequence to native");
        }

        iSequenceSet = true;
    }

}
