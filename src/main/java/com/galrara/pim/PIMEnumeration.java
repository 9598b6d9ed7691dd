/*
 * Enumerates the items of a list search identified by a native filter handle, fetching one item
 * ahead. Each fetch issues GET_NEXT_ITEM on the list and then reads the item through the list's
 * transfer. A result of -1 marks the end, after which the native side is not asked again. List
 * access holds the list's lock, a closed list ends the enumeration, and finalization sends
 * DELETE_SEARCH_FILTER to end a search that did not reach its end.
 */
package com.galrara.pim;

import com.galrara.util.NativeError;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

final class PIMEnumeration implements Enumeration
	{
	private final PIMListImpl iList;
	private final int iSearchFilter;
	private boolean iHasNext;
	private PIMItem iNextPIMItem;
	private boolean iAtEnd;

	PIMEnumeration(PIMListImpl aList, int aSearchFilter)
		{
		NativeError.check(aSearchFilter);

		iList = aList;
		iSearchFilter = aSearchFilter;
		// Prefetching here lets hasMoreElements answer from iHasNext without a native call.
		iHasNext = getNextElement();

		com.galrara.lcdjava.lang.ObjectExtensions.registerForFinalization(this);
		}

	public boolean hasMoreElements()
		{
		// A closed list reports no more elements even if an item was prefetched.
		if (!iList.isOpen())
			{
			return false;
			}
		return iHasNext;
		}

	public Object nextElement() throws NoSuchElementException
		{
		synchronized (iList.getLock())
			{
			if ((iAtEnd) || (!iHasNext) || !iList.isOpen())
				{
				throw new NoSuchElementException("No more PIMItems");
				}
			// The prefetched item is returned and the next one is fetched at once, so a failing
			// fetch surfaces during this call.
			PIMItem returnItem = iNextPIMItem;
			iHasNext = getNextElement();
			return returnItem;
			}
		}

	private boolean getNextElement()
		{
		synchronized (iList.getLock())
			{
			// If we're already say that we're at the end, then don't try to
			// ask the server for the next element.
			if (iAtEnd)
				{
				return false;
				}
			if (!iList.isOpen())
				{
				throw new NoSuchElementException("No more PIMItems");
				}
			try
				{
				int result = iList.pimListCommandInt2(PIMListImpl.GET_NEXT_ITEM, iSearchFilter);
				if (result == -1)
					{
					// We're at the end now, so this flag will stop us trying
					// whether there are any more items.
					iAtEnd = true;
					return false;
				}
				// Another negative result is an error; any other result means an item is ready to
				// be read from the transfer, decoded in this list's type.
				NativeError.check(result);
				PIMItemTransfer transfer = iList.getPIMItemTransfer();
				iNextPIMItem = transfer.readPIMItem(iList.type());
				}
			catch (PIMException e)
				{
				// The PIMException becomes an unchecked exception because Enumeration methods
				// cannot throw checked ones.
				throw new RuntimeException("List was closed during PIMEnumeration.getNextElement()");
				}
			}
		return true;
		}

	/**
	 * Skipped once the end was reached or the list is closed, since then there is no open search
	 * to end.
	 */
	private void registeredFinalize()
		{
		synchronized (iList.getLock())
			{
			// If we're already at the end there's no point in trying
			// to end the enumeration.
			if (iAtEnd)
				{
				return;
				}
			if (!iList.isOpen())
				{
				return;
				}
			try
				{
				// end the enumeration
				int result = iList.pimListCommandInt2(PIMListImpl.DELETE_SEARCH_FILTER, iSearchFilter);
				NativeError.check(result);
				}
			catch (PIMException e)
				{
				throw new RuntimeException("List was closed during PIMEnumeration.registeredFinalize()");
				}
			}
		}
	}
