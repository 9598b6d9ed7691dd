/*
 * Reads a file through a native handle, where a handle of 0 means not open or already closed. open
 * must succeed before reads mean anything. On a closed file, getBytes returns -1, length returns
 * 0, and seek and close do nothing instead of failing.
 */
package com.galrara.midp.runtime;

import java.io.IOException;

class NativeFile implements NativeByteSource {
  protected int iHandle;

  static final int SET = 0;
  static final int CURRENT = 1;
  static final int END = 2;

  public void close() {
    if (iHandle == 0)
      return;

    _close(iHandle);
    // Zeroing the handle makes a second close a no-op and makes later reads report end of data.
    iHandle = 0;
  }

  public int getBytes(byte[] aBuffer, int aLength) throws IOException {
    if (iHandle == 0)
      return -1;

    return _getBytes(iHandle, aBuffer, aLength);
  }

  void open(String aPath) throws IOException {
    if (aPath == null)
      throw new IOException();

    iHandle = _open(aPath);
    // The native open signals failure with a 0 handle, which is also the closed state.
    if (iHandle == 0)
      throw new IOException();
  }

  int length() {
    if (iHandle == 0)
      return 0;

    return _length(iHandle);
  }

  void seek(int aOffset, int aWhence) throws IOException {
    if (iHandle == 0)
      return;

    // A negative native result means the seek failed.
    if (_seek(iHandle, aOffset, aWhence) < 0)
      throw new IOException();
  }

  private native void _close(int aHandle);
  private native int _open(String aPath);
  private native int _getBytes(int aHandle, byte[] aBuffer, int aLength);
  private native int _length(int aHandle);
  private native int _seek(int aHandle, int aOffset, int aWhence);
}
