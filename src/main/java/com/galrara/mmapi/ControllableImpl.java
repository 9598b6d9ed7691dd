/*
 * Finds a player's controls in iControls, either by class name through getControl or all at once
 * through getControls, after a state check that each subclass defines.
 */
package com.galrara.mmapi;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;

abstract class ControllableImpl implements Controllable
{
    // package prepended to control names given without a package
    private static final String MEDIA_CONTROL_PACKAGE = "javax.microedition.media.control.";

    // Controls of this player.
    protected Vector iControls = new Vector();

    // Player state
    protected int iState;


    public Control getControl(String aControlType)
    {
        if(aControlType==null) throw new IllegalArgumentException("Control type is null");
        checkStateForGetControl();
        // A name without a dot gets the standard package prefix, so "VolumeControl" becomes
        // "javax.microedition.media.control.VolumeControl"; a name containing a dot is used as
        // given.
        String className = aControlType;
        // get the actual class name for this control package
        if (-1 == className.indexOf('.'))
        {
            className = MEDIA_CONTROL_PACKAGE + className;
        }

        Class  myClass  = null;
        try
        {
            myClass  = Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            // An unknown class name gives null, not an exception.
            return null;
        }

        Control control = null;
        Enumeration enumeration = iControls.elements();
        while( enumeration.hasMoreElements() )
        {
            control = (Control)enumeration.nextElement();
            // isInstance also matches subclasses and implementors, and the first match in
            // iControls order wins.
            if (myClass.isInstance(control))
            {
                    return control;
            }
        }
        return null;
    }

    public Control[] getControls()
    {
        checkStateForGetControl();
        // A new array in iControls order, empty when no controls are held; changing it leaves
        // iControls untouched.
        Control[] controlArray = new Control[ iControls.size() ];
        Enumeration enumeration = iControls.elements();
        int i = 0;
        while( enumeration.hasMoreElements() )
        {
            controlArray[ i ] = (Control)enumeration.nextElement();
            ++i;
        }

        return controlArray;
    }
    protected abstract void checkStateForGetControl();

}
