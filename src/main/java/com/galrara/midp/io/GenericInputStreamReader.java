/*
 * A Reader that decodes the bytes of an InputStream through a CharConverter, keeping the chars of
 * one decoded block until they are read.
 */
package com.galrara.midp.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class GenericInputStreamReader extends Reader {
  private final CharConverter iConverter;
  private final InputStream iIn;
  private char[] iChars = new char[0];
  private int iPos;

  public GenericInputStreamReader(CharConverter aConverter, InputStream aIn) {
    iConverter = aConverter;
    iIn = aIn;
  }

  public int read(char[] aBuffer, int aOffset, int aLength) throws IOException {
    byte[] bytes = new byte[Math.max(aLength, 4)];
    while (iPos == iChars.length) {
      int n = iIn.read(bytes, 0, bytes.length);
      if (n < 0)
        return -1;
      iChars = iConverter.convertToUnicode(bytes, 0, n, true);
      iPos = 0;
    }
    int n = Math.min(aLength, iChars.length - iPos);
    System.arraycopy(iChars, iPos, aBuffer, aOffset, n);
    iPos += n;
    return n;
  }

  public void close() throws IOException {
    iIn.close();
  }
}
