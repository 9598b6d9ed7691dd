/*
 * Turns the factory's field validators for one PIM list type into the checks that list code calls
 * before reading or writing items. The private constructor fetches the type's validators from
 * SymbianPIMCustomizerFactory.getInstance() and splits them by value count. A count of zero means
 * unsupported, anything else means supported, and only supported validators are kept for lookup.
 * getDataValidator creates and caches one instance per type on first request, so the factory is
 * consulted once per type. The ensure methods throw UnsupportedFieldException for a known but
 * unsupported field and IllegalArgumentException for anything else invalid.
 */
package com.galrara.pim.data;

import com.galrara.pim.SymbianPIMCustomizerFactory;
import com.galrara.util.Array;

import java.util.Vector;

import javax.microedition.pim.PIM;
import javax.microedition.pim.UnsupportedFieldException;

/*
* Validates fields, values and attributes of a PIM list type against the field
* validators supplied by the PIMCustomizerFactory. One shared instance exists per
* list type (contacts, events, to-dos and repeat rules).
*/
public final class DataValidator
{
    private static DataValidator sEventDataValidator;
    private static DataValidator sContactDataValidator;
    private static DataValidator sToDoDataValidator;
    private static DataValidator sRepeatRuleDataValidator;

    /**
     * Supported field ids in factory order; filled once in the constructor, and getSupportedFields
     * hands out copies rather than this array.
     */
    private final int[] iSupportedFields;
    /**
     * Fields with a zero count; their validators are dropped, so only this list lets
     * ensureSupportedField tell them apart from fields unknown to the list.
     */
    private final int[] iUnSupportedFields;
    /**
     * Validators of supported fields only; the element objects are the ones the factory returned
     * and are shared with its cache.
     */
    private PIMFieldValidator[] iPIMFieldValidatorsArray;
    private final int iType;
    /* Instances are obtained through getDataValidator.
    */
    private DataValidator(int aType)
    {
        iType = aType;
        PIMFieldValidator[] validators = SymbianPIMCustomizerFactory.getInstance().getFieldValidatorArray(iType);

        Vector supportedFields = new Vector();
        Vector unSupportedFields = new Vector();

        Vector validValidators = new Vector();

        // Whatever getMaxValues() reports decides the split: a field reporting 0 is only recorded
        // as unsupported, and any other value, including a negative one, keeps both the field and
        // its validator.
        for (int i = 0; i < validators.length; i++)
        {
            PIMFieldValidator validator = validators[i];
            // A maximum of zero values marks an unsupported field
            if (validator.getMaxValues() == 0)
            {
                unSupportedFields.addElement(new Integer(validator.getField()));
            }
            else
            {
                supportedFields.addElement(new Integer(validator.getField()));
                validValidators.addElement(validator);
            }
        }

        // Array.vectorToIntArray turns the Integer vectors into int arrays for the later
        // containsInt checks.
        iSupportedFields = Array.vectorToIntArray(supportedFields);
        iUnSupportedFields = Array.vectorToIntArray(unSupportedFields);
        PIMFieldValidator[] array = new PIMFieldValidator[validValidators.size()];
        validValidators.copyInto(array);
        iPIMFieldValidatorsArray = array;
    }

    public static DataValidator getDataValidator(int aType)
    {
        // Each type's instance is created on first request and reused afterwards; an unknown type
        // falls through to the IllegalArgumentException at the end.
        if (aType == PIM.EVENT_LIST)
        {
            if (sEventDataValidator == null)
            {
                sEventDataValidator = new DataValidator(aType);
            }

            return sEventDataValidator;
        }

        if (aType == PIM.CONTACT_LIST)
        {
            if (sContactDataValidator == null)
            {
                sContactDataValidator = new DataValidator(aType);
            }

            return sContactDataValidator;
        }

        if (aType == PIM.TODO_LIST)
        {
            if (sToDoDataValidator == null)
            {
                sToDoDataValidator = new DataValidator(aType);
            }

            return sToDoDataValidator;
        }

        // repeat rules
        if (aType == PIMData.REPEAT_RULE)
        {
            // The repeat-rule type, the same value that
            // SymbianPIMCustomizerFactory.getFieldValidatorArray dispatches on.
            if (sRepeatRuleDataValidator == null)
            {
                sRepeatRuleDataValidator = new DataValidator(aType);
            }

            return sRepeatRuleDataValidator;
        }

        throw new IllegalArgumentException("getDataValidator: Illegal type: " + aType);

    }

