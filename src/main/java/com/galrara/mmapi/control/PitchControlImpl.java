/*
 * Shifts the player's pitch in millisemitones and clamps each request to the range that native
 * code reports. setPitch holds iThisLock while it reads the maximum and minimum, sends the clamped
 * value to native code and caches it in iPitch. getPitch returns that cache without a native call.
 */
package com.galrara.mmapi.control;

import com.galrara.mmapi.ControlImpl;
import com.galrara.mmapi.PlayerImpl;
import com.galrara.util.NativeError;

import javax.microedition.media.control.PitchControl;

/**
 * Implementation of PitchControl interface.
 */
public final class PitchControlImpl extends ControlImpl implements PitchControl
{

    // last pitch set, cached locally
    private int iPitch;
        
    public PitchControlImpl(PlayerImpl aPlayer)
    {
        super(aPlayer);               
    }
    

    private native int _getMaxPitch(int aHandle, int[] errorReturn);

    private native int _getMinPitch(int aHandle, int[] errorReturn);

    private native int _setPitch(int aHandle, int aMillisemitones, int[] errorReturn);


    /**
     * The maximum is read from native code on every call; its error comes back in errorReturn and
     * is checked with checkOOMOnly.
     */
    public int getMaxPitch()
    {
        int[] errorReturn = new int[]{0};
        
        int maxPitch = _getMaxPitch(iPlayer.getControlNativeHandle(), errorReturn);

        NativeError.checkOOMOnly(errorReturn[0]);

        return maxPitch;
    }
    
    public int getMinPitch()
    {
        int[] errorReturn = new int[]{0};
        
        int minPitch = _getMinPitch(iPlayer.getControlNativeHandle(), errorReturn);

        NativeError.checkOOMOnly(errorReturn[0]);

        return minPitch;
    }

    /**
     * Returns the cached value, which is 0 until setPitch has run.
     */
    public int getPitch()
    {
        synchronized(iThisLock)
        {
            return iPitch;
        }
    }

    public int setPitch(int aMillisemitones)
    {
        synchronized(iThisLock)
        {
            // The request is clamped to the maximum first, then to the minimum; with a range of
            // -2000..2000, a request of 5000 becomes 2000 and -5000 becomes -2000.
            int pitch = Math.min(aMillisemitones, getMaxPitch());
            pitch = Math.max(pitch, getMinPitch());        
        
            int[] errorReturn = new int[]{0};
            
            _setPitch(iPlayer.getControlNativeHandle(), pitch, errorReturn);
            
            NativeError.checkOOMOnly(errorReturn[0]);

            // The clamped request is stored in iPitch once it has been applied, and returned.
            iPitch = pitch;
            return iPitch;
        }
    }
    
}
