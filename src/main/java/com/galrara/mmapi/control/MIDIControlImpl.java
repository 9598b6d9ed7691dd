/*
 * Gives applications MIDI access to a player: bank, program, key name and channel volume queries,
 * volume and program changes, and raw MIDI events. Public methods check their arguments against
 * the range constants, and all of them except isBankQuerySupported call iPlayer.checkPrefetched
 * before they forward to a native method with the player's control native handle. Native errors
 * come back in three ways: as the return value, in a one-element error array, or, for name
 * lookups, as the MIDI_ERROR marker string, which becomes a MediaException. A channel volume, once
 * set, is cached under iThisLock, and shortMidiEvent packs its arguments into a byte array and
 * sends it through longMidiEvent.
 */
package com.galrara.mmapi.control;

import com.galrara.mmapi.ControlImpl;
import com.galrara.mmapi.PlayerImpl;
import com.galrara.util.NativeError;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.MIDIControl;

/**
 * Implementation of MIDIControl interface.
 */
public final class MIDIControlImpl extends ControlImpl implements MIDIControl
{

	 /**
	  * Native name lookups return this marker string instead of a name when the bank is not
	  * installed, and getKeyName and getProgramName compare against it.
	  */
	 private static final String MIDI_ERROR = "MIDIError";
    /**
     * These are inclusive upper bounds for the check methods: keys, volumes and programs run from
     * 0 to 127, channels from 0 to 15 and banks from 0 to 16383.
     */
    private static final int MAX_KEYS = 127;
    private static final int MAX_MIDI_VOLUME = 127;
    private static final int MAX_PROGRAMS = 127;
    private static final int MAX_CHANNELS = 15;
    private static final int MAX_BANKS = 16383;

    /**
     * A status byte for shortMidiEvent must lie in 128..255 and must not be either of the two
     * system-exclusive values below.
     */
    private static final int MIN_MIDI_TYPE = 128;
    private static final int MAX_MIDI_TYPE = 255;

    private static final int BITS_IN_A_BYTE = 8;

    private static final int SYSTEM_EXCLUSIVE1 = 240;
    private static final int SYSTEM_EXCLUSIVE2 = 247;

    private static final int MAX_MIDI_EVENT_DATA = 127;

    /**
     * Set by setChannelVolume; while it is true, getChannelVolume returns iChannelVolume for
     * iChannelVolumeChannel without a native call. The fields are read and written under iThisLock.
     */
    private boolean iChannelVolumeIsSet;
    private int iChannelVolume;
    private int iChannelVolumeChannel;


    public MIDIControlImpl(PlayerImpl aPlayer)
    {
        super(aPlayer);
    }


    private native int _longMidiEvent(int aHandle, byte[] aData, int aOffset, int aLength);

    private native String _getProgramName(int aHandle, int aBank, int aProg); 

    private native int[] _getProgramList(int aHandle, int aBank, int[] aErrorReturn); 

    private native int[] _getProgram(int aHandle, int aChannel, int[] aErrorReturn); 

    private native String _getKeyName(int aHandle, int aBank, int aProg, int aKey);

    private native int _getChannelVolume(int aHandle, int aChannel);

    private native int[] _getBankList(int aHandle, boolean aCustom, int[] aErrorReturn);
    
    private native int _setChannelVolume(int aHandle, int aChannel, int aVolume);

    private native int _setProgram(int aHandle, int aChannel, int aBank, int aProgram);

    private native boolean _supportsBankQueries(int aHandle);

    private native int _defaultBank(int aHandle);


    /**
     * @see MIDIControl#getBankList
     */
    public int[] getBankList(boolean aCustom) throws MediaException
    {
        // The support check runs first, so its MediaException is thrown before anything
        // checkPrefetched might raise.
        checkBankQuerySupport();
        iPlayer.checkPrefetched();
        int[] errorReturn = new int[]{0};

        int[] bankList 
            = _getBankList(iPlayer.getControlNativeHandle(), aCustom, errorReturn);
        
        // The error code goes to checkOOMOnly rather than to NativeError.check, and bankList is
        // returned as native code produced it.
        NativeError.checkOOMOnly(errorReturn[0]);
                
        return bankList;
    }

