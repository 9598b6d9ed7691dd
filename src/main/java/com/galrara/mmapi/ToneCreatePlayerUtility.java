/*
 * Supplies the tone-sequence data path for a player. realize creates the native tone player and
 * hands it the locator and content type. prefetch reads the whole sequence from the data source
 * and loads it through the player's control handle, and close disconnects the source. A failure on
 * a repeated prefetch is reported as a MediaException.
 */
package com.galrara.mmapi;

import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.DataSource;

/**
 * Implements functionality for Tone data.
 */
class ToneCreatePlayerUtility extends DataFetchingUtility
{

    /**
     * Set after the first successful sequence load, so a later argument failure can be told apart
     * from bad tone data.
     */
    private boolean iPrefetched;

    ToneCreatePlayerUtility(PlayerImpl aPlayer, DataSource aDataSource)
    {
        super(aPlayer, aDataSource);
    }

    void realize() throws MediaException
    {
        // The handle is checked before it is stored, so a failure leaves the player without a
        // native handle.
        int handle = PlayerFactory.createAudioTonePlayer(iPlayer,this,MMAPIConstants.TONE_CREATE_PLAYER);
        MMAPIUtils.checkReturnCode(handle);
        iPlayer.setNativeHandle(handle);
        iPlayer.setMediaData(iDataSource.getLocator(), iDataSource.getContentType());
    }

    void prefetch() throws MediaException
    {
        byte[] toneData;
        ToneUtilityImpl toneUtil = new ToneUtilityImpl();
        toneData = toneUtil.getDataFromDataSource(iDataSource);
        toneUtil.close();
        try
        {
            // getControlNativeHandle throws if an error has already been posted to the player.
            ToneUtilityImpl.setSequence(iPlayer.getControlNativeHandle(), toneData);
        }
        catch (IllegalArgumentException e)
        {
            if (iPrefetched)
            {
                throw new MediaException("Can't prefetch .jts file twice");
            }
            else
            {
                // Rethrow original exception if not pre-fetched before
                throw e;
            }
        }
        iPrefetched = true;
    }

    void close() {
        iDataSource.disconnect();
    }
}
