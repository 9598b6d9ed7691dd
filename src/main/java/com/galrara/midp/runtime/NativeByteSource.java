/*
 * A native source of bytes read in blocks.
 */
package com.galrara.midp.runtime;

import java.io.IOException;

interface NativeByteSource {
  int getBytes(byte[] aBuffer, int aLength) throws IOException;

  void close();
}
