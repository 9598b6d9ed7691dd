/*
 * Sets the media time at which the player should stop by passing it to native code, then caches
 * the accepted value so getStopTime needs no native call. A new stop time is refused only while
 * one is already set and the player is in the started state.
 */
package com.galrara.mmapi.control;

import com.galrara.mmapi.ControlImpl;
import com.galrara.mmapi.PlayerImpl;
import com.galrara.util.NativeError;

import javax.microedition.media.Player;
import javax.microedition.media.control.StopTimeControl;

/**
 * Implementation of StopTimeControl interface.
 */
public final class StopTimeControlImpl extends ControlImpl implements StopTimeControl
{

    /**
     * Cached value of stop time, returned by getStopTime. Long.MAX_VALUE
     * means that no stop time is set.
     */
    private long iStopTime = Long.MAX_VALUE;

    public StopTimeControlImpl(PlayerImpl aPlayer)
    {
        super(aPlayer);
    }

    private native int _setStopTime(int aHandle, long aStopTime);

    
    /**
     * @see StopTimeControl#getStopTime
     */
    public long getStopTime()
    {
        return iStopTime;
    }

    /**
     * @see StopTimeControl#setStopTime
     */
    public void setStopTime(long aStopTime)
    {
        if(iStopTime != Long.MAX_VALUE && iPlayer.getState() == Player.STARTED)
        {
            throw new IllegalStateException("Can't set the stop time if it has already been set and the player is started");
        }

        // The cache is updated only after the native result is checked, so if the check throws,
        // the previous stop time is kept. Setting Long.MAX_VALUE restores the "not set" marker,
        // which allows a later set while the player is started.
        NativeError.check(_setStopTime(iPlayer.getControlNativeHandle(), aStopTime));
        iStopTime = aStopTime;
    }  
}
