/*
 * Keeps the listeners of this suite's subscriptions: subscribe registers through the system AMS
 * and keeps the listener under the id it gives; message hands a published message to it.
 */
package com.galrara.midp.runtime;

import java.util.Hashtable;

final class Clearinghouse {
  private final MIDletSuiteAMS iAMS;
  private final Hashtable iListeners = new Hashtable();

  Clearinghouse(MIDletSuiteAMS aAMS) {
    iAMS = aAMS;
  }

  int subscribe(String aCategory, String aSubject, MessageListener aListener) {
    int id = iAMS.subscribeInternal(aCategory, aSubject);
    iListeners.put(new Integer(id), aListener);
    return id;
  }

  void unsubscribe(int aId) {
    iAMS.unsubscribeInternal(aId);
    iListeners.remove(new Integer(aId));
  }

  void message(Message aMessage) {
    MessageListener listener = (MessageListener) iListeners.get(new Integer(aMessage.iSubscriptionId));
    if (listener != null)
      listener.message(aMessage.iType, aMessage.iMessage);
  }
}
