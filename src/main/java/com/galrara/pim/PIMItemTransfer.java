/*
 * Moves encoded PIM data between Java and a native buffer named by a handle on the list's native
 * peer. Writes encode an item with BinaryEncoder, or pass raw versit bytes, into a PIMOutputStream
 * built with this transfer and the buffer size. Reads decode from a PIMInputStream into an item
 * the list creates. sendBuffer and receiveBuffer are the native entry points, each taking the list
 * peer and the transfer handle. PIMItemImpl.commit holds the list's lock while it writes, runs the
 * native command, and reads back.
 */
package com.galrara.pim;

import com.galrara.pim.parser.BinaryDecoder;
import com.galrara.pim.parser.BinaryEncoder;
import com.galrara.util.NativeError;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.ToDoList;

/**
 * This class facilitates transfering PIMItems back and forth between Java and native.
 *
 * This class works primarily with sending and receiving buffers from native.
 */
final class PIMItemTransfer implements OutputBufferTransfer {
	/**
	 * The PIMList that this PIMItemTransfer is associated with.
	 */
    private final PIMListImpl iPIMList;

    /**
     * The handle that is used to transfer data to/from native.
     */
    private final int iPIMItemTransferHandle;

    /**
     * The size of the buffer that should be used.
     */
    private final int iBufferSize;

    /**
     * Construct a PIMItemTransfer with data transfer paramaters.
     *
     * @param aPIMList the list the PIMItemTransfer has been created for
     * @param aDataTransfer the handle to the buffer on the native end
     * @param aBufferSize size of the buffer
     */
    PIMItemTransfer(final PIMListImpl aPIMList, final int aDataTransfer, final int aBufferSize)
    	{
    	// The list, handle and buffer size are fixed for the transfer's lifetime.
    	super();
        iPIMList = aPIMList;
        iPIMItemTransferHandle = aDataTransfer;
        iBufferSize = aBufferSize;
    	}

    /**
     * Reset the transfer buffer in native.
     */
    @Override
	public void reset() throws PIMException
        {
        // Asks the list's native side, through pimListCommandInt, to reset the buffer; it throws
        // PIMException when the list command does.
        iPIMList.pimListCommandInt(PIMListImpl.RESET_DATA_TRANSFER);
        }

    /**
     * Encodes a PIMItem (eg Event, Contact, ToDo) and writes it to the native buffer.
     *
     * @param aItem the PIMItem to write
     * @param aTransferParams specifies the purpose type of the write
     */
    void writePIMItem(final PIMItemImpl aItem, final int aTransferParams) throws PIMException
        {
        // A null item is reported as NullPointerException before any stream is opened.
        if (aItem == null)
            {
            // Need to throw a NullPointer here instead of RuntimeException
            throw new NullPointerException("Can\'t write a null PIMItem");
            }

        final PIMOutputStream os = new PIMOutputStream(iBufferSize, this);

        try
            {
            // aTransferParams is handed to the encoder unchanged; IOExceptions from encoding or
            // close are turned into PIMException.
            BinaryEncoder.encodePIMItem(aItem, os, aTransferParams);
            os.close();
            }
        catch (final IOException e)
            {
            throw new PIMException("IOException in encodePIMItem: " + e);
            }
        }

    /**
     * Writes versit data to the native buffer.
     *
     * @param aVersitData the binary data that will be written
     */
    void writeVersitData(final byte[] aVersitData) throws PIMException
        {
        if (aVersitData == null)
            {
            throw new NullPointerException("Can\'t write a null versit data");
            }

        final PIMOutputStream os = new PIMOutputStream(iBufferSize, this);
        try
            {
            // The bytes are written as they are, with no encoding.
            os.write(aVersitData);
            os.close();
            }
        catch (final IOException e)
            {
            throw new PIMException("IOException in encodePIMItem: " + e);
            }
        }

    /**
     * Creates a PIMItem based on the type.
     *
     * @param aPimListType the PIMList type that this item belongs to
     * @return a PIMItem that was created (eg Event, ToDo, Contact) based on the PIMList type
     */
    PIMItem createItem(final int aPimListType)
    	{
    	PIMItem item = null;
        // The list is cast to the interface matching the type code, so a code that does not match
        // the list's real type throws ClassCastException.
        switch (aPimListType)
            {
            case PIM.CONTACT_LIST:
                 item = ((ContactList)iPIMList).createContact();
                 break;
            case PIM.EVENT_LIST:
                item = ((EventList)iPIMList).createEvent();
                break;
            case PIM.TODO_LIST:
                item = ((ToDoList)iPIMList).createToDo();
                break;
            default:
                throw new RuntimeException("readPIMItem - Illegal PIMList type: " + aPimListType);
            }

        return item;
    	}

