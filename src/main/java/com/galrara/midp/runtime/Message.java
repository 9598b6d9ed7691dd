/*
 * A message published to a subscription of this suite.
 */
package com.galrara.midp.runtime;

final class Message {
  final int iSubscriptionId;
  final int iType;
  final byte[] iMessage;

  Message(int aSubscriptionId, int aType, byte[] aMessage) {
    iSubscriptionId = aSubscriptionId;
    iType = aType;
    iMessage = aMessage;
  }
}
