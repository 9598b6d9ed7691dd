/*
 * Wraps one native PIM list peer and implements the PIMList operations shared by contact and event
 * lists. The constructor opens the peer and blocks until a native callback reports completion.
 * Category changes use the same start-then-wait pattern while holding the iBlockingOperation
 * monitor, and then mirror the change into the local category store. Item searches and other list
 * commands go through pimListCommandInt3, which takes the shared lock, rejects a closed list and
 * checks the native error code. Field, attribute and array-element queries are answered by the
 * DataValidator for the list type, without touching the peer.
 */
package com.galrara.pim;

import com.galrara.midp.runtime.MIDletExecutor;
import com.galrara.pim.data.DataValidator;
import com.galrara.pim.data.PIMFieldValidator;
import com.galrara.pim.parser.BinaryEncoder;
import com.galrara.util.Array;
import com.galrara.util.BlockingOperation;
import com.galrara.util.NativeError;

import java.util.Enumeration;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.UnsupportedFieldException;

/**
 * Implements some of the methods from javax.microedition.pim.PIMList that are common to
 * ContactList and EventList classes.
 */
abstract class PIMListImpl implements PIMList {

	/** label kind: field */
	public static final int FIELD = 1;
	/** label kind: attribute */
	public static final int ATTRIBUTE = 2;
	/** label kind: string array element */
	public static final int ARRAY_ELEMENT = 3;

	/* list operation IDs passed to the native list */
	
	/** get all items */
	private final static int ITEMS_ALL = 1;
	/** get items matching a category */
	private final static int ITEMS_MATCHING_CATEGORY = 2;
	/** get items matching supplied item */
	private final static int ITEMS_MATCHING_ITEM = 3;
	/** get items matching supplied string "value" */
	private final static int ITEMS_MATCHING_VALUE = 4;
	/** get items on basis of custom/extended value */
	private final static int ITEMS_CUSTOM = 5;
	/** save any item registered for the specified uid to the data store and free the item */
	/* package */final static int COMMIT = 6;
	/** get next item from search results. */
	/* package */final static int GET_NEXT_ITEM = 7;
	/** delete an item from the data store. */
	private final static int DELETE_ITEM = 8;
	/** clear the current search filter - do this before searching or closing the list */
	/* package */final static int DELETE_SEARCH_FILTER = 9;
	/** get the size of the internal data transfer buffer */
	private final static int GET_BUFFER_SIZE = 10;
	/** export some items to VERSIT data supplied via the data transfer object */
	/* package */final static int EXPORT_VERSIT_DATA = 11;
	/** create items from VERSIT data supplied */
	/* package */final static int IMPORT_VERSIT_DATA = 12;
	/** get the items created by the previous import */
	/* package */final static int GET_NEXT_IMPORTED_ITEM = 13;
	/** do after importing all items to return data transfer to stable state */
	/* package */final static int RESET_DATA_TRANSFER = 14;

	/** validation of data fields for this list */
	protected final DataValidator iValidator;

	/** platform handler for this object */
	private int iListPeer;

	/** list type: TYPE_CONTACT | TYPE_EVENT */
	private final int iType;

	/** open mode: READ_ONLY | WRITE_ONLY | READ_WRITE */
	private final int iMode;

	/** null allowed - the default list */
	private final String iName;

	/**
	 * Set only by dispose; once true, ensureOpen throws and pimListCommandInt3 no longer calls the
	 * peer.
	 */
	private boolean iClosed;

	/** our own bookkeeping for our own categories store - used by enumerations */
	private final PIMListCategoryStore iCategoryStore;

	/**
	 * Lazily created by #getPIMItemTransfer(). Used for communication between
	 * java space and native space regarding PIMItems.
	 */
	private PIMItemTransfer iPimItemTransfer;

	/**
	 * Supplies both the lock returned by getLock and the wait/notify pair that joins asynchronous
	 * native calls to notifyOperationCompletedCallBack.
	 */
	private final BlockingOperation iBlockingOperation = new BlockingOperation();

