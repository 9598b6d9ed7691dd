package com.galrara.mmapi;

import com.galrara.mmapi.protocol.UnknownProtocolDataSource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.DataSource;

/**
 * Utility class for dealing with tone to midi format.
 * Usage of this class is restricted to SourceStream objects.
 */
class ToneToMIDICreatePlayerUtility extends GenericDataUtility
{
    /**
     * Constructor for ToneToMIDI.
     * @param aPlayer audio/midi player
     * @param aDataSource source stream containing data to play.
     */
    ToneToMIDICreatePlayerUtility(final PlayerImpl aPlayer, final DataSource aDataSource)
    {
        super(aPlayer, aDataSource);
    }

    /**
     * Realize player.
     * @exception MediaException if the player cannot be constructed from the {@link DataSource DataSource}
     */
    synchronized void realize() throws MediaException
    {
        int handle = PlayerFactory.createAudioMIDIPlayer(iPlayer, this, MMAPIConstants.TONE_CREATE_PLAYER);
        MMAPIUtils.checkReturnCode(handle);
        iPlayer.setNativeHandle(handle);
        iPlayer.setMediaData(iDataSource.getLocator(), iDataSource.getContentType());

        resetAndOpenFile();
    }

    /**
     * Prefetch the player.
     * @exception MediaException thrown if resources cannot be allocated
     */
    synchronized void prefetch() throws MediaException
    {
        // convert to midi
        ToneMIDIUtilityImpl midiUtil = new ToneMIDIUtilityImpl();
        byte[] toneData = midiUtil.getDataFromDataSource(iDataSource);
        byte[] midiData = midiUtil.toMidi(toneData);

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
            throw new IllegalArgumentException("Error occured whilst connecting to ToneToMIDI data source");
        }

        super.prefetch();
    }
}
