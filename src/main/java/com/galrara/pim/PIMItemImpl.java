/*
 * Holds one PIM item's field values in a PIMData and its category membership as a set of Integer
 * category ids, passing most typed get, add and set calls straight to PIMData. Once the item is
 * committed, the UID and revision fields become read-only: addString, setString and removeValue
 * guard the UID, and addDate, setDate and removeValue guard the revision. commit encodes the item
 * into its list's PIMItemTransfer and has the native side add or update it. It then decodes what
 * the transfer returns and adopts those fields and categories, so local state follows what was
 * stored. Category names are resolved through the current list's category store, or through the
 * list the item was created with once it has been removed. iLock guards item edits, and commit
 * holds the list's lock for the whole exchange.
 */
package com.galrara.pim;

import com.galrara.pim.data.PIMData;
import com.galrara.pim.parser.BinaryEncoder;
import com.galrara.util.Array;
import com.galrara.util.SimpleSet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * Abstract class which implements the methods from PIMItem.
 * Extended by EventImpl, ToDoImpl and ContactImpl
 */
public abstract class PIMItemImpl implements PIMItem
    {
    /**
     * Operation codes passed to the native commit command: EAdd while the item is uncommitted,
     * EUpdate afterwards.
     */
    public static final int EAdd = 1;
    public static final int EUpdate = 2;

    /**
     * Replaced as a whole by commit and deepCopy, so callers must not keep a reference to an older
     * PIMData across those calls.
     */
    protected PIMData iData;
    /** Type of iData, eg event, contact etc, is set in the super constructor */
    private final int iType;
    /**
     * The list the item currently belongs to. removeFromList sets it to null, after which commit
     * throws and getPIMList returns null.
     */
    private PIMListImpl iList;
    /**
     * Set once in the constructor and never cleared; category methods fall back to it when iList
     * is null.
     */
    private PIMListImpl iAssociatedList;
    /** UID field, is different for each class */
    private final int iUidField;
    /** Revision field, is different for each class */
    private final int iRevisionField;
    /**
     * Set by commit and by PIMItemTransfer.readPIMItem. It selects EUpdate over EAdd and makes the
     * UID and revision fields read-only.
     */
    private boolean iCommittedToList;
    /** Set of integers as SimpleSet from symbian utils */
    private SimpleSet iCategories;
    /**
     * Kept apart from PIMData's own modified state, which covers fields only; isModified combines
     * the two.
     */
    private boolean iCategoryModified;
    /**
     * Cached native UID, with -1 meaning not known yet; filled lazily by getNativeUid or by the
     * native commit result.
     */
    private int iNativeUid = -1;

    /**
     * A private lock object, so code outside this class cannot hold it and block item edits.
     */
    private final Object iLock = new Object();

    /**
     * aList must be a PIMListImpl, otherwise the cast below throws ClassCastException; a null list
     * is rejected first with a RuntimeException.
     */
    protected PIMItemImpl(final int aType, final PIMList aList, final int aUidField, final int aRevisionField)
        {
        super();
        iType = aType;

        if (aList == null)
            {
            throw new RuntimeException("PIMItemImpl needs to have an associated list");
            }

        iList = (PIMListImpl)aList;
        iAssociatedList = iList;
        iData = new PIMData(aType);
        iUidField = aUidField;
        iRevisionField = aRevisionField;
        iCategories = new SimpleSet();
        }

    /**
     * These private accessors let commit and deepCopy move a PIMData or category set from one
     * instance of this class to another without copying.
     */
    private void setFieldData(final PIMData aData)
        {
        iData = aData;
        }

    private void setCategoryData(final SimpleSet aCategories)
        {
        iCategories = aCategories;
        }

    private PIMData getFieldData()
        {
        return iData;
        }

    private SimpleSet getCategoryData()
        {
        return iCategories;
        }

    /**
     * Copies item and associates to aListToAddPIMItemTo
     */
    final PIMItemImpl deepCopy(final PIMList aListToAddPIMItemTo)
        {
        PIMItemImpl itemCopy = null;
        switch (iType)
            {
            case PIM.CONTACT_LIST:
                itemCopy = new ContactImpl(aListToAddPIMItemTo);
                break;
            case PIM.EVENT_LIST:
                // Events also take this item's repeat rule through copyRepeatRule, which is
                // handled apart from the field data copied below.
                itemCopy = new EventImpl(aListToAddPIMItemTo);
                ((EventImpl)itemCopy).copyRepeatRule((EventImpl)this);
                break;
            case PIM.TODO_LIST:
                itemCopy = new ToDoImpl(aListToAddPIMItemTo);
                break;
            default:
                throw new RuntimeException("Clone invalid list type " + iType);
            }

        // The categories are copied into a new set, so a later category change on either item
        // does not show up in the other. They are carried by name, as the ids are private to each
        // list's category store.
        final PIMListCategoryStore fromStore = (iList != null ? iList : iAssociatedList).getCategoryStore();
        final PIMListCategoryStore toStore = ((PIMListImpl)aListToAddPIMItemTo).getCategoryStore();
        final SimpleSet copyOfCategories = new SimpleSet(iCategories.size());
        Enumeration keys = iCategories.objects();
        while(keys.hasMoreElements())
            {
            final String name = fromStore.getCategory(((Integer)keys.nextElement()).intValue());
            if (name != null)
                {
                int id = toStore.getCategoryId(name);
                if (id == -1)
                    {
                    id = toStore.addCategory(name);
                    }
                copyOfCategories.add(new Integer(id));
                }
            }

        itemCopy.setCategoryData(copyOfCategories);
        // The copy comes from a fresh constructor, so it is uncommitted with iNativeUid -1, and
        // committing it adds a new entry rather than updating this one.
        final PIMData dataCopy = iData.deepCopy();
        itemCopy.setFieldData(dataCopy);
        return itemCopy;
        }

    /**
     * Removes this item from the PIMListImpl aList so it is no longer associated with it
     * @throws PIMException if the item is not committed to a list or aList is not the associated list
     */
    final void removeFromList(final PIMListImpl aList) throws PIMException
        {
        // If the item is not associated with a list or not committed there is nothing to remove.
        // Setting the list to null afterwards means it can't be removed again and other methods
        // can throw exceptions if the list is null.
        if (iList == null || !iCommittedToList)
            {
            throw new PIMException("Item can't be removed as it does not belong to a list");
            }
        // When aList is null the list-match check is skipped and the item is detached from
        // whatever list it has.
        synchronized (iLock)
            {
            if (aList != null && aList != iList)
                {
                throw new PIMException("Item does not belong to this list");
                }
            // From here commit throws, and category lookups use iAssociatedList instead.
            iList = null;
            }
        }

    final int type()
        {
        return iType;
        }

    final int getNativeUid()
        {
        // Parses the first UID value only once and caches it; for example, a UID string "42" gives
        // 42 for this and every later call.
        if (iNativeUid == -1)
            {
            final String uid = getString(iUidField, 0);
            try
                {
                iNativeUid = Integer.parseInt(uid);
                }
            catch (final NumberFormatException e)
                {
                // A UID value that is not a decimal int ends the call with this unchecked
                // exception rather than a PIMException.
                throw new RuntimeException("*** NumberFormatException in getNativeUid():" +
                        " The value which was stored as a UID field could not be converted into an" +
                        " int. ***");
                }
            }
        return iNativeUid;
        }

    private void ensureCategoryNotNull(final String aCategory)
        {
        if (aCategory == null)
            {
            throw new NullPointerException("PIMItem category may not be null");
            }
        }

    protected final boolean committedToList()
        {
        return iCommittedToList;
        }

    /**
     * Sets whether the item has been committed to its list
     */
    final void setCommitted(final boolean aCommitted)
        {
        iCommittedToList = aCommitted;
        }

    /**
     * Resets the field modification state and sets the category modification state
     */
    final void setModified(final boolean aModified)
        {
        // Field modification flags are cleared whatever aModified is; only the category flag
        // follows the argument.
        iData.resetModified();
        iCategoryModified = aModified;
        }

    // public inherited methods of PIMItem

    public final int[] getAllFields()
        {
        return iData.getAllFields();
        }

    public void addBinary(final int aField, final int aAttributes, final byte[] aValue, final int aOffset, final int aLength)
        {
        iData.addBinary(aField, aAttributes, aValue, aOffset, aLength);
        }

    public void addBoolean(final int aField, final int aAttributes, final boolean aValue)
        {
        iData.addBoolean(aField, aAttributes, aValue);
        }

    public void addDate(final int aField, final int aAttributes, final long aValue)
        {
        // Room is checked before the read-only test, both under iLock.
        synchronized (iLock)
            {
            iData.ensureFieldHasRoom(aField);
            // Before commit any date field, including the revision, can be added; afterwards only
            // the revision field is refused.
            if (!committedToList() || aField != iRevisionField)
                {
                iData.addDate(aField, aAttributes, aValue);
                }
            else
                {
                throw new IllegalArgumentException("Can\'t add read only field " + aField);
                }
            }
        }

    public void addInt(final int aField, final int aAttributes, final int aValue)
        {
        iData.addInt(aField, aAttributes, aValue);
        }

    public void addString(final int aField, final int aAttributes, final String aValue)
        {
        synchronized (iLock)
            {
            iData.ensureFieldHasRoom(aField);
            // Before commit the UID can be added, which setUID depends on during an add commit.
            if (!committedToList() || aField != iUidField)
                {
                iData.addString(aField, aAttributes, aValue);
                }
            else
                {
                throw new IllegalArgumentException("Can\'t add read only field " + aField);
                }
            }
        }

    public void addStringArray(final int aField, final int aAttributes, final String[] aValue)
        {
        iData.addStringArray(aField, aAttributes, aValue);
        }

    public final void addToCategory(final String aCategory) throws PIMException
        {
        ensureCategoryNotNull(aCategory);
        // iList is read once into a local, so the fallback test and the later uses all see the
        // same list.
        PIMListImpl list = iList;
        // If the list is null then the item does not belong to a list so use the associated PIMList
        // otherwise use the current list.
        if (list == null)
            {
            list = iAssociatedList;
            }

        synchronized (iLock)
            {
            // Get list of strings held in the PIMListImpl so we can make sure aCategory is one of them
            final String[] categories = list.getCategories();
            // if false returned here, then the category does not exist in the nativeList so we must throw
            // PIMException
            final boolean foundInNativeList = Array.containsString(categories, aCategory);

            // A category must already exist in the list's category names; a name unknown there is
            // refused even if the store knows it.
            if (!foundInNativeList)
                {
                throw new PIMException("Can only add to a category which exists in the PIMList");
                }

            // if it didn't throw this code will execute meaning that aCategory does exist in the array
            // from the native list so therefore is a valid category

            final PIMListCategoryStore categoryStore = list.getCategoryStore();
            // The store assigns an id the first time a name is used here; with a fresh store, the
            // first category gets id 1.
            int id = categoryStore.getCategoryId(aCategory);
            if (id == -1)
                {
                id = categoryStore.addCategory(aCategory);
                }

            final Integer idInteger = new Integer(id);
            // Adding a category the item already has changes nothing and leaves the modified flag
            // as it was.
            if (!iCategories.contains(idInteger))
                {
                iCategories.add(idInteger);
                iCategoryModified = true;
                }
            }
        }

    public final void commit() throws PIMException
        {
        // A removed item has no list to commit to, so it fails here before any lock is taken.
        if (iList == null)
            {
            throw new PIMException("Can't commit as this item does not belong to a list");
            }

        // The list's lock serialises use of the list's single transfer buffer, so the write, the
        // native command and the read below cannot interleave with another item's commit.
        synchronized (iList.getLock())
            {
            iList.ensureOpen();
            iList.ensureWriteAccess("commit");

            final PIMItemTransfer transfer = iList.getPIMItemTransfer();
            transfer.writePIMItem(this, BinaryEncoder.ALL);
            // Get the operation type, eg add or update
            final int operation = iCommittedToList ? EUpdate : EAdd;

            try
                {
                // If the operation is update then we need the existing UID, so we get it
                if (operation == EUpdate &&
                        iNativeUid == -1)
                    {
                    iNativeUid = getNativeUid();
                    }
                // Commit the item natively; the native side returns the UID of the committed item
                iNativeUid = iList.pimListCommandInt3(PIMListImpl.COMMIT, operation, iNativeUid);
                }
            // If we run out of memory at this point no point in continuing/handling further
            // Simply rethrow the OutOfMemoryError
            catch (final OutOfMemoryError o)
                {
                // OutOfMemoryError is rethrown unchanged, while any other Error becomes a checked
                // PIMException; RuntimeExceptions pass through untouched.
                throw o;
                }
            catch (final Error e)
                {
                throw new PIMException("Commit: " + e);
                }

            // Have successfully committed so reflect the change locally
            final PIMItemImpl commitedData = transfer.readPIMItem(iType);
            setFieldData(commitedData.getFieldData());
            setCategoryData(commitedData.getCategoryData());

            if (operation == EAdd)
                {
                // This must run before iCommittedToList becomes true, otherwise removeValue and
                // addString would refuse the UID field.
                setUID(iNativeUid);
                }
            iCommittedToList = true;
            // Clears the modification states, so isModified is false straight after a successful
            // commit.
            iData.resetModified();
            iCategoryModified = false;
            committed();
            }
        }

    /** Called at the end of a successful commit, for the states that a subclass keeps. */
    void committed()
        {
        }

    private void setUID(final int aUid)
        {
        synchronized (iLock)
            {
            try
                {
                // The old value is removed first so the UID field keeps a single value; when there
                // is none yet, the IndexOutOfBoundsException is ignored.
                removeValue(iUidField, 0);
                }
            catch (final IndexOutOfBoundsException e)
                {
                // There is no UID yet, so do nothing - just continue on
                }
            addString(iUidField, 0, Integer.toString(aUid));
            }
        }

    /**
     * Updates the revision field to the current date
     * To be invoked whenever an item is modified so that the the revision is reflective of when
     * the item was last modified
     */
    final void updateRevision()
        {
        synchronized (iLock)
            {
            // If there is already a revision field, remove it from iData so that it can be replaced
            // with the most recent one

            try
                {
                // Calls iData directly and so bypasses removeValue's read-only check, which lets
                // this work on committed items.
                iData.removeValue(iRevisionField, 0);
                }
            // Can be thrown from iData.removeValue
            catch (final IndexOutOfBoundsException e)
                {
                // There is no revision yet, so do nothing - just continue on
                }

            // The new revision is the current system time in milliseconds.
            iData.addDate(iRevisionField, 0, System.currentTimeMillis());
            }
        }

    public final int countValues(final int aField)
        {
        return iData.countValues(aField);
        }

    public final int getAttributes(final int aField, final int aIndex)
        {
        return iData.getAttributes(aField, aIndex);
        }

    public final byte[] getBinary(final int aField, final int aIndex)
        {
        return iData.getBinary(aField, aIndex);
        }

    public final boolean getBoolean(final int aField, final int aIndex)
        {
        return iData.getBoolean(aField, aIndex);
        }

    public final String[] getCategories()
        {
        synchronized (iLock)
            {
            PIMListImpl list = iList;
            // If the list is null then the item does not belong to a list so use the associated PIMList
            // otherwise use the current list.
            if (list == null)
                {
                list = iAssociatedList;
                }
            final PIMListCategoryStore categoryStore = list.getCategoryStore();
            final Vector categoryNames = new Vector();
            // for each category
            final Enumeration categoryIds = iCategories.objects();
            while (categoryIds.hasMoreElements())
                {
                final int id = ((Integer)categoryIds.nextElement()).intValue();
                // An id whose name was deleted from the store maps to null and is skipped, so the
                // array can hold fewer names than the item has ids.
                final String category = categoryStore.getCategory(id);

                if (category != null)
                    {
                    categoryNames.addElement(category);
                    }
                }

            return Array.vectorToStringArray(categoryNames);
            }
        }

    public final long getDate(final int aField, final int aIndex)
        {
        return iData.getDate(aField, aIndex);
        }

    public final int[] getFields()
        {
        return iData.getFields();
        }

    public final int getInt(final int aField, final int aIndex)
        {
        return iData.getInt(aField, aIndex);
        }

    public final PIMList getPIMList()
        {
        // Returns null after removeFromList, even though category methods still work through the
        // associated list.
        return iList;
        }

    public final String getString(final int aField, final int aIndex)
        {
        return iData.getString(aField, aIndex);
        }

    public final String[] getStringArray(final int aField, final int aIndex)
        {
        return iData.getStringArray(aField, aIndex);
        }

    public boolean isModified()
        {
        // True if any field changed or categories changed since the last reset.
        return (iData.isModified() || iCategoryModified);
        }

    public final int maxCategories()
        {
        PIMListImpl list = iList;
        // If the list is null then the item does not belong to a list so use the associated PIMList
        // otherwise use the current list.
        if (list == null)
            {
            list = iAssociatedList;
            }
        // The limit comes from the current list, or from the associated list after removal.
        return list.maxCategories();
        }

    public final void removeFromCategory(final String aCategory)
        {
        ensureCategoryNotNull(aCategory);
        PIMListImpl list = iList;
        // If the list is null then the item does not belong to a list so use the associated PIMList
        // otherwise use the current list.
        if (list == null)
            {
            list = iAssociatedList;
            }

        synchronized (iLock)
            {
            final PIMListCategoryStore categoryStore = list.getCategoryStore();
            // An unknown name maps to -1, which addToCategory never stores, so for such a name the
            // call does nothing and, unlike addToCategory, throws no PIMException.
            final Integer id = new Integer(categoryStore.getCategoryId(aCategory));
            if (iCategories.contains(id))
                {
                iCategories.remove(id);
                iCategoryModified = true;
                }
            }
        }

    public final void removeValue(final int aField, final int aIndex)
        {
        // Negative indexes are refused here before PIMData sees them.
        if (aIndex < 0)
            {
            throw new IndexOutOfBoundsException("Can\'t remove negative index: " + aIndex);
            }

        // After commit both the UID and the revision field are read-only for removal; any other
        // field is passed on.
        if (!committedToList() || (aField != iUidField && aField != iRevisionField))
            {
            iData.removeValue(aField, aIndex);
            }
        else
            {
            throw new IllegalArgumentException("Can\'t remove read only field " + aField);
            }
        }

    public void setBinary(final int aField, final int aIndex, final int aAttributes,
            final byte[] aValue, final int aOffset, final int aLength)
        {
        iData.setBinary(aField, aIndex, aAttributes, aValue, aOffset, aLength);
        }

    public void setBoolean(final int aField, final int aIndex, final int aAttributes, final boolean aValue)
        {
        iData.setBoolean(aField, aIndex, aAttributes, aValue);
        }

    public void setDate(final int aField, final int aIndex, final int aAttributes, final long aValue)
        {
        // Only the revision field is refused, and only once the item is committed.
        if (!committedToList() || aField != iRevisionField)
            {
            iData.setDate(aField, aIndex, aAttributes, aValue);
            }
        else
            {
            throw new IllegalArgumentException("Can\'t set read only field " + aField);
            }
        }

    public void setInt(final int aField, final int aIndex, final int aAttributes, final int aValue)
        {
        // No read-only check here or in the other typed setters that pass straight through.
        iData.setInt(aField, aIndex, aAttributes, aValue);
        }

    public void setString(final int aField, final int aIndex, final int aAttributes, final String aValue)
        {
        // The UID field is read only once the item has been committed
        if (!committedToList() || aField != iUidField)
            {
            iData.setString(aField, aIndex, aAttributes, aValue);
            }
        else
            {
            throw new IllegalArgumentException("Can\'t set read only field " + aField);
            }
        }

    public void setStringArray(final int aField, final int aIndex, final int aAttributes, final String[] aValue)
        {
        iData.setStringArray(aField, aIndex, aAttributes, aValue);
        }
    // End of inherited public methods from PIMItem
    }
