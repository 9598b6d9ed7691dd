/*
 * Keeps the ordered list of values for one field as a Vector of PIMFieldValue objects. Get, add,
 * set and remove work by index and map directly onto the Vector. No range or capacity checks are
 * made here; PIMData checks index and room under its own lock before calling the package-private
 * mutators. deepCopy copies every value, so the new list shares none with this one.
 */
package com.galrara.pim.data;

import java.util.Vector;

/**
 * A class which represents a field of PIMData, such as a Contact,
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
public final class PIMFieldData
   {
   /**
    * A Vector which represents a field of PIMData. This contains all the values
    * in a field.
    */
   private final Vector iFieldValues;
      
   /**
    * Creates an empty PIMFieldData with an empty Vector of values
    * Part of PIMData group
    */
   PIMFieldData()
      {
      iFieldValues = new Vector();
      }

   /**
    * Used by deepCopy method to create a copy of an existing
    * PIMFieldData object.
    */
   private PIMFieldData(Vector aInitialData)
      {
      // Takes ownership of the given Vector; only deepCopy calls this, with a freshly filled one.
      iFieldValues = aInitialData;
      }

   /**
    * Gets the PIMFieldValue at the specified index
    * Part of PIMData group
    */
   public PIMFieldValue getFieldValue(int aIndex)
      {
      // An index outside 0 to size minus one makes the Vector throw
      // ArrayIndexOutOfBoundsException; PIMData checks the range before calling.
      return (PIMFieldValue) iFieldValues.elementAt(aIndex);
      }

   /**
    * Adds the specified PIMFieldValue
    * Part of PIMData group
    */
   void addFieldValue(PIMFieldValue aValue)
      {
      iFieldValues.addElement(aValue);
      }

   /**
    * Removes the PIMFieldValue at the specified index
    * Part of PIMData group
    */
   void removeFieldValue(int aIndex)
      {
      // Later values shift down one place, so their indexes drop by one.
      iFieldValues.removeElementAt(aIndex);
      }
      
   /**
    * Sets the PIMFieldValue at the specified index
    * Part of PIMData group
    */
   void setFieldValue(PIMFieldValue aValue, int aIndex)
      {
      iFieldValues.setElementAt(aValue, aIndex);
      }

   /**
    * returns the number of stored PIMFieldValues
    * Part of PIMData group
    */
   public int numFieldValues()
      {
      return iFieldValues.size();
      }

   /**
    * Creates a complete deep copy of the data 
    */
   PIMFieldData deepCopy()
      {
      int numValues = iFieldValues.size();
      // Sized for the current count, and values are copied in the same order, so every index
      // refers to the same value in the copy.
      Vector cpyVector = new Vector(numValues);
      for(int i = 0; i < numValues; i++)
         {
         PIMFieldValue original = (PIMFieldValue) iFieldValues.elementAt(i);
         PIMFieldValue cpy = original.deepCopy();
         cpyVector.addElement(cpy);
         }
      
      return new PIMFieldData(cpyVector);
      }

   }
