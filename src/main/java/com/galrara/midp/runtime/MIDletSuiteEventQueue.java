/*
 * The AMS loop's queue: any thread enqueues, the loop thread blocks in dequeue until an event is
 * there and takes events in the order they came.
 */
package com.galrara.midp.runtime;

import java.util.Vector;

final class MIDletSuiteEventQueue {
  private final Vector iEvents = new Vector();

  synchronized void enqueue(MIDletSuiteEvent aEvent) {
    iEvents.addElement(aEvent);
    notify();
  }

  synchronized MIDletSuiteEvent dequeue() {
    while (iEvents.isEmpty()) {
      try {
        wait();
      } catch (InterruptedException ex) {
      }
    }
    MIDletSuiteEvent event = (MIDletSuiteEvent) iEvents.elementAt(0);
    iEvents.removeElementAt(0);
    return event;
  }
}