	/**
	 * Open the native PIM list for the current MIDlet and wait until the
	 * native side has completed opening it.
	 */
	protected PIMListImpl(int aType, int aMode, String aName) {
		iType = aType;
		iMode = aMode;
		iName = aName;

		// The validator depends only on the list type and is final, so field and attribute answers
		// stay the same for the list's lifetime.
		iValidator = DataValidator.getDataValidator(aType);
		iCategoryStore = new PIMListCategoryStore();

		// The monitor is held from starting the native open until waitForCompletion returns, the
		// same pattern addCategory, deleteCategory and renameCategory use.
		synchronized (iBlockingOperation) {
			iListPeer = _openPIMList(PIMPluginManager.getEventServerHandle(),
					PIMPluginManager.getPluginHandle(), iType, aName,
					MIDletExecutor.getCurrentMIDlet().getMIDletHome());
			// The returned value is either the peer handle or a native error code; check turns the
			// error case into an exception before the handle is used.
			NativeError.check(iListPeer);
			// Registration lets the finalizer thread call registeredFinalize, so a list never
			// closed still has its peer released through dispose.
			com.galrara.lcdjava.lang.ObjectExtensions.registerForFinalization(this);

			try {
				// A failed asynchronous open is rethrown as an Error, so callers of the
				// constructor never see a checked PIMException.
				waitForCompletion("PIMListImpl");
			} catch (PIMException e) {
				throw new Error("Error constructing native PIMList: " + e);
			}
		} // synchronized
	}

	/**
	 * @return the PIM list type
	 */
	final int type() {
		return iType;
	}

	/**
	 * Returns 0 once the list has been disposed.
	 */
	final int listPeer() {
		return iListPeer;
	}

	protected final Enumeration customItems(int aSearchType, long aStartDate,
			long aEndDate, boolean aInitialEventOnly) throws PIMException {
		ensureReadAccess("customItems");
		// Equal dates are accepted; only a start strictly after the end is rejected, e.g. start
		// 2000 with end 1000 throws.
		if (aStartDate > aEndDate) {
			throw new IllegalArgumentException(
					"Start date must be before end date");
		}

		synchronized (getLock()) {
			ensureOpen();
			// The date parameters must be stored on the peer before the ITEMS_CUSTOM command that
			// reads them is issued.
			setSearchParameters(aSearchType, aStartDate, aEndDate,
					aInitialEventOnly);
			return getEnumeration(ITEMS_CUSTOM);
		}
	}

	/**
	 * @param aSearchType one of the ITEMS_* search types
	 * @return enumeration, which may be empty
	 * @throws PIMException
	 */
	private Enumeration getEnumeration(int aSearchType) throws PIMException {
		// The command's result is the native search filter handed to PIMEnumeration;
		// pimListCommandInt checks the error code before the enumeration exists.
		int searchFilter = pimListCommandInt(aSearchType);
		return new PIMEnumeration(this, searchFilter);
	}

	protected final void removePIMItem(PIMItem aItem) throws PIMException {
		ensureWriteAccess("removePIMItem");
		ensureNotNull(aItem, "Can't remove a null item from list type " + iType);

		synchronized (getLock()) {
			ensureOpen();
			// A PIMItem from another implementation fails this cast with ClassCastException.
			PIMItemImpl item = (PIMItemImpl) aItem;
			// The item is detached from this list first; only a committed item has a native record
			// to delete by its native uid, so an uncommitted item changes Java state only.
			item.removeFromList(this);
			if (item.committedToList()) {
				pimListCommandInt2(DELETE_ITEM, item.getNativeUid());
			}
		} // sync
	}