    /**
    *   Returns the PIMFieldValidator instance for the field.
    */
    public PIMFieldValidator getFieldValidator(int aField)
    {
        // A linear scan returns the first validator with a matching field id. Any field absent
        // from the supported validators, including an unsupported one, throws
        // IllegalArgumentException, which is why the public checks run ensureSupportedField first.
        for (int i = 0; i < iPIMFieldValidatorsArray.length; i++)
        {
            PIMFieldValidator fieldData = iPIMFieldValidatorsArray[i];
            if (aField == fieldData.getField())
            {
                return iPIMFieldValidatorsArray[i];
            }
        }

        throw new IllegalArgumentException("PIMFieldValidator not found for field " + aField);
    }

    /**
        Returns the data type (DATATYPE) or the maximum number of values (MAXVALUES) of the field.
    */
    public int getFieldDataValue(int aField, int aValueToGet)
    {
        // Runs before the lookup so that an unsupported field surfaces as
        // UnsupportedFieldException rather than as the lookup's IllegalArgumentException.
        ensureSupportedField(aField);
        PIMFieldValidator fieldValidator = getFieldValidator(aField);

        // DATATYPE yields the data type and MAXVALUES the value count, which can be negative for
        // fields built with UNLIMITED; any other selector throws.
        switch (aValueToGet)
        {
        case PIMFieldValidator.DATATYPE:
            return fieldValidator.getDataType();

        case PIMFieldValidator.MAXVALUES:
            return fieldValidator.getMaxValues();

        default:
            throw new IllegalArgumentException("getFieldDataValue: Invalid value to get: " + aValueToGet);
        }
    }


    /**
        Ensures that the field is supported and has the given data type.
    */
    public void ensureValidFieldAndDataType(int aField, int aDataType)
    {
        int datatype = getFieldDataValue(aField, PIMFieldValidator.DATATYPE);

        if (aDataType != datatype)
        {
            throw new IllegalArgumentException("Field " + aField + " is type " + datatype + " not " + aDataType);
        }
    }

    /**
        Test if the integer  is valid for the specified field id. That is this method ensures that
        the value is one of the valid values specified by the PIMFieldValidator
    */
    public void ensureValidInt(int aField, int aValue)
    {
        ensureSupportedField(aField);

        PIMFieldValidator fieldValidator = getFieldValidator(aField);

        // An explicit list of allowed values takes precedence over the mask
        int[] allowedValues = fieldValidator.getAllowedValues();

        // Check that the value is allowed
        if (allowedValues.length > 0)
        {
            // Membership test: with the default to-do PRIORITY list of 0 to 9, a value of 5
            // returns and 12 throws.
            if (Array.containsInt(allowedValues, aValue))
            {
                return;
            }
            else
            {
                throw new IllegalArgumentException("Value " + aValue + " is not valid for field " + aField);
            }
        }
        else
        {
            int mask = fieldValidator.getAllowedValuesMask();

            // A zero mask places no restriction on the value
            if (mask == 0)
            {
                return;
            }

            // The value may use only bits set in the mask. With mask 0110 in binary, 0010 passes,
            // but 1010 fails because 1010 & 0110 gives 0010, which differs from the value; zero
            // always passes.
            if ((aValue & mask) != aValue)
            {
                throw new IllegalArgumentException("Value " + aValue + " is not valid for field " + aField);
            }
        }
    }

    /**
        Test that the field passed as a parameter is valid for the pim item.
        This method is mostly a method added to keep track of the error messages passed to the user
        "This field is not supported"
    */
    public void ensureSupportedField(int aField)
    {
        // Unsupported fields are tested first, so a field the factory lists with a zero count
        // reports UnsupportedFieldException. A field in neither list, such as one from another
        // list type, raises IllegalArgumentException.
        if (Array.containsInt(iUnSupportedFields, aField))
        {
            throw new UnsupportedFieldException("Field is not supported in this PIMList ", aField);
        }
        else if (!Array.containsInt(iSupportedFields, aField))
        {
            throw new IllegalArgumentException("Field is not valid for this PIMList " + aField);
        }
    }

