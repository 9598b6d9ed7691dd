/*
 * The native system output stream of the runtime.
 */
package com.galrara.midp.runtime;

import java.io.OutputStream;

final class SystemOutput extends OutputStream {
  private final int iHandle;

  SystemOutput(int aHandle) {
    iHandle = aHandle;
  }

  public void write(int aByte) {
    // A single byte goes through the block write as a one-element array.
    write(new byte[] { (byte) aByte }, 0, 1);
  }

  /**
   * Nothing is buffered on the Java side; each call goes straight to the native stream named by
   * iHandle.
   */
  public void write(byte[] aBytes, int aOffset, int aLength) {
    _write(iHandle, aBytes, aOffset, aLength);
  }

  private static native void _write(int aHandle, byte[] aBytes, int aOffset, int aLength);
}