    /**
     * @see MIDIControl#getChannelVolume
     */
    public int getChannelVolume(int aChannel)
    {
        checkChannel(aChannel);
        iPlayer.checkPrefetched();

        synchronized (iThisLock)
        {
            if (iChannelVolumeIsSet && iChannelVolumeChannel == aChannel)
            {
                return iChannelVolume;
            }

            // The native result doubles as an error code, so it passes through checkOOMOnly before
            // it is returned as the volume.
            int volume = _getChannelVolume(iPlayer.getControlNativeHandle(), aChannel);
            NativeError.checkOOMOnly(volume);

            return volume;
        }
    }

    /**
     * @see MIDIControl#getKeyName
     */
    public String getKeyName(int aBank, int aProg, int aKey) throws MediaException
    {
        checkBankQuerySupport();
        checkBank(aBank);
        checkProgram(aProg);
        
        // The key is checked after the bank and the program, so an invalid bank is reported before
        // an invalid key.
        if(aKey < 0 || aKey > MAX_KEYS)
        {
            throw new IllegalArgumentException("Invalid key: " + aKey);
        }
        iPlayer.checkPrefetched();

        String keyName = _getKeyName(iPlayer.getControlNativeHandle(),aBank, aProg, aKey);
        
        // A null name passes through to the caller; only the exact marker string becomes a
        // MediaException.
        if (keyName != null && keyName.equals(MIDI_ERROR))
        {
            throw new MediaException("Bank is not installed: getKeyName");
        }
        
        return keyName;
    }

    /**
     * @see MIDIControl#getProgram
     */
    public int[] getProgram(int aChannel) throws MediaException
    {
        checkBankQuerySupport();
        checkChannel(aChannel);
        iPlayer.checkPrefetched();
        int[] errorReturn = new int[]{0};

        // Program information comes back as an int array, and its error code travels separately in
        // errorReturn.
        int[] program = _getProgram(iPlayer.getControlNativeHandle(), aChannel, errorReturn);

        NativeError.checkOOMOnly(errorReturn[0]);

        return program;
    }


    /**
     * @see MIDIControl#getProgramList
     */
    public int[] getProgramList(int aBank) throws MediaException
    {
        checkBankQuerySupport();
        checkBank(aBank);
        iPlayer.checkPrefetched();
        int[] errorReturn = new int[] {0};

        int[] programlist 
            = _getProgramList(iPlayer.getControlNativeHandle(), aBank, errorReturn);
        
        NativeError.checkOOMOnly(errorReturn[0]);

        return programlist;
    }

    /**
     * @see MIDIControl#getProgramName
     */
    public String getProgramName(int aBank, int aProg) throws MediaException
    {
        checkBankQuerySupport();
        checkBank(aBank);
        checkProgram(aProg);
        iPlayer.checkPrefetched();

        String programName = _getProgramName(iPlayer.getControlNativeHandle(),aBank,aProg);
        
        if (programName != null && programName.equals(MIDI_ERROR))
        {
            throw new MediaException("Bank is not installed: getProgramName");
        }
        
        return programName;
    }

    /**
     * @see MIDIControl#isBankQuerySupported
     */
    public boolean isBankQuerySupported()
    {
        // The answer comes from native code on every call, so each bank query method makes this
        // native round trip before its own work.
        return _supportsBankQueries(iPlayer.getControlNativeHandle());
    }

    /**
     * @see MIDIControl#longMidiEvent
     */
    public int longMidiEvent(byte[] aData, int aOffset, int aLength)
    {
        iPlayer.checkPrefetched();

        if (aData == null)
        {
            throw new IllegalArgumentException("longMidiEvent data is null");
        }

        // Rejects any range that does not fit inside aData; for example, offset 2 with length 4 on
        // a 5-byte array fails because 2 + 4 > 5.
        if (aOffset < 0  
            || (aOffset + aLength > aData.length) 
            || aLength < 0)
        {
            throw new IllegalArgumentException("longMidiEvent data offset/length invalid");
        }

        // The return value of the native event call is handed back as the result without passing
        // through NativeError.
        return _longMidiEvent(iPlayer.getControlNativeHandle(), aData, aOffset, aLength);
    }

