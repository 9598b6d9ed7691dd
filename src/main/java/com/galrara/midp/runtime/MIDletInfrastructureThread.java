/*
 * A runtime thread in a runtime thread group; it knows the MIDlet it currently works for.
 */
package com.galrara.midp.runtime;

import com.galrara.lcdjava.lang.ThreadExtensions;

class MIDletInfrastructureThread extends Thread {
  MIDletInstance iCurrentMIDlet;

  MIDletInfrastructureThread(com.galrara.lcdjava.lang.ThreadGroup aThreadGroup, String aName) {
    super(aName);
    ThreadExtensions.setThreadGroup(this, aThreadGroup);
  }

  void setCurrentMIDlet(MIDletInstance aMIDlet) {
    iCurrentMIDlet = aMIDlet;
  }
}