	/**
	 * Imports a PIMItem by making a deep copy of it belonging to this list.
	 */
	protected final PIMItem importPIMItem(PIMItem aItem) {
		ensureNotNull(aItem, "Can't import a null item to list type " + iType);
		// The copy is bound to this list, not the source item's list, and its revision is
		// refreshed; this method issues no native command and does not check the list mode or open
		// state.
		PIMItemImpl item = ((PIMItemImpl) aItem).deepCopy(this);
		item.updateRevision();
		return item;
	}

	final void ensureOpen() throws PIMException {
		synchronized (getLock()) {
			if (iClosed) {
				throw new PIMException("PIMList has been closed name="
						+ iName + " type=" + iType);
			}
		}
	}

	final boolean isOpen() {
		synchronized (getLock()) {
			return !iClosed;
		}
	}

	/**
	 * Both WRITE_ONLY and READ_WRITE count as write access.
	 */
	final boolean hasWriteAccess() {
		return iMode != PIM.READ_ONLY;
	}

	final void ensureWriteAccess(String aMethod) {
		if (!hasWriteAccess()) {
			throw new SecurityException(aMethod
					+ " illegal. List does not have write access");
		}
	}

	private void ensureReadAccess(String aMethod) {
		// Only WRITE_ONLY lacks read access; READ_ONLY and READ_WRITE both pass.
		if (iMode == PIM.WRITE_ONLY) {
			throw new SecurityException(aMethod
					+ " illegal. List does not have read access");
		}
	}

	/**
	 * Called by Finalizer thread. Clean up _this_ handle.
	 */
	private void registeredFinalize() {
		// dispose checks iClosed, so finalizing a list that was already closed does nothing more.
		dispose();
	}

	final PIMItemTransfer getPIMItemTransfer() throws PIMException {
		synchronized (getLock()) {
			ensureOpen();
			// Created at most once per list under the lock and reused afterwards; if the data
			// transfer handle or buffer size check fails, nothing is stored and the next call
			// tries again.
			if (iPimItemTransfer == null) {
				int dataTransfer = _getDataTransfer(iListPeer);
				NativeError.check(dataTransfer);
				int bufferSize = pimListCommandInt(GET_BUFFER_SIZE);
				NativeError.check(bufferSize);
				iPimItemTransfer = new PIMItemTransfer(this, dataTransfer, bufferSize);
			}
		} // synchronized
		return iPimItemTransfer;
	}

	final PIMListCategoryStore getCategoryStore() {
		return iCategoryStore;
	}

	private void ensureNotNull(Object aValue, String aMessage) {
		if (aValue == null) {
			throw new NullPointerException("Value may not be null: " + aMessage);
		}
	}

	private void setSearchParameters(int aSearchType, long aStartDate,
			long aEndDate, boolean aInitialEventOnly) {
		// The native status of each setter is checked at once, so a failed setup never reaches the
		// following search command.
		NativeError.check(_setSearchParameters(iListPeer, aSearchType, aStartDate,
				aEndDate, aInitialEventOnly));
	}

	private void setSearchParameters(String aParameter) {
		NativeError.check(_setStringSearchParameters(iListPeer, aParameter));
	}

	/* package private */final int pimListCommandInt(int aCommand)
			throws PIMException {
		// Missing parameters default to 0, and the native error code is checked.
		return pimListCommandInt2(aCommand, 0);
	}

	/* package private */final int pimListCommandInt2(int aCommand,
			int aParameter) throws PIMException {
		return pimListCommandInt3(aCommand, aParameter, 0, true);
	}

	/* package private */final int pimListCommandIntReturnError(int aCommand)
			throws PIMException {
		// Unlike the other overloads, the native error code is not checked, so the caller must
		// interpret the returned value itself.
		return pimListCommandInt3(aCommand, 0, 0, false);
	}

	/* package private */final int pimListCommandInt3(int aCommand,
			int aParameter1, int aParameter2) throws PIMException {
		return pimListCommandInt3(aCommand, aParameter1, aParameter2, true);
	}

