/*
 * Describes the rules for one field: its id, data type, maximum value count, and restriction
 * arrays whose meaning depends on the type. In the general constructor the array lists allowed
 * values for INT fields, gives the element mask for STRING_ARRAY fields, and lists supported
 * attributes for any other type. Type-specific getters throw a RuntimeException when asked for
 * data that the field's type does not carry.
 */
package com.galrara.pim.data;

import javax.microedition.pim.PIMItem;

/**
 * A class which represents a PIMData field, such as a Contact field
 * It is linked to a DataValidator to ensure the data is as expected
 * Used internally by the DataValidator to store lists of this class
 * It has a number of properties including 
 * fieldId, dataType, maximumValues, allowedValues (if it is an int)
 * <p>
 * This class is part of a hierarchy for all of the PIM classes.
 * The classes in this group are as follows :-
 * <p>
 * <pre>
 * DataValidator -> PIMData -> PIMFieldData -> PIMFieldValue
 *                        PIMFieldValidator
 * </pre>
 */
public final class PIMFieldValidator
   {
   /**
    * Constant for determining the type of the field, e.g. STRING, BOOLEAN, INT
    */
   public static final int DATATYPE = 0;

   /**
    * Constant specifying the maximum number of valid values that this field can have
    */
   public static final int MAXVALUES = 1;

   /**
    * The field which is being validated
    */
   private final int iFieldId;

   /**
    * The data type of this field
    */
   private final int iDataType;

   /**
    * The maximum number of values that this field can have (UNLIMITED used for no limit)
    */
   private final int iMaxValues;

   /**
    * The valid values of this field if it is of type int
    * Otherwise an empty array
    */
   private int[] iAllowedValues = new int[0];
   
   /**
    * The attributes supported by this field; empty int array if none were given.
    */
   private int[] iSupportedAttributes = new int[0];
   /**
    * The allowed int mask if aDataType is INT
    */
   private int iAllowedValuesMask;
   
   /**
    * The allowed values for the String Arrays. 
    */
   private int[] iStringArrayMask = new int[0];
   
   /**
    * Creates a field with the given field, datatype and maximum number of values.
    * The allowed values is an empty array
    */
   public PIMFieldValidator(int aFieldId, int aDataType, int aMaxValues)
      {
      // Delegates with an empty restriction array, so the field gets no allowed int values, an
      // empty string-array mask or no supported attributes, depending on its type.
      this(aFieldId, aDataType, aMaxValues, new int[0]);
      }
   
   /**
    * Creates a field with the given field, datatype and maximum number of values.
    * The allowed values are the values in an int bit mask.
    * field must be of type INT.
    */
   public PIMFieldValidator(int aFieldId, int aDataType, int aMaxValues, int aAllowedValuesMask)
   {
   // For an INT field the delegated call stores an empty allowed-values list and the mask is then
   // set in addition. For any other type the constructor throws, so no object is returned.
   this(aFieldId, aDataType, aMaxValues, new int[0]);
   if(aDataType == PIMItem.INT)
       {
       iAllowedValuesMask = aAllowedValuesMask;
       }
       else
           {
           throw new IllegalArgumentException("Allowed values mask can only be set for INT types field=" + aFieldId);
           }
   }
   
   /**
    * Creates a field with the given field, datatype and maximum number of values,
    * plus either the list of allowed valuesininteger form or the list of allowed fields for
    * string fields.
    */
   public PIMFieldValidator(int aFieldId, int aDataType, int aMaxValues, int[] aRestriction1)
      {
      iFieldId = aFieldId;
      iDataType = aDataType;
      iMaxValues = aMaxValues;
      // A single array is routed by type; e.g. a BOOLEAN field given {1, 2} treats them as
      // supported attributes, while an INT field given the same array treats them as allowed
      // values.
      if (aDataType == PIMItem.INT)
         iAllowedValues = aRestriction1;
      else if(aDataType == PIMItem.STRING_ARRAY)
         {
         iStringArrayMask = aRestriction1;
         }
      else
         {
         iSupportedAttributes = aRestriction1;
         }        
      }
   
   /**
    * Creates a field for STRING_ARRAY types which have a list of supported Strings
    * and a list of supported attributes.
    * e.g. A STRING_ARRAY for an email (Address.EMAIL) may only support one line of the array
    */
   public PIMFieldValidator(int aFieldId, int aDataType, int aMaxValues, int[] aStringArrayMask, int[] aSupportedAttributes)
       {
       // The type is checked before any field is assigned, so a wrong type throws before anything
       // is stored.
       if(aDataType != PIMItem.STRING_ARRAY)
           {
           throw new IllegalArgumentException("String mask / attributes can only be set for STRING_ARRAY types field=" + aFieldId);
           }
       iStringArrayMask = aStringArrayMask;
       // Only this constructor gives a STRING_ARRAY field both a mask and supported attributes;
       // the four-argument form sets the mask alone.
       iSupportedAttributes = aSupportedAttributes;
       iFieldId = aFieldId;
       iDataType = aDataType;
       iMaxValues = aMaxValues;
       }
      

   /**
    * Returns the field category which this relates to
    */
   public int getField()
      {
      return iFieldId;
      }

   /**
    * Returns the data type for this field category
    */
   public int getDataType()
      {
      return iDataType;
      }
   
   /**
    * Returns the maximum number of values that are allowed for this field
    */
   public int getMaxValues()
      {
      return iMaxValues;
      }

   /**
    * Returns the list of allowed values for int data fields
    * Throws an Exception if the field is not int type
    */
   public int[] getAllowedValues()
      {
      // For a non-INT field this throws instead of returning the empty default list.
      if (iDataType != PIMItem.INT)
          {
         // Throw a Runtime Exception
          throw new RuntimeException("Allowed values can only be retrieved for INT types. field=" + iFieldId);
          }
      return iAllowedValues;
      }
   
   /**
    * Returns the mask of allowed values.
    * Throws a RuntimeException if the field data type is not INT
    */
   public int getAllowedValuesMask()
   {
   if (iDataType != PIMItem.INT)
      {
      // Throw a Runtime Exception
      throw new RuntimeException("Allowed value mask can only be retrieved for INT types. field=" + iFieldId);
      }
   // Stays 0 unless the mask constructor was used for an INT field.
   return iAllowedValuesMask;
   }
   
   /**
    * Returns the mask for valid String Arrays. Throws a Runtime Exception if not STRING_ARRAY
    */
   public int[] getStringArrayMask()
       {
       if (iDataType != PIMItem.STRING_ARRAY)
           {
          // Throw a Runtime Exception
           throw new RuntimeException("String array mask can only be retrieved for STRING_ARRAY types. field=" + iFieldId);
           }
       return iStringArrayMask;
       }
   
   /**
    * Returns the supported attribute values for this field
    */
   public int[] getSupportedAttributes()
       {
       // The field starts as an empty array, so this throws only if a constructor was given null;
       // a field with no attributes returns an empty array.
       if (iSupportedAttributes == null)
           {
        // Throw a Runtime Exception
        throw new RuntimeException("Supported attributes were not set. field=" + iFieldId);
           }
       return iSupportedAttributes;
       }
   }
