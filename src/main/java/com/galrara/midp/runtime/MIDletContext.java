/*
 * What a MIDlet asks of the runtime that hosts it.
 */
package com.galrara.midp.runtime;

import javax.microedition.midlet.MIDlet;

public interface MIDletContext {
  String getAppProperty(String aKey);

  void midletDestroyed(MIDlet aMIDlet);

  void midletPaused(MIDlet aMIDlet);

  boolean platformRequest(String aURL);

  void midletResumeRequest(MIDlet aMIDlet);
}