	/* package private */final int pimListCommandInt3(int aCommand,
			int aParameter1, int aParameter2, boolean aCheckReturnCode)
			throws PIMException {
		synchronized (getLock()) {
			ensureOpen();
			// The native call reports its status through this one-element array while the return
			// value carries the command result.
			int[] errorReturn = new int[1];
			int result = _pimListCommand(iListPeer, aCommand, aParameter1,
					aParameter2, errorReturn);
			// With checking on, the status goes through NativeError.check before the result is
			// returned.
			if (aCheckReturnCode) {
				NativeError.check(errorReturn[0]);
			}
			return result;
		} // synchronized
	}

	private void dispose() {
		synchronized (getLock()) {
			// Repeat calls find iClosed set and skip the native close, so the peer is closed at
			// most once; the handle is zeroed afterwards.
			if (!iClosed) {
				_close(iListPeer);
				iClosed = true;
				iListPeer = 0;
			}
		} // sync
	}

	// ////////////////////////////////////////////////////////////////////
	// Methods called via native callbacks

	private void notifyOperationCompletedCallBack(int aError) {
		// Invoked from native code when an asynchronous operation ends; the error code wakes the
		// thread blocked in waitForCompletion.
		iBlockingOperation.notifyCompleted(aError);
	}

	/**
	 * Wait for the blocking operation to complete
	 * @throws PIMException if the native operation or its callback fails
	 */
	private void waitForCompletion(String aErrorString) throws PIMException {
		iBlockingOperation.waitForCompletion();
		final int result = iBlockingOperation.getResult();
		// The result is handled by checkOOMOnly first; any other nonzero result becomes a
		// PIMException naming the operation, and 0 means success.
		NativeError.checkOOMOnly(result);
		if (result != 0) {
			throw new PIMException(aErrorString + " error: " + result);
		}
	}

	final Object getLock() {
		return iBlockingOperation.getLock();
	}

	/**
	 * Add a new category with this name to the list of categories this PIMList
	 * instance has. Nothing is added natively if the category already exists.
	 * @param aCategory the string to be added.
	 * @throws java.lang.NullPointerException - if aCategory is null.
	 * @throws PIMException - if this list is closed or the maximum number of
	 * categories has been reached.
	 */
	public final void addCategory(String aCategory) throws PIMException {
		ensureWriteAccess("addCategory");
		ensureNotNull(aCategory, "Category");

		synchronized (getLock()) {
			ensureOpen();
			// Categories are reread from the peer on each call, not taken from iCategoryStore.
			String[] categories = getCategories();
			boolean found = Array.containsString(categories, aCategory);
			if (!found) {
				int maxCategories = maxCategories();
				// A limit of -1 means unlimited; otherwise, with a limit of 5 and 5 existing
				// categories, the add is refused.
				if (maxCategories != -1
						&& categories.length >= maxCategories) {
					throw new PIMException("Can't add any more categories count="
							+ categories.length + " max=" + maxCategories);
				}
				synchronized (iBlockingOperation) {
					NativeError.check(_addCategory(iListPeer, aCategory));
					waitForCompletion("addCategory");
				}
			} // if new category
			// The local store is updated even when the category already existed natively.
			iCategoryStore.addCategory(aCategory);
		} //sync
	}

	/**
	 * Close a PIMList
	 * @see javax.microedition.pim.PIM#openPIMList
	 */
	public final synchronized void close() throws PIMException {
		synchronized (getLock()) {
			// Unlike dispose, closing an already closed list throws PIMException from ensureOpen.
			ensureOpen();
			dispose();
		}
	}

	/**
	 * Deletes category aCategory from this list.
	 * @param aCategory the category string to be removed from the list.
	 * @throws java.lang.NullPointerException - if aCategory is null.
	 */
	public final void deleteCategory(String aCategory,
			boolean aDeleteUnassignedItems) throws PIMException {
		ensureWriteAccess("deleteCategory");
		ensureNotNull(aCategory, "Category");

		synchronized (getLock()) {
			ensureOpen();
			synchronized (iBlockingOperation) {
				NativeError.check(_deleteCategory(iListPeer, aCategory,
						aDeleteUnassignedItems));
				// The local store drops the category only after native completion, so a failed
				// deletion leaves iCategoryStore unchanged.
				waitForCompletion("deleteCategory");
			}
			iCategoryStore.deleteCategory(aCategory);
		} // sync
	}

