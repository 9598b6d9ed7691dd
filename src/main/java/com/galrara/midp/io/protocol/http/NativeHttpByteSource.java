/*
 * Declares what an HTTP byte source offers: copying bytes into a caller's buffer, reporting how
 * many bytes are available, and closing the source.
 */
package com.galrara.midp.io.protocol.http;

import java.io.IOException;

interface NativeHttpByteSource
{
	public void closeByteSource();
	public int getBytes(byte[] aBuffer, int aBufferSize) throws IOException;
    public int available() throws IOException;
}
