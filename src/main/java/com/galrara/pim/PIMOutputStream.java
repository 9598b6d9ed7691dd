/*
 * Collects written bytes in a fixed-size buffer and hands them to an OutputBufferTransfer whenever
 * the buffer fills. The transfer is reset when the stream is built. flush and close send any
 * partial buffer; neither passes a flush on to the transfer.
 */
package com.galrara.pim;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.pim.PIMException;

/**
 * Implements an OutputStream on top of OutputBufferTransfer.
 */
class PIMOutputStream extends OutputStream {

	private final byte[] iBuffer;

	private final OutputBufferTransfer iTransfer;

	/**
	 * Count of bytes held in iBuffer and not yet sent; sendBuffer resets it to 0.
	 */
	private int iCurrentSize;

	/**
	 * Reused so single-byte writes avoid allocating.
	 */
	private final byte[] iOneByteArray = new byte[1];

	public PIMOutputStream(int aBufferSize, OutputBufferTransfer aTransfer)
			throws PIMException {
		iBuffer = new byte[aBufferSize];
		iTransfer = aTransfer;
		iTransfer.reset();
	}

	public void write(int aByte) throws IOException {
		iOneByteArray[0] = (byte) aByte;
		write(iOneByteArray);
	}

	public void write(byte[] aArray) throws IOException {
		write(aArray, 0, aArray.length);
	}

	public void write(byte[] aArray, int aOffset, int aLength)
			throws IOException {
		if (aArray == null) {
			throw new IllegalArgumentException("array may not be null");
		}
		if (aOffset < 0 || aOffset + aLength > aArray.length) {
			throw new IndexOutOfBoundsException("Illegal write");
		}

		final int bufferSize = iBuffer.length;
		int remainingBufferSpace = bufferSize - iCurrentSize;
		// A write that fills the buffer exactly is sent at once. Example: a 4-byte buffer holding
		// 1 byte, given 9 bytes, fills and sends 3, then fills and sends 4 more, and the last 2
		// stay buffered with iCurrentSize 2.
		if (aLength >= remainingBufferSpace) {
			int bytesProcessed = 0;
			int amountLeftToCopy;
			while ((amountLeftToCopy = aLength - bytesProcessed) >= remainingBufferSpace) {
				final int amountToCopyThisTime = bufferSize - iCurrentSize;
				System.arraycopy(aArray, aOffset + bytesProcessed, iBuffer, iCurrentSize,
						amountToCopyThisTime);
				bytesProcessed += amountToCopyThisTime;
				// Send data
				sendBuffer(iBuffer, bufferSize);
				remainingBufferSpace = bufferSize;
			}
			// Left over data will fit in internal buffer
			System.arraycopy(aArray, aOffset + bytesProcessed, iBuffer, iCurrentSize,
					amountLeftToCopy);
			// sendBuffer has reset iCurrentSize to 0, so the leftover count is the new size.
			iCurrentSize = amountLeftToCopy;
		} else {
			System.arraycopy(aArray, aOffset, iBuffer, iCurrentSize, aLength);
			iCurrentSize += aLength;
		}
	}

	public void flush() throws IOException {
		if (iCurrentSize > 0) {
			sendBuffer(iBuffer, iCurrentSize);
		}
	}

	public void close() throws IOException {
		flush();
	}

	private void sendBuffer(byte[] aBuffer, int aLength) {
		iTransfer.sendBuffer(aBuffer, aLength);
		iCurrentSize = 0;
	}

}