	/*
	 * @see PIM
	 */
	public final String getArrayElementLabel(int aStringArrayField,
			int aArrayElement) {
		// The field must be a supported string array before its element is looked up in the
		// supported element list.
		iValidator.ensureValidFieldAndDataType(aStringArrayField,
				PIMItem.STRING_ARRAY);
		int[] supportedArrayElements = getSupportedArrayElements(aStringArrayField);
		if (!Array.containsInt(supportedArrayElements, aArrayElement)) {
			throw new IllegalArgumentException("Invalid array element: "
					+ aArrayElement);
		}
		// Labels come from the shared PIMInstance, keyed by list type, label kind and the two
		// identifiers.
		return ((PIMInstance) PIM.getInstance()).getLabel(iType, ARRAY_ELEMENT,
				aStringArrayField, aArrayElement);
	}

	/*
	 * @see PIM
	 */
	public final String getAttributeLabel(int aAttribute) {
		iValidator.ensureSupportedAttribute(aAttribute);
		// Attribute labels have no second identifier, so 0 is passed.
		return ((PIMInstance) PIM.getInstance()).getLabel(iType, ATTRIBUTE,
				aAttribute, 0);
	}

	/**
	 * Gets the categories available in the list.
	 * @return array of categories supported by the list, as returned by the
	 * native list.
	 */
	public final String[] getCategories() throws PIMException {
		ensureOpen();
		int[] errorReturn = new int[1];
		// Each call queries the peer, and the status in errorReturn is checked before the array is
		// returned.
		String[] nativeCategories = _getCategories(iListPeer, errorReturn);
		NativeError.check(errorReturn[0]);
		return nativeCategories;
	}

	/**
	 * Returns the type of a given data field.
	 * @param aField the field identifier
	 * @throws java.lang.IllegalArgumentException - if aField is invalid
	 * @throws javax.microedition.pim.UnsupportedFieldException - if aField is
	 * not supported
	 * @return the type of aField is returned.
	 * @see PIMItem
	 */
	public final int getFieldDataType(int aField) {
		// DATATYPE of the validator's field data is the data type; maxValues reads MAXVALUES for
		// the value count.
		return iValidator.getFieldDataValue(aField, PIMFieldValidator.DATATYPE);
	}

	/*
	 * @see PIM
	 */
	public final String getFieldLabel(int aField) {
		iValidator.ensureSupportedField(aField);
		return ((PIMInstance) PIM.getInstance()).getLabel(iType, FIELD, aField, 0);
	}

	/**
	 * Returns the name of the list as given when the list was opened, which
	 * may be null.
	 * @see javax.microedition.pim.PIM#openPIMList(int, int, java.lang.String)
	 * @return The list name.
	 */
	public final String getName() {
		return iName;
	}

	/**
	 * Gets the list of supported array elements for the string array data field.
	 * @param aStringArrayField field identifier
	 * @see #stringArraySize
	 * @throws java.lang.IllegalArgumentException - if aStringArrayField is not
	 * a string array field
	 * @throws javax.microedition.pim.UnsupportedFieldException - if
	 * aStringArrayField is not supported
	 * @return integer array of supported elements
	 */
	public final int[] getSupportedArrayElements(int aStringArrayField) {
		iValidator.ensureValidFieldAndDataType(aStringArrayField,
				PIMItem.STRING_ARRAY);
		return iValidator.getSupportedArrayElements(aStringArrayField);
	}

	/**
	 * @see PIMItem#getAttributes(int)
	 * @param aField
	 * @return
	 */
	public final int[] getSupportedAttributes(int aField) {
		return iValidator.getSupportedAttributes(aField);
	}

