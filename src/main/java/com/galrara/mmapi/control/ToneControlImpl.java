/*
 * Gatekeeps tone sequences by player state and routes accepted ones to one of two back ends.
 * PREFETCHED and STARTED players throw IllegalStateException, while a CLOSED player makes the call
 * a silent no-op. Otherwise MMAPIUtils.hasMIDIPlugin() decides whether the bytes go to the
 * player's data-fetching utility or to the native tone utility.
 */
package com.galrara.mmapi.control;

import com.galrara.mmapi.ControlImpl;
import com.galrara.mmapi.MMAPIUtils;
import com.galrara.mmapi.PlayerImpl;
import com.galrara.mmapi.ToneToMIDISetSequenceUtility;
import com.galrara.mmapi.ToneUtilityImpl;

import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

/**
 * Tone control access from MMAPI. ToneUtilityImpl.setSequence() does not
 * implement the state specific checks. This API verifies whether the player is
 * in a valid state and, if so, passes the sequence on.
 */

public final class ToneControlImpl extends ControlImpl implements ToneControl {

    /**
     * Constructor
     * 
     * @param aPlayer
     */
    public ToneControlImpl(final PlayerImpl aPlayer) {
        super(aPlayer);
    }

    /**
     * Passes the tone sequence to the MIDI plugin utility if present,
     * otherwise to the native side through ToneUtilityImpl.
     * 
     * @param aSequence
     */
    public void setSequence(byte[] aSequence) {

        // PREFETCHED/STARTED state check
        if (iPlayer.getState() == Player.PREFETCHED || iPlayer.getState() == Player.STARTED) {
            throw new IllegalStateException("Player may not be in PREFETCHED or STARTED state");
        }

        // a closed player ignores the sequence
        if (iPlayer.getState() != Player.CLOSED) {
            // Only UNREALIZED and REALIZED players reach this point, because the earlier check and
            // this one exclude the other three MMAPI states.
            if (MMAPIUtils.hasMIDIPlugin()) {
                // tone play using the MIDI plugin
                ToneToMIDISetSequenceUtility toneUtil = (ToneToMIDISetSequenceUtility) iPlayer
                        .getDataFetchingUtility();
                // With the MIDI plugin present, this branch expects the player's data-fetching
                // utility to be a ToneToMIDISetSequenceUtility, and the raw sequence bytes are
                // handed to it unchanged.
                toneUtil.setSequence(aSequence);
            } else {
                // Without the plugin, the sequence goes to native code together with the player's
                // control handle.
                ToneUtilityImpl.setSequence(iPlayer.getControlNativeHandle(), aSequence);
            }
        }
    }
}
