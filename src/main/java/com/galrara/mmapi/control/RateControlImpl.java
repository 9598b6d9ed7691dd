/*
 * Controls the playback rate in thousandths of a percent, where 100000 means normal speed, through
 * native calls on the player's control native handle. getMaxRate and getMinRate adjust the native
 * limits so the range always includes the default rate. setRate clamps a request into that range
 * under iThisLock, sends it to native code and caches the value native code returns in iRate.
 * TempoControlImpl extends this class.
 */
package com.galrara.mmapi.control;

import com.galrara.mmapi.ControlImpl;
import com.galrara.mmapi.PlayerImpl;
import com.galrara.util.NativeError;

import javax.microedition.media.control.RateControl;

/**
 * Implementation of RateControl interface.
 */
public class RateControlImpl extends ControlImpl implements RateControl
{
    /** Default rate of 1.0 x */
    private static final int DEFAULT_RATE = 100 * 1000;

    /** Current rate. */
    private int iRate = DEFAULT_RATE;


    public RateControlImpl(PlayerImpl aPlayer)
    {
        super(aPlayer);
    }

    private native int _getMaxRate(int aHandle);

    private native int _getMinRate(int aHandle, int[] errorReturn);

    private native int _setRate(int aHandle, int aMillirate, int[] errorReturn);
    
    /**
     * @see RateControl#getMaxRate
     */
    public int getMaxRate()
    {
        
        // The native return value doubles as an error code and is checked before it is compared.
        int maxRate = _getMaxRate(iPlayer.getControlNativeHandle());

        NativeError.checkOOMOnly(maxRate);
        
        //minimum supported max rate is default rate, 1.0 X, values
        //returned by the native side may vary but spec wants at least this value.
        if(maxRate < DEFAULT_RATE)
        {
            maxRate = DEFAULT_RATE;
        }
        
        return maxRate;
    }
    
    /**
     * @see RateControl#getMinRate
     */
    public int getMinRate()
    {
        int[] errorReturn = new int[]{0};
        
        int minRate = _getMinRate(iPlayer.getControlNativeHandle(), errorReturn);
        
        NativeError.checkOOMOnly(errorReturn[0]);
        
        //min rate is at most the default rate, 1.0 X, values
        //returned by the native side may vary.
        if(minRate > DEFAULT_RATE)
        {
            minRate = DEFAULT_RATE;
        }
        
        return minRate;
    }

    /**
     * @see RateControl#getRate
     */
    public int getRate()
    {
        // Returns the value cached by the last setRate; it starts at DEFAULT_RATE and is never
        // read from native code here.
        return iRate;
    }

    /**
     * @see RateControl#setRate
     */
    public int setRate(int aMillirate)
    {
        synchronized (iThisLock)
        {
            //bound the requested rate to the supported range
            aMillirate = Math.min(aMillirate, getMaxRate());
            // Example: with limits of 50000..200000, a request of 300000 becomes 200000 and 10000
            // becomes 50000. getMaxRate and getMinRate each make a native call while the lock is
            // held.
            aMillirate = Math.max(aMillirate, getMinRate());
        
            int[] errorReturn = new int[]{0};
        
            // iRate takes the value that native code returns, not the clamped request.
            iRate = _setRate(iPlayer.getControlNativeHandle(), aMillirate, errorReturn);

            NativeError.checkOOMOnly(errorReturn[0]);

            return iRate;
        }
    }

}
