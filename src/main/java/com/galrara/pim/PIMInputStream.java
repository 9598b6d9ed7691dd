/*
 * Input stream that refills a fixed buffer from a PIMItemTransfer and hands out its bytes one at a
 * time. An iPosition of 0 means the buffer is used up, so the next read requests a new chunk. A
 * chunk of -1 or 0 bytes ends the stream for good. Skip, mark and reset are not supported.
 */
package com.galrara.pim;

import java.io.IOException;
import java.io.InputStream;

final class PIMInputStream extends InputStream
	{
	public PIMInputStream(int aBufferSize, PIMItemTransfer aTransfer)
		{
		iTransfer = aTransfer;
		iBuffer = new byte[aBufferSize];
		}

	public int read() throws IOException
		{
		if (iEndOfStream)
			{
			return -1;
			}

		if (iPosition == 0)
			{
			iSize = getBuffer();

			// Once set, iEndOfStream makes every later read return -1 without asking the transfer
			// again.
			if (iSize == -1 || iSize == 0)
				{
				iEndOfStream = true;
				return -1;
				}
			}

		// Masking returns 0 to 255, which keeps -1 free to mean end of stream.
		int returnValue = (iBuffer[iPosition++]) & BYTE_MASK;

		// Wrapping to 0 after the last byte of a chunk triggers the next refill: with a 4-byte
		// chunk, the fifth read fetches again.
		if (iPosition == iSize)
			{
			iPosition = 0;
			}

		return returnValue;
		}

	public int read(byte[] aArray, int aOffset, int aLength) throws IOException
		{
		// The last range test catches aOffset + aLength overflowing past Integer.MAX_VALUE.
		if (aArray == null)
			{
			throw new NullPointerException("PIMInputStream.read - can't read into a null array");
			}
		else if ((aOffset < 0) || (aLength < 0) || (aOffset + aLength > aArray.length) || (aOffset + aLength < 0))
			{
			throw new IndexOutOfBoundsException("PIMInputStream.read Illegal input off=" + aOffset + " len=" + aLength);
			}

		// Bytes are copied one by one via read(); stopping early returns the count so far, and -1
		// only if nothing was read.
		for (int count = 0; count < aLength; count++)
			{
			int value = read();
			if (value == -1)
				{
				return (count == 0) ? -1 : count;
				}
			aArray[aOffset++] = (byte) (value & BYTE_MASK);
			}
		return aLength;
		}

	private int getBuffer()
		{
		int result = iTransfer.receiveBuffer(iBuffer, 0, iBuffer.length);
		return result;
		}

	public long skip(long aNumber) throws IOException
		{
		throw new RuntimeException("Not implemented");
		}

	public void close() throws IOException
		{
		}

	public void mark(int aReadLimit)
		{
		throw new RuntimeException("Not implemented");
		}

	public void reset() throws IOException
		{
		throw new RuntimeException("Not implemented");
		}

	public boolean markSupported()
		{
		return false;
		}

	private static final int BYTE_MASK = 0xff;

	private final PIMItemTransfer iTransfer;
	private final byte[] iBuffer;
	private int iPosition;
	private int iSize;
	private boolean iEndOfStream;
	}
