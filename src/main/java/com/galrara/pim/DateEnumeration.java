/*
 * Enumerates the dates on which a repeat rule occurs within a fixed interval by querying a native
 * peer. performSearch must be called first: it creates the peer, streams the rule encoded by
 * BinaryEncoder to it through sendBuffer, and then overwrites the rule's start date.
 * hasMoreElements asks the peer whether an occurrence lies between iBeginning and iEnd and caches
 * the answer. nextElement takes the found date and moves iBeginning on to the following day. The
 * peer is released once no element remains or at finalization, and enumeration, transfer and
 * release are serialized on iThisLock.
 */
package com.galrara.pim;

import com.galrara.io.LittleEndianDataOutputStream;
import com.galrara.midp.runtime.MIDletExecutor;
import com.galrara.pim.parser.BinaryEncoder;
import com.galrara.util.NativeError;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.pim.PIMException;
import javax.microedition.pim.RepeatRule;

public final class DateEnumeration implements Enumeration, OutputBufferTransfer
	{
	private boolean iElementFound = false;

	/**
	 * Start of the remaining search range; nextElement advances it past each returned date, while
	 * iEnd stays fixed.
	 */
	private long iBeginning;
	private final long iEnd;

	private final Object iThisLock = new Object();

	public DateEnumeration(long aSubsetBeginning, long aSubsetEnding)
		{
		iBeginning = aSubsetBeginning;
		//Increase aSubsetEnding so that it is inclusive
		aSubsetEnding = aSubsetEnding + 1;
		iEnd = aSubsetEnding;
		}

	public void performSearch(RepeatRule aRule, long aStartDate)
		{
		// The peer handle is checked before any use, and registering for finalization afterwards
		// lets registeredFinalize release the peer if the caller never exhausts the enumeration.
		iRepeatRulePeer = _createRepeatRulePeer(PIMPluginManager.getEventServerHandle(), PIMPluginManager.getPluginHandle(), MIDletExecutor.getCurrentMIDlet().getMIDletHome());
		NativeError.check(iRepeatRulePeer);

		com.galrara.lcdjava.lang.ObjectExtensions.registerForFinalization(this);

		int bufferSize = _bufferSize(iRepeatRulePeer);
		NativeError.check(bufferSize);

		try
			{
			// This object is handed to the stream as its OutputBufferTransfer, so the encoded rule
			// reaches the peer through sendBuffer in chunks of the size the peer reported; the
			// stream is closed before the start date is overwritten.
			PIMOutputStream pimos = new PIMOutputStream(bufferSize, this);
			LittleEndianDataOutputStream leos = new LittleEndianDataOutputStream(pimos);
			BinaryEncoder.serializeRepeatRule(leos, aRule);
			pimos.close();
			}
		catch (PIMException pime)
			{
			pime.printStackTrace();
			throw new RuntimeException("PIMException whilst creating PIMOutputStream: " + pime);
			}
		catch (IOException ioe)
			{
			ioe.printStackTrace();
			throw new RuntimeException("IOException in serializeRepeatRule: " + ioe);
			}
		// The start date is set on the peer after the rule has been sent, separately from the
		// serialized rule.
		NativeError.check(_overWriteStartDate(iRepeatRulePeer, aStartDate));

		}

	public boolean hasMoreElements()
		{
		synchronized (iThisLock)
			{
			// A cached positive answer is returned without asking the peer again, and a zero peer
			// (not yet searched or already disposed) yields false.
			if (!iElementFound && iRepeatRulePeer > 0)
				{
				// only bother asking server if there is a range to search for repeated entries
				if (iBeginning < iEnd)
					{
					int commandResult = _hasElementInInterval(iRepeatRulePeer, iBeginning, iEnd);
					NativeError.check(commandResult);
					iElementFound = commandResult > 0; // 0 = false = no element in interval
					}
				if (!iElementFound)
					{
					dispose(); // if reached the end of the data then dispose
					}
				}
			return iElementFound;
			}
		}

	public Object nextElement()
		{
		synchronized (iThisLock)
			{
			// If no element is cached, hasMoreElements runs first; Java monitors are reentrant, so
			// taking iThisLock again in that nested call does not block.
			if ((iElementFound || hasMoreElements()) && iRepeatRulePeer > 0)
				{
				iElementFound = false;
				long newDate = _lastElementFound(iRepeatRulePeer);
				// set the next search beginning at midnight of the day following element nextElement already returned
				iBeginning = (newDate / PIMDateComparator.KONE_DAY + 1) * PIMDateComparator.KONE_DAY;
				return new Date(newDate);
				}
			else
				throw new NoSuchElementException("no more dates");
			}
		}

	/**
	 * Does nothing; the search state is not rewound.
	 */
	public void reset()
		{
		}

	/**
	 * Implements the OutputBufferTransfer interface; passes a buffer of the
	 * encoded repeat rule to the native peer.
	 *
	 * @param aBuffer
	 *            byte[] buffer to send
	 * @param aLength
	 *            int length
	 */
	public void sendBuffer(byte[] aBuffer, int aLength)
		{
		// Arguments are checked before the lock is taken, and aLength may range from zero up to
		// the array length.
		if (aBuffer == null)
			{
			throw new NullPointerException("Can't send a null buffer");
			}
		else if ((aLength > aBuffer.length) || (aLength < 0))
			{
			throw new IllegalArgumentException("Can't send buffer aLength=" + aLength);
			}
		else
			{
			synchronized (iThisLock)
				{
				int result = _sendBuffer(iRepeatRulePeer, aBuffer, aLength);
				NativeError.check(result);
				}
			}
		}

	/**
	 * Releases the peer when the object registered in performSearch is finalized.
	 */
	private void registeredFinalize()
		{
		dispose();
		}

	private void dispose()
		{
		synchronized (iThisLock)
			{
			// This check makes dispose idempotent, since both the end of enumeration and
			// finalization call it.
			if (iRepeatRulePeer > 0)
				{
				_dispose(iRepeatRulePeer);
				iRepeatRulePeer = 0;
				}
			}
		}

	/**
	 * Native peer handle: zero before performSearch and after dispose, and the enumeration methods
	 * treat only positive values as live.
	 */
	private int iRepeatRulePeer;

	private native int _createRepeatRulePeer(int aEventServerHandle, int aPluginHandle, String aMidletPath);

	private native int _bufferSize(int aRepeatRulePeer);

	private native int _overWriteStartDate(int aRepeatRulePeer, long aStartDate);

	private native int _hasElementInInterval(int aRepeatRulePeer, long aBeginning, long aEnd);

	private native long _lastElementFound(int aRepeatRulePeer);

	private native int _sendBuffer(int aRepeatRulePeer, byte[] aBuffer, int aLength);

	private native void _dispose(int aRepeatRulePeer);
	}
