/*
 * A SystemEvent mirrored by a native message handle. One constructor creates an empty native peer
 * on a queue for the given recipient. The other adopts an existing message handle and copies its
 * sender, recipient and typed entries into the Java-side event. After construction, each setter
 * writes the value both to the Java event and to the native peer. destroy frees the peer and
 * zeroes the handle.
 */
package com.galrara.midp.runtime;

import com.galrara.util.NativeError;

class PeeredSystemEvent extends SystemEvent {
  int iHandle;

  PeeredSystemEvent(int aQueueHandle, String aFrom, String aTo) throws Exception {
    super(aFrom, aTo);
    iHandle = NativeError.check(_createPeer(aQueueHandle, aTo));
  }

  PeeredSystemEvent(int aMessageHandle) throws Exception {
    iHandle = aMessageHandle;
    loadFromPeer();
  }

  private void loadFromPeer() throws Exception {
    iFrom = _getFrom(iHandle, null);
    iTo = _getTo(iHandle, null);

    // A message without a readable sender or recipient is rejected before any entries are read.
    if (iFrom == null || iTo == null)
      throw new Exception("Could not read message.");

    int entryCount = NativeError.check(_getEntryCount(iHandle));
    for (int i = 0; i < entryCount; i++) {
      String key = _getKey(iHandle, i, null);
      if (key == null) {
        throw new Exception("Could not read message - failed to read key");
      }
      int type = NativeError.check(_getType(iHandle, i));
      // Entry type codes are BINARY for a byte array, TEXT for a string and INTEGER for an int;
      // any other code aborts loading with an exception.
      switch (type) {
        case BINARY:
        {
          byte[] data = _getData(iHandle, i, null);
          // The superclass setters are used here so that loading does not write each value back
          // into the native peer it was read from, which the overridden setters would do.
          super.setData(key, data);
          break;
        }
        case TEXT:
        {
          String val = _getString(iHandle, i, null);
          super.setString(key, val);
          break;
        }
        case INTEGER:
        {
          // _getInt returns only a status and delivers the value through this one-element array.
          int[] result = new int[1];
          NativeError.check(_getInt(iHandle, i, result));
          super.setInt(key, result[0]);
          break;
        }

        default:
          throw new Exception("Invalid message data");
      }
    }
  }

  public void setString(String aKey, String aValue) {
    // The Java-side copy is updated before the native write, so a failure reported by the native
    // call leaves the two out of step.
    super.setString(aKey, aValue);
    NativeError.check(_setString(iHandle, aKey, aValue));
  }

  public void setInt(String aKey, int aValue) {
    super.setInt(aKey, aValue);
    NativeError.check(_setInt(iHandle, aKey, aValue));
  }

  public void setData(String aKey, byte[] aValue) {
    super.setData(aKey, aValue);
    NativeError.check(_setData(iHandle, aKey, aValue));
  }

  int getHandle() {
    return iHandle;
  }

  void destroy() {
    _destroy(iHandle);
    iHandle = 0;
  }

  private native int _createPeer(int aQueueHandle, String aTo);
  private native int _setString(int aHandle, String aKey, String aValue);
  private native int _setInt(int aHandle, String aKey, int aValue);
  private native int _setData(int aHandle, String aKey, byte[] aValue);
  private native void _destroy(int aHandle);
  private native String _getFrom(int aHandle, String aStr);
  private native String _getTo(int aHandle, String aStr);
  private native int _getEntryCount(int aHandle);
  private native String _getKey(int aHandle, int aIndex, String aKey);
  private native int _getType(int aHandle, int aIndex);
  private native String _getString(int aHandle, int aIndex, String aValue);
  private native int _getInt(int aHandle, int aIndex, int[] aValue);
  private native byte[] _getData(int aHandle, int aIndex, byte[] aValue);
}
