/*
 * Contact item that leaves a value added or set with the PREFERRED attribute as the only preferred
 * value of its field. Each add and set method first lets the generic item store the value with its
 * attributes. It then calls checkPreferredIndex, which acts only when those attributes include
 * PREFERRED and clears that bit from every other value of the same field. getPreferredIndex reads
 * the same bit back and returns the first flagged index.
 */
package com.galrara.pim;

import com.galrara.pim.data.PIMFieldData;
import com.galrara.pim.data.PIMFieldValue;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

public final class ContactImpl extends PIMItemImpl implements Contact
	{
	public ContactImpl(PIMList aList)
		{
		super(PIM.CONTACT_LIST, aList, UID, REVISION);
		}

	/**
	 * Runs after the value is already stored, so the target value carries PREFERRED from its own
	 * attributes and only the other values need clearing. An index of -1 means the value just
	 * appended, which is the last one. For example, with three values after an add, valueToPrefer
	 * is 2, so indexes 0 and 1 lose PREFERRED while their other attribute bits stay as they were.
	 */
	private void checkPreferredIndex(int aField, int aIndex, int aAttributes)
		{
		if((aAttributes & ATTR_PREFERRED) == 0)
			{
			// attributes don't contain PREFERRED then just return
			return;
			}

		// now the attributes contain preferred so this index must
		// become the PREFERRED one!
		PIMFieldData data = iData.getFieldData(aField);
		int numArray = data.numFieldValues();

		int valueToPrefer = (aIndex == -1) ? (numArray - 1) : aIndex;
		for(int count = 0; count < numArray; count++)
			{
			if(count != valueToPrefer)
				{
				PIMFieldValue value = data.getFieldValue(count);
				int attributes = value.getAttributes();
				if((attributes & ATTR_PREFERRED) != 0)
					{
					// this attribute was also PREFERRED so remove the
					// attribute  from here
					attributes = attributes & ~ATTR_PREFERRED;
					value.setAttributes(attributes);
					}
				}
			}
		}

	public int getPreferredIndex(int aField)
		{
		// The field is validated before the lookup, and a supported field with no stored data
		// yields -1.
		iData.validator().ensureSupportedField(aField);

		PIMFieldData data = iData.getFieldData(aField);
		if(data == null)
			{
			return -1;
			}

		int numArray = data.numFieldValues();

		// The scan goes from index 0 and stops at the first flagged value, so if several values
		// were flagged the lowest index wins.
		for(int count = 0; count < numArray; count++)
			{
			PIMFieldValue value = data.getFieldValue(count);
			int attributes = value.getAttributes();
			if((attributes & ATTR_PREFERRED) != 0)
				{
				// this attribute was PREFERRED so return it
				return count;
				}
			}

		// no PREFERRED attributes
		return -1;
		}

	public void addBinary(int aField, int aAttribute, byte[] aData, int aOffset, int aLength)
		{
		super.addBinary(aField, aAttribute, aData, aOffset, aLength);
		// The index is -1 because add appends, so the new value is the last one of the field.
		checkPreferredIndex(aField, -1, aAttribute);
		}

	public void addBoolean(int aField, int aAttribute, boolean aData)
		{
		super.addBoolean(aField, aAttribute, aData);
		checkPreferredIndex(aField, -1, aAttribute);
		}

	public void addDate(int aField, int aAttribute, long aData)
		{
		super.addDate(aField, aAttribute, aData);
		checkPreferredIndex(aField, -1, aAttribute);
		}

	public void addInt(int aField, int aAttribute, int aData)
		{
		super.addInt(aField, aAttribute, aData);
		checkPreferredIndex(aField, -1, aAttribute);
		}

	public void addString(int aField, int aAttribute, String aData)
		{
		super.addString(aField, aAttribute, aData);
		checkPreferredIndex(aField, -1, aAttribute);
		}

	public void addStringArray(int aField, int aAttribute, String[] aData)
		{
		super.addStringArray(aField, aAttribute, aData);
		checkPreferredIndex(aField, -1, aAttribute);
		}

	public void setBinary(int aField, int aIndex, int aAttribute, byte[] aData, int aOffset, int aLength)
		{
		super.setBinary(aField, aIndex, aAttribute, aData, aOffset, aLength);
		// Set passes the real index, so the value replaced in place becomes the preferred one.
		checkPreferredIndex(aField, aIndex, aAttribute);
		}

	public void setBoolean(int aField, int aIndex, int aAttribute, boolean aData)
		{
		super.setBoolean(aField, aIndex, aAttribute, aData);
		checkPreferredIndex(aField, aIndex, aAttribute);
		}

	public void setDate(int aField, int aIndex, int aAttribute, long aData)
		{
		super.setDate(aField, aIndex, aAttribute, aData);
		checkPreferredIndex(aField, aIndex, aAttribute);
		}

	public void setInt(int aField, int aIndex, int aAttribute, int aData)
		{
		super.setInt(aField, aIndex, aAttribute, aData);
		checkPreferredIndex(aField, aIndex, aAttribute);
		}

	public void setString(int aField, int aIndex, int aAttribute, String aData)
		{
		super.setString(aField, aIndex, aAttribute, aData);
		checkPreferredIndex(aField, aIndex, aAttribute);
		}

	public void setStringArray(int aField, int aIndex, int aAttribute, String[] aData)
		{
		super.setStringArray(aField, aIndex, aAttribute, aData);
		checkPreferredIndex(aField, aIndex, aAttribute);
		}

	}
