/*
 * Adds tempo control, in thousandths of a beat per minute, on top of the rate control inherited
 * from RateControlImpl. getTempo returns a fixed default before the player is prefetched and asks
 * native code after that. setTempo bounds the request and sends it to native code; when native
 * code reports the value out of range, it retries once at the nearest guaranteed limit.
 */
package com.galrara.mmapi.control;

import com.galrara.mmapi.PlayerImpl;
import com.galrara.util.NativeError;

import javax.microedition.media.Player;
import javax.microedition.media.control.TempoControl;

/**
 * Implementation of TempoControl interface.
 */

public final class TempoControlImpl extends RateControlImpl
    implements TempoControl
{
    /** 120BPM is the default tempo for MIDI sequences **/
    private static final int DEFAULT_TEMPO = 120000;

    /*
     * Tempo range that is guaranteed to be supported.
     */
    private static final int MIN_GUARANTEED_TEMPO = 10000;
    /**
     * Requests outside 10000..300000 that native code rejects are retried at the nearer of these
     * two bounds.
     */
    private static final int MAX_GUARANTEED_TEMPO = 300000;

    private native int _getTempo(int aHandle);
    private native int _setTempo(int aHandle, int aMillitempo);   

    public TempoControlImpl(PlayerImpl aPlayer)
    {
        super(aPlayer);
    }

    /**
     * @see TempoControl#getTempo
     */
    public int getTempo()
    {
        // before the prefetched state the default tempo is returned
        if(iPlayer.getState() < Player.PREFETCHED)
        {
            return DEFAULT_TEMPO;
        }
        
        // The native result is both the tempo and an error code.
        int tempo = _getTempo(iPlayer.getControlNativeHandle());
        NativeError.checkOOMOnly(tempo);

        return tempo;
    }
        
    /**
     * @see TempoControl#setTempo
     */
    public int setTempo(int aMillitempo)
    {         
        // Example: 0 or -500 becomes 1; if native code then returns KErrArgument, the request is
        // retried at MIN_GUARANTEED_TEMPO.
        if (aMillitempo <= 0)
        {
            aMillitempo = 1; //zeros or less are invalid tempo values thus changed to 1
        }

        //clamp very large values to an upper limit
        if (aMillitempo > 2147483)
        {
            aMillitempo = 2147483;
        }

        int tempo = _setTempo(iPlayer.getControlNativeHandle(), aMillitempo);

        // KErrArgument means the tempo was out of range
        if (tempo == NativeError.KErrArgument)
        {
            //if tempo was given out of bounds, we recursively call ourselves with the
            //new bounded values

            if(aMillitempo < MIN_GUARANTEED_TEMPO)
            {
                // Example: 5000 rejected with KErrArgument becomes setTempo(10000). If 10000 is also
                // rejected, it matches neither branch and falls through to the check below, so at
                // most one retry happens.
                return setTempo(MIN_GUARANTEED_TEMPO);
            }
            else if(aMillitempo > MAX_GUARANTEED_TEMPO)
            {
                return setTempo(MAX_GUARANTEED_TEMPO);
            }
        }

        // Every other result, including KErrArgument for a request inside the guaranteed range,
        // passes through checkOOMOnly and is returned as the tempo.
        NativeError.checkOOMOnly(tempo);
    
        return tempo;
    }
}
