/*
 * Base for controls: holds the owning player and a BlockingOperation lock, and PlayerOpener
 * completion callbacks release operations waiting on that lock.
 */
package com.galrara.mmapi;

import com.galrara.util.BlockingOperation;

/**
 * Implementation of the basic control interface.
 *
 */
public class ControlImpl implements PlayerOpener
{
    /**
     * The player that controls this control.
     */
    protected PlayerImpl iPlayer = null;

    /**
     * An object used for cross-native-thread blocking operations
     */
    protected final BlockingOperation iThisLock = new BlockingOperation();

    protected ControlImpl(PlayerImpl aPlayer)
    {
        iPlayer = aPlayer;
    }

    public void notifyBlockingOperationCompletedCallBack(int aResult)
    {
        iThisLock.notifyCompleted(aResult);
    }
}
