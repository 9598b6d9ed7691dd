/*
 * Hears the messages published to a subscription made through MIDletSuiteAMS.subscribe.
 */
package com.galrara.midp.runtime;

public interface MessageListener {
  void message(int aType, byte[] aMessage);
}
