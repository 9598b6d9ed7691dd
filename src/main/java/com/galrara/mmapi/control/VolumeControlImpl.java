/*
 * Keeps the volume level and mute state in Java under iThisLock and pushes the effective volume to
 * native code only when the player has a positive control handle. Muting sends 0 natively but
 * keeps the stored level, and unmuting reapplies that level through setLevel. getLevel reports -1
 * for a REALIZED player whose level has never been set.
 */
package com.galrara.mmapi.control;

import com.galrara.mmapi.ControlImpl;
import com.galrara.mmapi.MMAPIConstants;
import com.galrara.mmapi.PlayerImpl;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Implementation of VolumeControl. It implements getLevel, setLevel and the
 * mute state.
 */
public final class VolumeControlImpl extends ControlImpl implements VolumeControl {

    /**
     * Starts at 100; setLevel clamps any value into 0..100.
     */
    private int iLevel = MMAPIConstants.MAX_JAVA_VOLUME;

    private boolean iIsMuted;

    /**
     * Becomes true on the first setLevel, including the one triggered by unmuting, and never
     * resets.
     */
    private boolean iIsVolumeSet;

    /**
     * Constructor
     * 
     * @param aPlayer
     */
    public VolumeControlImpl(final PlayerImpl aPlayer) {
        super(aPlayer);
    }

    /**
     * Sets the muted state for the player. when the player in not muted (false
     * was passed) the volume is set to the level last seen prior to muting.
     */
    public void setMute(final boolean aMute) {
        synchronized (iThisLock) {
            if (iIsMuted != aMute) {
                iIsMuted = aMute;
                if (iIsMuted) {
                    // Only native volume is zeroed; iLevel keeps the level so unmuting can restore
                    // it.
                    setVolume(MMAPIConstants.MIN_JAVA_VOLUME);
                } else {
                    // Reapplying through setLevel also marks the volume as set.
                    setLevel(iLevel);
                }
            }
        }
    }

    /**
     * whether the control is muted.
     * 
     * @return boolean - true if muted.
     */
    public boolean isMuted() {
        synchronized (iThisLock) {
            return iIsMuted;
        }
    }

    /**
     * Sets the new level for the volume control. The level is clamped to the
     * range between 0 (minimum volume) and 100 (maximum volume) and the level
     * actually set is returned.
     */
    public int setLevel(final int aLevel) {
        synchronized (iThisLock) {
            // For example, setLevel(150) stores and returns 100, and setLevel(-3) stores and
            // returns 0.
            if (aLevel > MMAPIConstants.MAX_JAVA_VOLUME) {
                iLevel = MMAPIConstants.MAX_JAVA_VOLUME;
            } else if (aLevel < MMAPIConstants.MIN_JAVA_VOLUME) {
                iLevel = MMAPIConstants.MIN_JAVA_VOLUME;
            } else {
                iLevel = aLevel;
            }

            // While muted the level is only remembered; the native volume
            // stays at 0
            if (!isMuted()) {
                setVolume(iLevel);
            }

            // Marked after clamping so that getLevel stops reporting -1 from now on.
            iIsVolumeSet = true;

            return iLevel;
        }
    }

    /**
     * Returns the level for the volume control.
     * 
     * @return the level, between 0 and 100 inclusive, or -1.
     */
    public int getLevel() {
        // The Java code keeps track of the volume and the mute state
        // so we return that volume here, unless the Player is realized
        // and no level has been set, in which case we return -1
        synchronized (iThisLock) {
            // The -1 is only reported; iLevel keeps its level for unmuting and later states.
            if (iPlayer.getState() == Player.REALIZED && !iIsVolumeSet) {
                return MMAPIConstants.UNKNOWN_VOLUME;
            }

            return iLevel;
        }
    }

    /**
     * Calls down to native to set the new volume, if the player has a
     * native handle.
     * 
     * @param aLevel
     *        volume
     */
    private void setVolume(int aLevel) {
        // Set the volume, regardless of any mute state.

        int handle = iPlayer.getControlNativeHandle();
        // Without a positive handle no native player exists yet, and the level is kept only in
        // Java.
        if (handle > 0) {
            _setVolume(handle, aLevel);
        }
    }

    private native void _setVolume(int aHandle, int aLevel);
}