	/**
	 * Returns an array containing all the fields supported in the list.
	 * @return the array of supported fields.
	 */
	public final int[] getSupportedFields() {
		return iValidator.getSupportedFields();
	}

	/**
	 * Checks whether aCategory is a category on this list.
	 * @param aCategory support queried. (must not be null)
	 * @return true if the category is supported on the list; otherwise false.
	 * @throws java.lang.NullPointerException - if aCategory is null.
	 */
	public final boolean isCategory(String aCategory) throws PIMException {
		// The open check runs before the null check, so a closed list reports PIMException even
		// for a null category.
		ensureOpen();
		ensureNotNull(aCategory, "Category");
		String[] categories = getCategories();
		return Array.containsString(categories, aCategory);
	}

	/*
	 * @see PIMItem
	 */
	public final boolean isSupportedArrayElement(int aStringArrayField,
			int aArrayElement) {
		// Invalid or unsupported fields yield false here instead of the exceptions
		// getSupportedArrayElements would throw.
		try {
			iValidator.ensureValidFieldAndDataType(aStringArrayField,
					PIMItem.STRING_ARRAY);
		} catch (IllegalArgumentException e) {
			return false;
		} catch (UnsupportedFieldException e) {
			return false;
		}
		int[] arrayElements = getSupportedArrayElements(aStringArrayField);
		return Array.containsInt(arrayElements, aArrayElement);
	}

	/*
	 * @see PIMItem
	 */
	public final boolean isSupportedAttribute(int aField, int aAttribute) {
		return iValidator.isSupportedAttribute(aField, aAttribute);
	}

	/*
	 * @see PIMItem
	 */
	public final boolean isSupportedField(int aField) {
		return iValidator.isSupportedField(aField);
	}

	public final Enumeration items() throws PIMException {
		ensureReadAccess("items");

		synchronized (getLock()) {
			ensureOpen();
			return getEnumeration(ITEMS_ALL);
		}
	}

	public final Enumeration items(PIMItem aMatchingItem) throws PIMException {
		ensureReadAccess("items(PIMItem)");
		ensureNotNull(aMatchingItem, "items(PIMItem)");

		synchronized (getLock()) {
			ensureOpen();

			PIMItemImpl item;
			try {
				item = (PIMItemImpl) aMatchingItem;
			} catch (ClassCastException e) {
				throw new RuntimeException("Illegal PIMItem detected " + e);
			}

			// Matching works only between items of the list's own type, e.g. an event item cannot
			// be matched on a contact list.
			if (iType != item.type()) {
				throw new IllegalArgumentException("Can't match items of type "
						+ item.type() + "on a list of type " + iType);
			}
			PIMItemTransfer transfer = getPIMItemTransfer();
			// The template item goes into the shared transfer buffer before ITEMS_MATCHING_ITEM is
			// issued, because the command itself is given no item.
			transfer.writePIMItem(item, BinaryEncoder.FIELDS);
			return getEnumeration(ITEMS_MATCHING_ITEM);
		}
	}

	public final Enumeration items(String aMatchingValue) throws PIMException {
		ensureReadAccess("items(String)");
		ensureNotNull(aMatchingValue, "items(String)");

		synchronized (getLock()) {
			ensureOpen();
			// The string is stored on the peer before the ITEMS_MATCHING_VALUE command is issued.
			setSearchParameters(aMatchingValue);
			return getEnumeration(ITEMS_MATCHING_VALUE);
		}
	}

	public final Enumeration itemsByCategory(String aCategory)
			throws PIMException {
		ensureReadAccess("itemsByCategory");

		synchronized (getLock()) {
			ensureOpen();
			// With a null category no string parameter is set before ITEMS_MATCHING_CATEGORY is
			// issued.
			if (aCategory != null) {
				setSearchParameters(aCategory);
			}
			return getEnumeration(ITEMS_MATCHING_CATEGORY);
		}
	}