    /**
        Test that the given attribute is valid for this DataValidator (PIMList). That means at least one of the
        fields in this validator contains this attribute in its supported attribute array.
        However, this does not mean that the field/attribute combination is supported. If it is not a valid
        attribute, an IllegalArgument is thrown. If the attribute is valid, but there are no fields for which
        it is an allowable attribute, an UnsupportedField exception is thrown.
    */
    public void ensureSupportedAttribute(int aAttribute)
    {
        // The factory's legal attributes are checked first. For event and to-do lists that list is
        // empty, so every attribute is illegal, and for the repeat-rule type the factory call
        // itself throws IllegalArgumentException.
        int[] legalAttributes = SymbianPIMCustomizerFactory.getInstance().getLegalAttributes(iType);

        if (!Array.containsInt(legalAttributes, aAttribute))
        {
            throw new IllegalArgumentException("Attribute " + aAttribute + " not legal in this PIMList");
        }

        int[] fields = getSupportedFields();

        int length = fields.length;
        // Scans supported fields in factory order and returns at the first one whose attributes
        // include this one; for contacts, ATTR_FAX is found on TEL. Reaching the end means the
        // attribute is legal but no supported field accepts it.
        for (int i = 0; i < length; i++)
        {
            PIMFieldValidator fieldValidator = getFieldValidator(fields[i]);
            int[] attributes = fieldValidator.getSupportedAttributes();

            if (Array.containsInt(attributes, aAttribute))
            {
                return;
            }
        }

        throw new UnsupportedFieldException("Attribute " + aAttribute + " not supported in this PIMList");
    }

    public int[] getSupportedArrayElements(int aStringArrayField)
    {
        ensureSupportedField(aStringArrayField);

        PIMFieldValidator fieldValidator = getFieldValidator(aStringArrayField);
        // Get the valid elements of the string array
        return fieldValidator.getStringArrayMask();
    }

    public int stringArraySize(int aStringArrayField)
    {
        int[] stringArray = getSupportedArrayElements(aStringArrayField);
        // The size is the number of entries in the array from getSupportedArrayElements, so this
        // method throws in the same cases.
        return stringArray.length;
    }

    public int[] getSupportedAttributes(int aField)
    {
        ensureSupportedField(aField);

        PIMFieldValidator fieldValidator = getFieldValidator(aField);

        return fieldValidator.getSupportedAttributes();
    }

    public boolean isSupportedAttribute(int aField, int aAttribute)
    {
        int[] supportedAttributes;
        try
        {
            // A field that is not valid for this list makes getSupportedAttributes throw
            // IllegalArgumentException, and one that the list does not support
            // UnsupportedFieldException; both are reported here as false.
            supportedAttributes = getSupportedAttributes(aField);
        }
        catch (IllegalArgumentException iae)
        {
            return false;
        }
        catch (UnsupportedFieldException ufe)
        {
            return false;
        }
        return Array.containsInt(supportedAttributes, aAttribute);
    }

    public int[] getSupportedFields()
    {
        // A copy is returned so callers cannot change iSupportedFields, which ensureSupportedField
        // and ensureSupportedAttribute rely on.
        int length = iSupportedFields.length;
        int[] array = new int[length];
        System.arraycopy(iSupportedFields, 0, array, 0, length);
        return array;
    }

    public boolean isSupportedField(int aField)
    {
        try
        {
            // Either failure from ensureSupportedField means the field is not supported here,
            // whether it is known but unsupported or unknown.
            ensureSupportedField(aField);
        }
        catch (IllegalArgumentException iae)
        {
            return false;
        }
        catch (UnsupportedFieldException ufe)
        {
            return false;
        }

        return true;
    }

    public int maxValues(int aField)
    {
        // Reuses MAXVALUES of getFieldDataValue, so it runs the same field checks and can return
        // -1 for fields given UNLIMITED.
        return getFieldDataValue(aField, PIMFieldValidator.MAXVALUES);
    }
}
