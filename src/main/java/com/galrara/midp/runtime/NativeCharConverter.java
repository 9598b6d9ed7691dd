/*
 * Wraps a native character converter handle and converts chars to bytes and bytes to chars through
 * static native calls. Each conversion passes the one-element error array that the native side
 * fills in when it returns null. The caller then reports that code and throws IOException. Both
 * conversions are synchronized, so concurrent calls cannot overwrite each other's code in the
 * shared array. registeredFinalize releases the native handle.
 */
package com.galrara.midp.runtime;

import com.galrara.midp.io.CharConverter;
import com.galrara.util.NativeError;

import java.io.IOException;

final class NativeCharConverter implements CharConverter {
  private int iHandle;
  private int[] iErrorCode;

  NativeCharConverter(int aHandle) {
    iHandle = aHandle;
    iErrorCode = new int[1];
  }

  public synchronized byte[] convertFromUnicode(char[] aChars, int aOffset, int aLength) throws IOException {
    byte[] bytes = _convertFromUnicode(iHandle, aChars, aOffset, aLength, iErrorCode);
    if (bytes == null) {
      // If checkExplicitOnly does not throw for this code, a plain IOException is thrown, so a
      // null result never reaches the caller.
      NativeError.checkExplicitOnly(iErrorCode[0]);
      throw new IOException();
    }

    return bytes;
  }

  public synchronized char[] convertToUnicode(byte[] aBytes, int aOffset, int aLength, boolean aStreaming) throws IOException {
    char[] chars = _convertToUnicode(iHandle, aBytes, aOffset, aLength, aStreaming, iErrorCode);
    if (chars == null) {
      NativeError.checkExplicitOnly(iErrorCode[0]);
      throw new IOException();
    }

    return chars;
  }

  void registeredFinalize() {
    _finalize(iHandle);
  }

  private native static byte[] _convertFromUnicode(int aHandle, char[] aChars, int aOffset, int aLength, int[] aErrorCode);
  private native static char[] _convertToUnicode(int aHandle, byte[] aBytes, int aOffset, int aLength, boolean aStreaming, int[] aErrorCode);
  private native static void _finalize(int aHandle);
}