	/**
	 * Return the maximum number of categories this list can have.
	 * @return -1 if unlimited, otherwise the limit
	 */
	public final int maxCategories() {
		int[] errorReturn = new int[1];
		// The limit is read from the peer on each call; the status in errorReturn is checked
		// before it is returned.
		int maxCategories = _maxCategories(iListPeer, errorReturn);
		NativeError.check(errorReturn[0]);
		return maxCategories;
	}

	/**
	 * Return the maximum number of values for the given field, or 0 if the
	 * field is unsupported.
	 */
	public final int maxValues(int aField) {
		// Only UnsupportedFieldException maps to 0; other exceptions from the validator propagate.
		try {
			return iValidator.getFieldDataValue(aField, PIMFieldValidator.MAXVALUES);
		} catch (UnsupportedFieldException e) {
			// Do nothing, simply return "0" below.
		}
		return 0; //is the field is invalid, it is unsupported
	}

	public final void renameCategory(String aCurrentCategory,
			String aNewCategory) throws PIMException {
		ensureWriteAccess("renameCategory");
		ensureNotNull(aCurrentCategory, "Current category");
		ensureNotNull(aNewCategory, "New category");

		// Renaming a category to itself returns before the lock or open check, so it succeeds even
		// on a closed list.
		if (aCurrentCategory.equals(aNewCategory)) {
			return;
		}

		synchronized (getLock()) {
			ensureOpen();

			// The current name must exist on the peer; the new name is not checked here, so any
			// clash is left to the native side.
			String[] categories = getCategories();
			boolean found = Array.containsString(categories, aCurrentCategory);
			if (!found) {
				throw new PIMException(
						"Can't rename a category which does not exist");
			}

			synchronized (iBlockingOperation) {
				NativeError.check(_renameCategory(iListPeer, aCurrentCategory,
						aNewCategory));
				waitForCompletion("renameCategory");
			}
			// The rename is mirrored into iCategoryStore only after native completion.
			iCategoryStore.renameCategory(aCurrentCategory, aNewCategory);
		} // sync
	}

	/**
	 * Gets the array size for the string array data field.
	 * @param aStringArrayField field identifier
	 * @see #getSupportedArrayElements
	 * @throws java.lang.IllegalArgumentException - if aStringArrayField is not
	 * a string array field
	 * @throws javax.microedition.pim.UnsupportedFieldException - if
	 * aStringArrayField is not supported
	 * @return size of string arrays
	 */
	public final int stringArraySize(int aStringArrayField) {
		// Validation comes first, so an unsupported or non-array field fails before the size
		// lookup.
		iValidator.ensureValidFieldAndDataType(aStringArrayField,
				PIMItem.STRING_ARRAY);
		return iValidator.stringArraySize(aStringArrayField);
	}

	// ////////////////////////////////////////////////////////////////////
	// Native Methods

	private native int _openPIMList(int eventServer, int plugin, int type,
			String name, String path);

	private native void _close(int aPeer);

	private native int _setSearchParameters(int aPeer, int aSearchType,
			long aStartDate, long aEndDate, boolean aInitialEventOnly);

	private native int _setStringSearchParameters(int aPeer, String aParameter);

	private native int _pimListCommand(int aPeer, int aCommand,
			int aParameter1, int aParameter2, int[] errorReturn);

	private native String[] _getCategories(int aPeer, int[] errorReturn);

	private native int _addCategory(int aPeer, String aCategory);

	private native int _renameCategory(int aPeer, String aCategory,
			String aNewCategory);

	private native int _deleteCategory(int aPeer, String aCategory,
			boolean aDeleteUnassignedItems);

	private native int _maxCategories(int aPeer, int[] errorReturn);

	/**
	 * Returns a data transfer handle or an error code, which getPIMItemTransfer checks.
	 */
	private native int _getDataTransfer(int aPeer);
}
