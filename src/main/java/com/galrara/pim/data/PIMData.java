/*
 * Holds the field values of one PIM item in a table keyed by field id. Each entry is a
 * PIMFieldData list of PIMFieldValue objects, and each value carries an attribute bit mask. Public
 * add, set and get methods first ask the type's DataValidator to confirm the field and data type,
 * then check the value itself, and only then reach the private helpers that build, store or read a
 * PIMFieldValue. Adds, sets and removals change the table under the object's lock and raise the
 * modified flag until resetModified clears it.
 */
package com.galrara.pim.data;

import com.galrara.util.Array;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIMItem;

/**
 * A class which represents PIMData, such as a Contact, Event, or Todo
 * This has a Validator which is linked to it so that it knows which data is valid
 * to add or set here.
 * This implements a deepCopy operation so that a separate copy can be obtained.
 * <p>
 * This class is part of a hierarchy for all of the PIM classes.
 * The classes in this group are as follows :-
 * <p>
 * <pre>
 * DataValidator -> PIMData -> PIMFieldData -> PIMFieldValue
 *                        PIMFieldValidator
 * </pre>
 */
public final class PIMData
    {   
    /**
     * A private validator associated with this PIMData to ensure all fields are valid
     */
    private final DataValidator iValidator;

    /**
     * Maps field index (Integer) to PIMFieldData (Vector of field values)
     */
    private final Hashtable iFields;

    /**
     * Whether or not this PIMItem has been modified since last commit
     */
    private boolean iModified = true;

    /**
     * The type of PIMData this holds (see DataValidator.TYPE)
     */
    private final int iType;
    
    /**
     * Used for CATEGORY pseudo-field so categories can be stored.
     */
    public static final int KCATEGORIES = 0xFFFFFF;
    
    /**
     * Pseudo field for repeat rule
     */
    public static final int REPEAT_RULE = 4;
    
    /**
     * Pseudo field for dates only (not datetime or date_array)
     */
    public static final int KDATE_ARRAY = 6;
    
    /**
     * Pseudo field for exception dates
     */
    public static final int KEXCEPT_DATES = 256;
    
    /**
     * Pseudo constant for unlimited values for a field
     */
    public static final int UNLIMITED = -1;

    /**
     * Creates an empty PIMdata with the specified datavalidator
     * The validator is retrieved fron the DataValidator factory
     * Part of PIMData group
     */
    public PIMData(int aType)
        {
        // The validator is fetched from the factory by type, and the type is kept as well so
        // deepCopy can fetch the same validator for the copy.
        iValidator = DataValidator.getDataValidator(aType);
        iFields = new Hashtable();
        iType = aType;
        }

    /**
     * Contructor that is only used from deepCopy
     */
    private PIMData(int aType, Hashtable aInitialData)
        {
        // Takes ownership of the supplied table as it is; deepCopy passes a freshly built one, so
        // the two items never share field entries.
        iValidator = DataValidator.getDataValidator(aType);
        iFields = aInitialData;
        iType = aType;
        }

    /**
     * Returns the validator for this PIMData
     * Part of PIMData group
     */
    public DataValidator validator()
        {
        return iValidator;
        }

    /**
     * Creates a deep copy of this PIMData and all its sub-objects
     * Part of the PIMData group
     */
    public PIMData deepCopy()
        {
        // Presized to the current number of fields, since every entry is copied.
        Hashtable cpyFields = new Hashtable(iFields.size());

        // Each field list is copied through PIMFieldData.deepCopy, which in turn copies every
        // value, so later edits on the copy do not reach this item and the reverse.
        Enumeration theDataKeyEnum = iFields.keys();
        while (theDataKeyEnum.hasMoreElements())
            {
            Integer theKeyObj = (Integer) theDataKeyEnum.nextElement();
            int theKey = theKeyObj.intValue();
            PIMFieldData data = (PIMFieldData) iFields.get(theKeyObj);
            PIMFieldData cpyData = data.deepCopy();
            cpyFields.put(new Integer(theKey), cpyData);
            }

        // The copy is built with the private constructor, so its modified flag starts at true
        // whatever this item's flag is.
        return new PIMData(iType, cpyFields);
        }

    /**    
     * This is a private method to add a field (Attribute) to the contact
     */
    private void addFieldValue(int aField, int aAttributes, Object aValue)
      {
      // The room check, attribute filtering and insertion happen under one lock, so two concurrent
      // adds through this method cannot both pass the room check for the last free slot of a
      // field.
      synchronized(this)
         {
         // checks if the field currently has room (throws exception if not)
         ensureFieldHasRoom(aField);

         //check the attributes we're asking to add are valid
         aAttributes = makeValidAttributes(aField, aAttributes);

         // creates a new fieldvalue to hold our data
         PIMFieldValue newValue = new PIMFieldValue(aValue, aAttributes);

         // gets the data for the given field from the "iFields" vector
         PIMFieldData pimValue = getFieldData(aField);

         // if there is no entry for this field currently - create one
         if (pimValue == null)
            {
            // The first value for a field creates its list. removeValue later empties lists but
            // never deletes them from the table, which is why getFields and getAllFields can give
            // different answers.
            pimValue = new PIMFieldData();
            iFields.put(new Integer(aField), pimValue);
            }

         // adds the field to the relavent PIMFieldData structure
         pimValue.addFieldValue(newValue);
         // ensures that we know this item has been modified
         iModified = true;
         }
      }

   /**
    * Ensures that for the given field there is room for it.
    * throws FieldFullException if not
    */
   public void ensureFieldHasRoom(int aField)
      {
      // get the PIMFieldData for the given field
      PIMFieldData pimValue = getFieldData(aField);
      
      // if the PIMFieldData exists (i.e. there are already elements for
      // the field)
      if(pimValue != null)
         {
         // Find out how many values the field can have at a maximum
         int maxNumValuesPerField = iValidator.maxValues(aField);

         // if the maximum number of values is != -1 (unlimited) then
         // we need to check if the current number of values is greater
         // than the maximum is allowed.
         if (maxNumValuesPerField != PIMData.UNLIMITED)
            {
            // A count already at or above the limit rejects the new value; e.g. with a maximum of
            // 2, two stored values throw and one stored value passes. With no entry for the field
            // nothing is counted here.
            if (pimValue.numFieldValues() >= maxNumValuesPerField)
               throw new FieldFullException("Field is full: " + aField + " max=" + maxNumValuesPerField + " current=" + pimValue.numFieldValues(), aField);
            }
         }

      }
   
    /**    
     * This is a private method to set a field's value for a given index
     */
    private void setFieldValue(int aField, int aIndex, int aAttributes, Object aValue)
        {
        //check the attributes we're asking to add are valid
        aAttributes = makeValidAttributes(aField, aAttributes);

        // Filtering the attributes and building the value touch only the validator and the
        // arguments, so they run before the lock is taken.
        PIMFieldValue newValue = new PIMFieldValue(aValue, aAttributes);

        // Lookup, range check and replacement are done together so a concurrent removeValue cannot
        // shrink the list between the index check and the write.
        synchronized(this)
            {
            // gets the PIMFieldData for the given indexed value.
            PIMFieldData data = getFieldData(aField);
            // Checks that the index is within range
            ensureFieldHasIndex(data, aIndex, "setFieldValue");
            // Overwrites the field value by setting it at the given index
            data.setFieldValue(newValue, aIndex);
            // ensures that we know that this item has been modified
            iModified = true;
            }
        }

    /**
     * This is used to return an object that corresponds to the supplied field and index
     */
    private Object getFieldValue(int aField, int aIndex)
        {
        // gets the PIMFieldData for the given indexed value.
        PIMFieldData data = getFieldData(aField);
        // Checks that the index is within range
        ensureFieldHasIndex(data, aIndex, "getFieldValue");
        // return the value
        return data.getFieldValue(aIndex).getValue();
        }

    /**
     * This is used to return the fields for a PIMData item
     */
    public PIMFieldData getFieldData(int aField)
        {
        // Returns null when the field has never had a value added; ensureFieldHasIndex and
        // countValues treat that null as zero values.
        return (PIMFieldData) iFields.get(new Integer(aField));
        }

    /**
     * This is used to return all the field data entries for a PIMData item
     */
    public int[] getAllFields()
        {
        // Collects every key in the table, including fields whose lists removeValue has emptied;
        // the order follows the Hashtable enumeration and is not sorted.
        Vector vector = new Vector();
        Enumeration fieldEnumerator = iFields.keys();
        
        while(fieldEnumerator.hasMoreElements())
            {
            Integer field =(Integer)fieldEnumerator.nextElement();
            vector.addElement(field);
            }
        
        return Array.vectorToIntArray(vector);
        }
    /**
     * This takes a set of attributes and removes any which are not valid for the given field
     * Any overlapping attributes are kept from - aAttributes.
     * returns an integer mask of the filtered Attributes.
     */
    private int makeValidAttributes(int aField, int aAttributes)
        {
        int[] theSupportedAttributes;
        int theMask = 0;
        try
            {
            // When the validator throws IllegalArgumentException for a field with no supported
            // attributes, the result is mask 0, so every requested attribute is dropped.
            theSupportedAttributes = iValidator.getSupportedAttributes(aField);
            }
        catch(IllegalArgumentException ex)
            {
            // this occurs if the field is valid but has no supported
            // attributes.
            return 0;
            }
        
        int theLength = theSupportedAttributes.length;
        // Builds the union of the supported attribute bits, then keeps only the requested bits
        // inside it; e.g. supported {1, 4} gives mask 5, so a request of 7 is stored as 5.
        for(int i=0; i < theLength; ++i)
            {
            theMask |= theSupportedAttributes[i];
            }
        
        return (aAttributes & theMask);
        }

    /**
     * Ensures that the field has an index
     */
    private void ensureFieldHasIndex(PIMFieldData aPimFieldData, int aIndex, String aDebugString)
        {
        // A missing list and an empty list get different messages, but both raise
        // IndexOutOfBoundsException, so get, set, remove and getAttributes all fail the same way.
        if ((aPimFieldData == null) || (aPimFieldData.numFieldValues() == 0))
            throw new IndexOutOfBoundsException(aDebugString + ": There are no values for this field " + (aPimFieldData == null ? "aPimFieldData==null" : "aPimFieldData.numFieldValues()==0"));
        // Valid indexes run from 0 to the count minus one; e.g. with 3 stored values, index 3 or
        // -1 throws.
        if ((aIndex < 0) || (aIndex >= aPimFieldData.numFieldValues()))
            throw new IndexOutOfBoundsException(aDebugString + ": Index is out of range index=" + aIndex);
        }

    /**
     * This ensures that a given Object is not null
     * throws NullPointerException if aObject is null
     */
    private void ensureNotNull(Object aObject, String aMessage)
        {
        if (aObject == null)
            throw new NullPointerException(aMessage);
        }

    /**
     * Ensures that the given binary data is valid
     */
    private byte[] ensureValidBinary(byte[] aBinary, int aOffset, int aLength)
        {
        // Offset must be non-negative, length positive and offset plus length within the array;
        // e.g. a 10-byte array accepts offset 2 with length 8 but rejects offset 3 with length 8.
        ensureNotNull(aBinary, "Binary data is null");
        if ((aOffset < 0) || ((aOffset + aLength) > aBinary.length) || (aLength <= 0))
            throw new IllegalArgumentException("Binary data offset/length invalid");
        byte[] data;
        // A shorter slice is copied into a new array of exactly aLength bytes. Otherwise the
        // checks above force offset 0 and the full length, and the caller's array itself is the
        // one stored.
        if (aLength < aBinary.length)
            {
            data = new byte[aLength];
            System.arraycopy(aBinary, aOffset, data, 0, aLength);
            }
        else
            data = aBinary;
        return data;
        }

    /**
     * Ensures that the String Array is valid for the given field
     */
    private void ensureValidStringArray(String[] aArray, int aField)
        {
        ensureNotNull(aArray, "Can't add/set a null String array");
        // The array length must equal the validator's size for this field exactly, neither shorter
        // nor longer.
        int allowedSize = iValidator.stringArraySize(aField);
        if (allowedSize != aArray.length)
            throw new IllegalArgumentException("Can't add a String array with an illegal length");
        // ensures that at least one of the String array elements is NOT null
        for (int i=0; i<aArray.length; i++)
            {
            // Returns as soon as one element is non-null; e.g. a size-5 array with only element 2
            // set passes, while an all-null array falls through to the throw.
            if (aArray[i] != null)
                return;
            }
        throw new IllegalArgumentException("All elements in the String Array for field " + aField + " are not allowed to be null");
        }

    /**
     * Add a byte[] to the contact with associated attributes
     * attribute applies to the entire binary value, not to a single byte.
     * removes attributes which are not appropriate
     * adds the value
     */
    public void addBinary(int aField, int aAttributes, byte[] aValue, int aOffset, int aLength)
         {
         // Field and data type are checked before the byte range, so a wrong field is reported
         // before any offset or length problem. The attribute mask applies to the whole stored
         // array.
         iValidator.ensureValidFieldAndDataType(aField, PIMItem.BINARY);
         byte[] value = ensureValidBinary(aValue, aOffset, aLength);
         addFieldValue(aField, aAttributes, value);
         }

    /**
     * Add a boolean to the contact with associated attributes
     * removes attributes which are not appropriate
     * adds the value
     */
    public void addBoolean(int aField, int aAttributes, boolean aValue)
      {
      iValidator.ensureValidFieldAndDataType(aField, PIMItem.BOOLEAN);
      // Booleans, dates and ints are boxed so every value fits the Object held by PIMFieldValue;
      // the matching getter casts and unboxes it.
      addFieldValue(aField, aAttributes, new Boolean(aValue));
      }

    /**
     * Add a date to the contact with associated attributes
     * removes attributes which are not appropriate
     * adds the value
     */
    public void addDate(int aField, int aAttributes, long aValue)
      {
      iValidator.ensureValidFieldAndDataType(aField, PIMItem.DATE);
      // The date is stored as a Long, which getDate casts back and unboxes.
      addFieldValue(aField, aAttributes, new Long(aValue));
      }

    /**
     * Add a int to the contact for the given field
     * removes attributes which are not appropriate
     * adds the value
     */
     public void addInt(int aField, int aAttributes, int aValue)
      {
      iValidator.ensureValidFieldAndDataType(aField, PIMItem.INT);
      // The int is checked against the field's allowed values after the type check and before any
      // room check or storage.
      iValidator.ensureValidInt(aField, aValue);
      addFieldValue(aField, aAttributes, new Integer(aValue));
      }

    /**
     * Add a String to the contact with associated attributes
     * removes attributes which are not appropriate
     * adds the value
     */
    public void addString(int aField, int aAttributes, String aValue)
         {
         iValidator.ensureValidFieldAndDataType(aField, PIMItem.STRING);
         // A null string is refused before the room check, so it never takes a slot in the field.
         ensureNotNull(aValue, "Can't add a null String");
         addFieldValue(aField, aAttributes, aValue);
         }

    /**
     * Add a String[] to the contact with associated attributes
     * removes attributes which are not appropriate
     * adds the value
     */
    public void addStringArray(int aField, int aAttributes, String[] aValue)
        {
        iValidator.ensureValidFieldAndDataType(aField, PIMItem.STRING_ARRAY);
        // The array shape is checked first, then the caller's array is handed to addFieldValue as
        // the stored value.
        ensureValidStringArray(aValue, aField);
        addFieldValue(aField, aAttributes, aValue);
        }

    /**
     * Returns the number of values contained in a field.
     * (returns 0 for an empty field. Non-zero otherwise)
     */
    public int countValues(int aField)
        {
        // A field with no entry counts as 0, but the supported-field check still runs, so an
        // unsupported field throws rather than returning 0.
        PIMFieldData vals = getFieldData(aField);
        iValidator.ensureSupportedField(aField);
        return (vals == null ? 0 : vals.numFieldValues());
        }

    /**
     * Returns the attributes of the value identified by field and index
     */
    public int getAttributes(int aField, int aIndex)
        {
        // Only field support is checked, not the data type, so this works for values of any type.
        iValidator.ensureSupportedField(aField);
        PIMFieldData data = getFieldData(aField);
        ensureFieldHasIndex(data, aIndex, "getAttributes");
        // Returns the filtered mask stored with the value, which can differ from the mask the
        // caller passed when adding or setting.
        return data.getFieldValue(aIndex).getAttributes();
        }

    /**
     * Returns the value of the binary field, identified by field and index
     * Part of Contact group
     */
   public byte[] getBinary(int aField, int aIndex)
       {
       iValidator.ensureValidFieldAndDataType(aField, PIMItem.BINARY);
       // The cast relies on every value in a BINARY field having been stored through addBinary or
       // setBinary after the same type check.
       return (byte[]) getFieldValue(aField, aIndex);
       }

    /**
     * Returns the value of the boolean field, identified by field and index
     * Part of Contact group
     */
    public boolean getBoolean(int aField, int aIndex)
        {
        iValidator.ensureValidFieldAndDataType(aField, PIMItem.BOOLEAN);
        // Unboxes the Boolean stored by addBoolean or setBoolean.
        return ((Boolean) getFieldValue(aField, aIndex)).booleanValue();
        }

    /**
     * Returns the value of the date field, identified by field and index
     * Part of Contact group
     */
    public long getDate(int aField, int aIndex)
        {
        iValidator.ensureValidFieldAndDataType(aField, PIMItem.DATE);
        // Unboxes the Long that addDate or setDate stored for this date.
        return ((Long) getFieldValue(aField, aIndex)).longValue();
        }


    /**
     * Returns an array of field ids which have at least one value in this item
     */
    public int[] getFields()
        {
        // Unlike getAllFields, keys whose lists removals have emptied are skipped, so only fields
        // holding at least one value are returned.
        Vector vector = new Vector();
        Enumeration fieldEnumerator = iFields.keys();
        
        while(fieldEnumerator.hasMoreElements())
            {
            Integer field =(Integer)fieldEnumerator.nextElement();
            PIMFieldData fields = getFieldData(field.intValue());
            if (fields.numFieldValues() > 0) 
                {
                vector.addElement(field);
                }
            }
        
        return Array.vectorToIntArray(vector);
        }

    /**
     * Returns the value of the int field, identified by field and index
     * Part of Contact group
     */
    public int getInt(int aField, int aIndex)
        {
        iValidator.ensureValidFieldAndDataType(aField, PIMItem.INT);
        // Unboxes the Integer that addInt or setInt stored after its range check.
        return ((Integer) getFieldValue(aField, aIndex)).intValue();
        }

    /**
     * Returns the value of the String field, identified by field and index
     * Part of Contact group
     */
    public String getString(int aField, int aIndex)
        {
        iValidator.ensureValidFieldAndDataType(aField, PIMItem.STRING);
        return (String) getFieldValue(aField, aIndex);
        }

    /**
     * Returns the value of the String[] field, identified by field and index
     * Part of Contact group
     */
    public String[] getStringArray(int aField, int aIndex)
        {
        iValidator.ensureValidFieldAndDataType(aField, PIMItem.STRING_ARRAY);
        // Returns the stored array as it was added or set, after the same STRING_ARRAY type check.
        return (String[]) getFieldValue(aField, aIndex);
        }

    /**
     * Removes the value identified by the supplied field and index
     * part of the unified UI (do not need to know type in advance)
     */
    public void removeValue(int aField, int aIndex)
         {
         // Removal shifts later values down one place, so any index a caller holds for this field
         // moves. The list stays in the table even when it becomes empty.
         iValidator.ensureSupportedField(aField);
         synchronized(this)
            {
            PIMFieldData data = getFieldData(aField);
            ensureFieldHasIndex(data, aIndex, "removeValue");
            data.removeFieldValue(aIndex);
            iModified = true;
            }
         }
     
    /**
     * Sets the byte[] value of the binary field identified by field and index
     * to the given value. The value is present in aValue[aOffset .. aOffset + aLength]
     * Throws IndexOutOfBoundsException if the index is specified incorrectly
     */
    public void setBinary(int aField, int aIndex, int aAttributes, byte[] aValue, int aOffset, int aLength)
         {
         iValidator.ensureValidFieldAndDataType(aField, PIMItem.BINARY);
         byte[] value = ensureValidBinary(aValue, aOffset, aLength);
         // Same slice rules as addBinary, but the index must already exist, since set never grows
         // a field.
         setFieldValue(aField, aIndex, aAttributes, value);
         }

    /**
     * Sets the boolean value of the boolean field identified by field and index
     * to the given value.
     * Throws IndexOutOfBoundsException if the index is specified incorrectly
     */
    public void setBoolean(int aField, int aIndex, int aAttributes, boolean aValue)
        {
        iValidator.ensureValidFieldAndDataType(aField, PIMItem.BOOLEAN);
        // Set methods replace an existing index and make no room check, because the number of
        // values does not change.
        setFieldValue(aField, aIndex, aAttributes, new Boolean(aValue));
        }

    /**
     * Sets the long value of the date field identified by field and index
     * to the given value.
     * Throws IndexOutOfBoundsException if the index is specified incorrectly
     */
    public void setDate(int aField, int aIndex, int aAttributes, long aValue)
        {
        iValidator.ensureValidFieldAndDataType(aField, PIMItem.DATE);
        setFieldValue(aField, aIndex, aAttributes, new Long(aValue));
        }

     /**
     * Sets the int value of the int field identified by field and index
     * to the given value.
     * Throws IndexOutOfBoundsException if the index is specified incorrectly
     */
    public void setInt(int aField, int aIndex, int aAttributes, int aValue)
        {
        iValidator.ensureValidFieldAndDataType(aField, PIMItem.INT);
        iValidator.ensureValidInt(aField, aValue);
        // Applies the same allowed-value check as addInt before replacing the value at the index.
        setFieldValue(aField, aIndex, aAttributes, new Integer(aValue));
        }

    /**
     * Sets the String value of the String field identified by field and index
     * to the given value.
     * Throws IndexOutOfBoundsException if the index is specified incorrectly
     */
    public void setString(int aField, int aIndex, int aAttributes, String aValue)
        {
        iValidator.ensureValidFieldAndDataType(aField, PIMItem.STRING);
        // Null is refused here as in addString, before any lookup of the index.
        ensureNotNull(aValue, "Can't set a null String");
        setFieldValue(aField, aIndex, aAttributes, aValue);
        }

    /**
     * Sets the String[] value of the String[] field identified by field and index
     * to the given value. (String[] length must be correct for Element)
     * Throws IndexOutOfBoundsException if the index is specified incorrectly
     */
    public void setStringArray(int aField, int aIndex, int aAttributes, String[] aValue)
        {
        iValidator.ensureValidFieldAndDataType(aField, PIMItem.STRING_ARRAY);
        // The new array must satisfy the same length and non-null rules as one passed to
        // addStringArray.
        ensureValidStringArray(aValue, aField);
        setFieldValue(aField, aIndex, aAttributes, aValue);
        }

    /**
     * Returns whether the data associated with this PIMdata has changed since the  
     * data was last committed to the store
     * Part of PIMData group
     */
    public boolean isModified()
        {
        // True for a new item, for any copy made by deepCopy, and after any add, set or removal
        // since the last resetModified.
        return iModified;
        }

    /**
     * Re-sets the flag to indicate that the data associated with this PIMData is no longer considered
     * modified
     * Part of PIMData group
     */
    public void resetModified()
        {
        // Called once the data has been written to the store; later adds, sets or removals raise
        // the flag again.
        iModified = false;
        }

    }
