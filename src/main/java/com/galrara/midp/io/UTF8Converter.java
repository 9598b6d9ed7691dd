/*
 * The Java UTF-8 converter. A streaming conversion keeps the bytes of a character cut at the end
 * of the input and puts them in front of the next input.
 */
package com.galrara.midp.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public final class UTF8Converter implements CharConverter {
  private final CharsetDecoder iDecoder = StandardCharsets.UTF_8.newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
  private byte[] iPending = new byte[0];

  public byte[] convertFromUnicode(char[] aChars, int aOffset, int aLength) {
    return new String(aChars, aOffset, aLength).getBytes(StandardCharsets.UTF_8);
  }

  public char[] convertToUnicode(byte[] aBytes, int aOffset, int aLength, boolean aStreaming) throws IOException {
    ByteBuffer in = ByteBuffer.allocate(iPending.length + aLength);
    in.put(iPending).put(aBytes, aOffset, aLength).flip();
    CharBuffer out = CharBuffer.allocate(in.remaining());
    iDecoder.reset();
    if (iDecoder.decode(in, out, !aStreaming).isError() || (!aStreaming && in.hasRemaining()))
      throw new CharacterCodingException();
    iPending = new byte[in.remaining()];
    in.get(iPending);
    out.flip();
    char[] chars = new char[out.remaining()];
    out.get(chars);
    return chars;
  }
}
