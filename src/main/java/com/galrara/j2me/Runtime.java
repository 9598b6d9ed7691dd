/*
 * What the VM asks of the MIDP runtime: encodings, system output, system properties and the
 * handling of an uncaught exception.
 */
package com.galrara.j2me;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public interface Runtime {
  char[] byteToCharArray(byte[] aBytes, int aOffset, int aLength, String aEncoding);

  byte[] charToByteArray(char[] aChars, int aOffset, int aLength, String aEncoding);

  OutputStream getSystemOutput();

  String getSystemProperty(String aKey);

  Reader getReader(String aEncoding, InputStream aInputStream);

  Writer getWriter(String aEncoding, OutputStream aOutputStream);

  void uncaughtException(Thread aThread, Throwable aThrowable);
}
