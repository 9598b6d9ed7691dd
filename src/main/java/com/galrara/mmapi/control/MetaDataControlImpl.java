/*
 * Exposes the media's meta-data as string keys and values through native calls on the player's
 * control native handle. Both methods pass a one-element error array to native code and hand the
 * code it returns to NativeError.check before they return the native result.
 */
package com.galrara.mmapi.control;

import com.galrara.mmapi.ControlImpl;
import com.galrara.mmapi.PlayerImpl;
import com.galrara.util.NativeError;

import javax.microedition.media.control.MetaDataControl;

/**
 * Implementation of MetaDataControl interface.
 *
 */
public final class MetaDataControlImpl extends ControlImpl
    implements MetaDataControl
{
    public MetaDataControlImpl(PlayerImpl aPlayer)
    {
        super(aPlayer);
    }

    private native String[] _getKeys(int aHandle, int[] errorReturn);

    private native String _getValue(int aHandle, String aKey, int[] errorReturn);

    /**
     * @see MetaDataControl#getKeys
     */
    public String[] getKeys()
    {
        // The native call writes any error code into errorReturn[0]; if nothing is written, the
        // code stays 0.
        int[] errorReturn = new int[]{0};
        String[] result = _getKeys(iPlayer.getControlNativeHandle(), errorReturn);
        NativeError.check(errorReturn[0]);
        
        return result;
    }

    /**
     * @see MetaDataControl#getKeyValue(String)
     */
    public String getKeyValue(String aKey)
    {
        // Returns the value of the content meta-data item, or null if the
        // item has no value. Throws IllegalArgumentException if key is null.

        if (aKey == null)
        {
            // The key is rejected before any native call, so a null key never reaches native code.
            throw new IllegalArgumentException("null key");
        }

        int[] errorReturn = new int[]{0};
        String value = _getValue(iPlayer.getControlNativeHandle(), aKey,errorReturn);

        NativeError.check(errorReturn[0]);

        return value;
    }
    
}
