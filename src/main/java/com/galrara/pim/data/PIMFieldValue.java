/*
 * Pairs one stored value, held as a plain Object, with the bit mask of attributes that applies to
 * it. The value is fixed at construction while the attributes can be replaced later. deepCopy
 * rebuilds the value by its runtime type, so the copy shares no arrays with the original.
 */
package com.galrara.pim.data;

/**
 * This is a class which represents a single field value of PIMData
 * properties include
 * fieldValue of Object type and a list of attributes for that value
 * <p>
 * This class is part of a hierarchy for all of the PIM classes.
 * The classes in this group are as follows :-
 * <p>
 * <pre>
 * DataValidator -> PIMData -> PIMFieldData -> PIMFieldValue
 *                        PIMFieldValidator
 * </pre>
 */
public final class PIMFieldValue
   {
   /**
    * The actual data stored as an Object. This may be a String,
    * Long, Integer etc.
    */
   private final Object iValue;

   /**
    * The attributes for this field value.
    */
   private int iAttributes = 0;

   /**
    * Creates a PIMFieldValue with the supplied value and list of attributes
    * Part of PIMData group
    */
   PIMFieldValue(Object aValue, int aAttributes)
      {
      iValue = aValue;
      // The mask is stored as given; PIMData filters it against the field's supported attributes
      // before constructing the value.
      iAttributes = aAttributes;
      }

   /**
    * Gets the value for the field. This is not the whole PIMFieldData, just the
    * single value as an object 
    * Part of PIMData group
    */
   Object getValue()
      {
      return iValue;
      }

   /**
    * Gets the attributes for this fieldValue
    * Part of PIMData group
    */
   public int getAttributes()
      {
      return iAttributes;
      }

   /**
    * Sets the attributes for this field
    * Part of PIMData group
    */
   public void setAttributes(int aAttributes)
      {
      iAttributes = aAttributes;
      }

   /**
    * Copies this PIMFieldValue
    * along with its associated field object
    */
   PIMFieldValue deepCopy()
      {
      Object cpyVal = null;

      // Each recognised type is rebuilt as a new object, so boxed numbers and strings get fresh
      // instances rather than shared ones.
      if (iValue instanceof Integer)
         {
         cpyVal = new Integer(((Integer) iValue).intValue());
         }
      else if (iValue instanceof String)
         {
         cpyVal = new String((String) iValue);
         }
      else if (iValue instanceof Long)
         {
         cpyVal = new Long(((Long) iValue).longValue());
         }
      else if (iValue instanceof Boolean)
         {
         cpyVal = new Boolean(((Boolean) iValue).booleanValue());
         }
      else if (iValue instanceof String[])
         {
         String[] rawArr = (String[]) iValue;
         int len = rawArr.length;
         String[] cpyArr = new String[len];
         
         for(int i = 0; i < len; ++i)
            {
            String element = rawArr[i];
            // Null elements stay null, so a partly filled array keeps its positions; e.g. {null,
            // "a"} copies to {null, "a"}.
            if (element == null)
               cpyArr[i] = null;
            else
               cpyArr[i] = new String(element);
            }
         cpyVal = cpyArr;
         }
      else if (iValue instanceof byte[])
         {
         byte[] rawArr = (byte[]) iValue;
         // All bytes are copied, so changes to either array do not show in the other.
         byte[] cpyArr = new byte[rawArr.length];
         System.arraycopy(rawArr, 0, cpyArr, 0, rawArr.length);
         cpyVal = cpyArr;
         }
      
      // The attribute mask is copied by value into the new object.
      return new PIMFieldValue(cpyVal, iAttributes);
      }
   }