    /**
     * Reads/decodes a PIMItem from BinaryEncoded format into the given item.
     *
     * It does this by reading from a PIMInputStream.
     *
     * @param aItem the item to decode into
     * @return aItem as a PIMItemImpl, marked as committed and unmodified
     */
    PIMItemImpl readPIMItem(final PIMItem aItem)
        {
        final PIMInputStream is = new PIMInputStream(iBufferSize, this);
        try
            {
            // Checked exceptions from decoding become RuntimeException, since this method declares
            // none.
            BinaryDecoder.decodePIMItem(aItem, is);
            is.close();
            }
        catch (final IOException e)
            {
            throw new RuntimeException("IOException in decodePIMItem: " + e);
            }
        catch (final PIMException e)
            {
            throw new RuntimeException("PIMException in decodePIMItem: " + e);
            }
        final PIMItemImpl pimItemImpl = (PIMItemImpl)aItem;
        // The decoded item counts as stored: its UID and revision become read-only, and its field
        // and category modified states are cleared.
        pimItemImpl.setCommitted(true);
        pimItemImpl.setModified(false);
        return pimItemImpl;
        }

    /**
     * Reads/decodes a PIMItem from BinaryEncoded format into either an EventImpl, ToDoImpl,
     * or ContactImpl (depending on the PIMListImpl type)
     *
     * It does this by reading from a PIMInputStream.
     *
     * @param aPimListType type of the list
     * @return the PIMItemImpl based on aPimListType and decoded based on internal binary format
     * to be either a ContactImpl, ToDoImpl, EventImpl
     */
    PIMItemImpl readPIMItem(final int aPimListType)
        {
        // The new item is created through the list's own factory method, so it is associated with
        // this transfer's list.
        final PIMItem item = createItem(aPimListType);
    	return readPIMItem(item);
        }

    /**
     * Copies the data of the native buffer to an OutputStream.
     *
     * @param aOs the output stream to write the data to
     */
    void toOutputStream(final OutputStream aOs) throws PIMException
    	{
    	final PIMInputStream is = new PIMInputStream(iBufferSize, this);
    	// IO errors are reported as PIMException
        try
			{
			int read;
			// Copies one byte at a time until the stream returns -1, then closes the input.
			while ((read = is.read()) != -1)
				{
				aOs.write(read);
				}
			is.close();
			}
		catch (IOException e)
			{
			throw new PIMException("IOException in toOutputStream " + e);
			}
    	}

    /**
     * Send a buffer from Java to native by copying the buffer to the native side.
     *
     * aBuffer - the buffer which is to be sent to the native side
     * aLength - the number of bytes of aBuffer to send
     */
    @Override
	public void sendBuffer(final byte[] aBuffer, final int aLength)
        {
        if (aBuffer == null)
            {
            throw new NullPointerException("Can\'t send a null buffer");
            }
        // A length of zero is allowed; for example, a 10-byte buffer with aLength 11 is refused.
        if (aLength > aBuffer.length || aLength < 0)
            {
            throw new IllegalArgumentException("Can\'t send buffer aLength=" + aLength);
            }
        final int result = _sendBuffer(iPIMList.listPeer(), iPIMItemTransferHandle, aBuffer, aLength);
        // The native status code is passed to NativeError.check.
        NativeError.check(result);
        }

    /**
     * Receive a buffer from native to Java by copying the data from the native side into aBuffer.
     *
     * aBuffer - the buffer to receive the data
     * aOffset - the position in the buffer to begin the read into Java
     * aLength - the maximum number of bytes to read
     */
    int receiveBuffer(final byte[] aBuffer, final int aOffset, final int aLength)
        {
        // The native byte count is returned unchecked to the caller.
        return _receiveBuffer(iPIMList.listPeer(), iPIMItemTransferHandle, aBuffer, aOffset, aLength);
        }

    /**
     * Send a buffer from the java side to the native side.
     *
     * @param aListPeer - the handle of the PIMListImpl object in native
     * @param aTransferHandle The handle which points to the PIMItemTransfer object on the native side
     * @param aBuffer the byte array that will be written to the native buffer
     * @param aLength length of the byte array aBuffer to be transferred
     *
     * @return a native error code, checked with <code>NativeError</code>
     */
    private native int _sendBuffer(int aListPeer, int aTransferHandle, byte[] aBuffer, int aLength);

    /**
     * Receives a buffer from the native side where the native data is written into aBuffer.
     *
     * @param aListPeer - the handle of the PIMListImpl object in native
     * @param aTransferHandle - The handle which points to the PIMItemTransfer object on the native side
     * @param aBuffer - The byte array which will receive the data
     * @param aOffset - The position in the array to begin writing to
     * @param aLength - The length of data being transfered into Java
     * @return - number of bytes received
     */
    private native int _receiveBuffer(int aListPeer, int aTransferHandle, byte[] aBuffer, int aOffset, int aLength);
    }
