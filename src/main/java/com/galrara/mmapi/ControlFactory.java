package com.galrara.mmapi;

import java.util.Vector;

import javax.microedition.media.Player;

/*
  This interface represents a Control Factory capable of creating various
  Controls associated with a Player instance.
 */
public interface ControlFactory {

    /*
      Get the vector of Control instances supported by the specified Player.
      This vector can be empty.

      @param controls
      An array of Control types, whose corresponding instances should be added
      to the returning vector.
      @param player
      Player instance to which this vector of Controls should be associated.
      @return Vector containing a collection of Controls.
    */
     Vector getControlsVector(int[] controls, Player player);
}
