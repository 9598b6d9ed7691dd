/*
 * Maps frame numbers to media times and back, and moves playback by frames, for the player passed
 * to the constructor. Each public method makes one native call with the player's control native
 * handle and passes the result through NativeError. The two mapping methods accept -1 as a normal
 * "cannot map" answer and check only values below it. seek checks its return value directly, while
 * skip receives its error through a one-element array so the return value can carry the frame
 * count.
 */
package com.galrara.mmapi.control;

import com.galrara.mmapi.ControlImpl;
import com.galrara.mmapi.PlayerImpl;
import com.galrara.util.NativeError;

import javax.microedition.media.control.FramePositioningControl;

/**
 * Implementation of FramePositionControl interface.
 */
public final class FramePositioningControlImpl 
    extends ControlImpl implements FramePositioningControl
{

    public FramePositioningControlImpl(PlayerImpl aPlayer)
    {
        super(aPlayer);
    }

    private native long _mapFrameToTime(int aHandle, int frameNumber); 

    private native int _mapTimeToFrame(int aHandle, long mediaTime);
        
    private native int _seek(int aHandle, int frameNumber);

    private native int _skip(int aHandle, int framesToSkip, int[] errorReturn);

    /**
     * @see FramePositioningControl#mapFrameToTime
     */
    public long mapFrameToTime(int aFrameNumber)
    {
        // A result of -1 or any non-negative time goes straight back to the caller; for example -3
        // is handed to NativeError.check, while -1 or 2000 are returned as they are.
        long mediaTime = _mapFrameToTime(iPlayer.getControlNativeHandle(),
                                        aFrameNumber);

        // Errors from _mapFrameToTime appear as negative values less than -1, as -1
        // means the value could not be mapped.
        if(mediaTime < -1)
        {
            NativeError.check(mediaTime);
        }

        return mediaTime;
    }

    /**
     * @see FramePositioningControl#mapTimeToFrame
     */
    public int mapTimeToFrame(long aMediaTime)
    {
        int frameNumber = _mapTimeToFrame(iPlayer.getControlNativeHandle(),aMediaTime);

        //errors from _mapTimeToFrame appear as negative values less than -1, as -1
        //means the value could not be mapped.
        if(frameNumber < -1)
        {
            NativeError.check(frameNumber);
        }
        
        return frameNumber;
    }

    /**
     * @see FramePositioningControl#seek
     */
    public int seek(int aFrameNumber)
    {
        // The native result is both the frame reached and an error code, so it is checked before
        // it is returned.
        int actualFrame = _seek(iPlayer.getControlNativeHandle(), aFrameNumber);
        NativeError.check(actualFrame);
        return actualFrame;
    }
    
    /**
     * @see FramePositioningControl#skip
     */
    public int skip(int aFramesToSkip)
    {
        // The native call fills this one-element array with its error code, which keeps the return
        // value free for the number of frames skipped.
        int[] errorReturn = new int[]{ 0 };

        int framesSkipped = _skip(iPlayer.getControlNativeHandle(),
                                  aFramesToSkip,
                                  errorReturn);
        
        // The error is checked after the call, so the frame count is returned only if this check
        // does not throw.
        NativeError.check(errorReturn[0]);

        return framesSkipped;
    }
    
}
