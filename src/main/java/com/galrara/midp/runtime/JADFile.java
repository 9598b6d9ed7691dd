/*
 * A Java Application Descriptor read from the phone's file system and decoded with the encoding
 * given for it.
 */
package com.galrara.midp.runtime;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.util.Hashtable;

final class JADFile {
  private final Hashtable iProperties;

  /**
   * Reads the whole file into memory in 1024-byte blocks until getBytes gives 0 or less. It then
   * decodes all the bytes at once, so a character split across two blocks still decodes.
   */
  JADFile(String aPath, String aEncoding) throws IOException {
    NativeFile file = new NativeFile();
    file.open(aPath);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      byte[] buffer = new byte[1024];
      int n;
      while ((n = file.getBytes(buffer, buffer.length)) > 0)
        bytes.write(buffer, 0, n);
    } finally {
      // In finally, so a failed read still closes the native file.
      file.close();
    }
    char[] chars = Runtime.RUNTIME.byteToCharArray(bytes.toByteArray(), 0, bytes.size(), aEncoding);
    // A null result is taken to mean the runtime cannot decode aEncoding, and it is reported as an
    // IOException.
    if (chars == null)
      throw new IOException("Unsupported JAD encoding: " + aEncoding);
    // Parses into a fresh table; a key the JAD repeats keeps its last value.
    iProperties = new ManifestParser().parse(new CharArrayReader(chars), new Hashtable());
  }

  Hashtable getProperties() {
    return iProperties;
  }
}
