/*
 * Turns the control codes reported by the native player into Java control objects, one per
 * recognized code, each bound to that player. A single shared factory is created lazily. A system
 * property may name another ControlFactory class, and if that class cannot be found, instantiated
 * or accessed, this class is used instead. PlayerImpl.realize passes the native code array here
 * and keeps the returned Vector as its controls.
 */
package com.galrara.mmapi;

import com.galrara.mmapi.control.FramePositioningControlImpl;
import com.galrara.mmapi.control.MIDIControlImpl;
import com.galrara.mmapi.control.MetaDataControlImpl;
import com.galrara.mmapi.control.PitchControlImpl;
import com.galrara.mmapi.control.RateControlImpl;
import com.galrara.mmapi.control.RecordControlImpl;
import com.galrara.mmapi.control.StopTimeControlImpl;
import com.galrara.mmapi.control.TempoControlImpl;
import com.galrara.mmapi.control.ToneControlImpl;
import com.galrara.mmapi.control.VideoControlImpl;
import com.galrara.mmapi.control.VolumeControlImpl;

import java.util.Vector;

import javax.microedition.media.Player;

/**
 * Control instantiation.
 */
final class SymbianControlFactory implements ControlFactory
{
    
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static ControlFactory sInstance;

    /**
     * Codes match the integers the native side returns; 1 has no mapping, so it and any other
     * unknown code yield no control.
     */
    private static final int EFRAMEPOSITIONINGCONTROL = 0;

    private static final int EMETADATACONTROL = 2;

    private static final int EMIDICONTROL = 3;

    private static final int EPITCHCONTROL = 4;

    private static final int ERATECONTROL = 5;

    private static final int ERECORDCONTROL = 6;

    private static final int ESTOPTIMECONTROL = 7;

    private static final int ETEMPOCONTROL = 8;

    private static final int ETONECONTROL = 9;

    private static final int EVIDEOCONTROL = 10;

    private static final int EVOLUMECONTROL = 11;

    static ControlFactory getInstance()
    {
        String className;
        Class factoryClass;
        // The property is read only on the first call; e.g. an unset property or an unknown class
        // name gives a SymbianControlFactory.
        if(sInstance == null)
        {
            className = System.getProperty("com.galrara.mmapi.ControlFactoryClassName");
            if (className == null)
            {
                sInstance = new SymbianControlFactory();
            }
            else
            {
                try
                {
                    factoryClass = Class.forName(className);
                    sInstance = (ControlFactory) factoryClass.newInstance();
                }
                catch (ClassNotFoundException cnfex)
                {
                    sInstance = new SymbianControlFactory();
                }
                catch (InstantiationException iex)
                {
                    sInstance = new SymbianControlFactory();
                }
                catch (IllegalAccessException iae)
                {
                    sInstance = new SymbianControlFactory();
                }
            }
        }
        return sInstance;
    }
    
    public Vector getControlsVector(int[] aControlCodeArray, Player aPlayer)
    {
        Vector result = new Vector();
        // Each control is built around the concrete PlayerImpl, so any other Player type fails
        // this cast.
        PlayerImpl player = (PlayerImpl)aPlayer;
        ControlImpl control;
        // A null array yields an empty Vector rather than null. Duplicate codes produce separate
        // controls, in code array order.
        if (aControlCodeArray != null)
        {
            for (int i = 0; i < aControlCodeArray.length; i++)
            {
                control = null;
                switch (aControlCodeArray[i])
                {
                case EFRAMEPOSITIONINGCONTROL:
                    control = new FramePositioningControlImpl(player);
                    break;
                case EMETADATACONTROL:
                    control = new MetaDataControlImpl(player);
                    break;
                case EMIDICONTROL:
                    control = new MIDIControlImpl(player);
                    break;
                case EPITCHCONTROL:
                    control = new PitchControlImpl(player);
                    break;
                case ERATECONTROL:
                    control = new RateControlImpl(player);
                    break;
                case ERECORDCONTROL:
                    control = new RecordControlImpl(player);
                    break;
                case ESTOPTIMECONTROL:
                    control = new StopTimeControlImpl(player);
                    break;
                case ETEMPOCONTROL:
                    control = new TempoControlImpl(player);
                    break;
                case ETONECONTROL:
                    control = new ToneControlImpl(player);
                    break;
                case EVIDEOCONTROL:
                    control = new VideoControlImpl(player);
                    break;
                case EVOLUMECONTROL:
                    control = new VolumeControlImpl(player);
                    break;
                }

                // Unknown codes leave control null and are skipped.
                if (control != null)
                {
                    result.addElement(control);
                }
            }
        }
        return result;
    }
}
