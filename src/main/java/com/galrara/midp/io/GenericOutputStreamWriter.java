/*
 * A Writer that encodes chars through a CharConverter onto an OutputStream.
 */
package com.galrara.midp.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class GenericOutputStreamWriter extends Writer {
  private final CharConverter iConverter;
  private final OutputStream iOut;

  public GenericOutputStreamWriter(CharConverter aConverter, OutputStream aOut) {
    iConverter = aConverter;
    iOut = aOut;
  }

  public void write(char[] aChars, int aOffset, int aLength) throws IOException {
    // Each write converts and writes its chars at once, with nothing held in the writer between
    // calls.
    iOut.write(iConverter.convertFromUnicode(aChars, aOffset, aLength));
  }

  public void flush() throws IOException {
    // Only passes the flush on, since this class keeps no chars of its own.
    iOut.flush();
  }

  public void close() throws IOException {
    // Closes the underlying stream; no buffered chars exist here that could be lost.
    iOut.close();
  }
}
