package com.galrara.pim;

import javax.microedition.pim.PIMException;

/**
 * Interface which defines a method for passing a buffer of data to an object.
 */
interface OutputBufferTransfer
	{

	/**
	 * This method will be called by any object that needs to send a buffer of
	 * data to the OutputBufferTransfer class.
	 *
	 * @param aBuffer
	 *            byte[] full of data
	 * @param aLength
	 *            number of bytes of data in the buffer
	 */
	void sendBuffer(byte[] aBuffer, int aLength);

	/**
	 * Resets the transfer.
	 *
	 * @throws PIMException
	 */
	void reset() throws PIMException;
	}