    /**
     * @see MIDIControl#setChannelVolume
     */
    public void setChannelVolume(int aChannel, int aVolume)
    {
        checkChannel(aChannel);
        checkChannelVolume(aVolume);
        iPlayer.checkPrefetched();

        synchronized (iThisLock)
        {
            // The cache is updated before the native call, under the same lock that
            // getChannelVolume holds while it reads the cache.
            iChannelVolumeIsSet = true;
            iChannelVolume = aVolume;
            iChannelVolumeChannel = aChannel;
            NativeError.checkOOMOnly(
                _setChannelVolume(iPlayer.getControlNativeHandle(), aChannel, aVolume));
        }
    }

    /**
     * @see MIDIControl#setProgram
     */
    public void setProgram(int aChannel, int aBank, int aProgram)
    {
        checkChannel(aChannel);
        checkProgram(aProgram);
        
        // A bank of -1 asks for the default bank, which native code resolves; the result is then
        // checked by checkBank like any explicit bank.
        if(aBank == -1)
        {
            aBank = _defaultBank(iPlayer.getControlNativeHandle());
        }
        
        checkBank(aBank);
        iPlayer.checkPrefetched();
        NativeError.checkOOMOnly(
            _setProgram(iPlayer.getControlNativeHandle(), aChannel, aBank, aProgram));
    }

    /**
     * @see MIDIControl#shortMidiEvent
     */
    public void shortMidiEvent(int aType, int aData1, int aData2)
    {
        iPlayer.checkPrefetched();

        // Example: 144 is accepted, while 240 and 247, the two system-exclusive values, are
        // rejected, as is anything below 128.
        if (aType < MIN_MIDI_TYPE 
            || aType > MAX_MIDI_TYPE 
            || aType == SYSTEM_EXCLUSIVE1 
            || aType == SYSTEM_EXCLUSIVE2)
        {
            throw new IllegalArgumentException("Invalide type");
        }

        if ((aData1 < 0 || aData1 > MAX_MIDI_EVENT_DATA)
            || (aData2 < 0 || aData2 > MAX_MIDI_EVENT_DATA))
        {
            throw new IllegalArgumentException("shortMidiEvent data invalid");
        }

        // The three bytes of the MIDI message: type 144 with data 60 and 100 gives the bytes 144,
        // 60, 100.
        byte[] shortMidi = new byte[3];
        shortMidi[0] = (byte) aType;
        shortMidi[1] = (byte) aData1;
        shortMidi[2] = (byte) aData2;
        // Sent through longMidiEvent, which runs the prefetched check and the array-range checks
        // again on this three-byte array.
        longMidiEvent(shortMidi, 0, shortMidi.length);
    
    }


    /**
     * Guard shared by the bank query methods; isBankQuerySupported makes the native call it
     * depends on.
     */
    private void checkBankQuerySupport() throws MediaException
    {
        if (!isBankQuerySupported())
        {
            throw new MediaException("Bank queries are not supported");
        }
    }

    private void checkChannel(int aChannel)
    {
        if(aChannel < 0 || aChannel > MAX_CHANNELS)
        {
            throw new IllegalArgumentException("Invalid channel: " +  aChannel);
        }
    }

    private void checkChannelVolume(int aVolume)
    {
        if(aVolume < 0 || aVolume > MAX_MIDI_VOLUME)
        {
            throw new IllegalArgumentException("Invalid channel volume: " +  aVolume);
        }
    }
    
    private void checkProgram(int aProgram)
    {
        if(aProgram < 0 || aProgram > MAX_PROGRAMS)
        {
            throw new IllegalArgumentException("Invalid program: " + aProgram);
        }
    }

    private void checkBank(int aBank)
    {
        if(aBank < 0 || aBank > MAX_BANKS)
        {
            throw new IllegalArgumentException("Invalid bank: " + aBank);
        }
    }
    
}
