/*
 * Converts between bytes in one encoding and Unicode chars.
 */
package com.galrara.midp.io;

import java.io.IOException;

public interface CharConverter {
  byte[] convertFromUnicode(char[] aChars, int aOffset, int aLength) throws IOException;

  /**
   * With aStreaming set, bytes of a character cut at the end of the slice are kept for the next
   * call instead of being reported as malformed.
   */
  char[] convertToUnicode(byte[] aBytes, int aOffset, int aLength, boolean aStreaming) throws IOException;
}
