/*
 * A Vector kept in ascending order without duplicates, ordered by Comparable.isStrictlyMoreThan,
 * with equality tested by equals. addElement finds the insertion point and inserts through the
 * superclass. insertElementAt and setElementAt are disabled so callers cannot place an element out
 * of order.
 */
package com.galrara.util;

import java.util.NoSuchElementException;
import java.util.Vector;

public class OrderedSet extends Vector
  {

    private static final int KINVALID_INDEX = -1;

    public OrderedSet()
      {
      super();
      }

    public OrderedSet(final int aInitialCapacity)
      {
      super(aInitialCapacity);
      }

    public OrderedSet(final int aInitialCapacity, final int aCapacityIncrement)
      {
      super(aInitialCapacity, aCapacityIncrement);
      }

    public void addElement(final Object aObj)
      {
      // Insert through the Vector implementation, as insertElementAt
      // is not supported on this class.
      final Comparable newElement = (Comparable) aObj;
      // An element that is not Comparable fails the cast with ClassCastException; an element equal
      // to one already present leaves the set unchanged.
      final int index = findIndexForNewElement(newElement);
      if (index != KINVALID_INDEX)
        {
        super.insertElementAt(aObj, index);
        }
      }

    public void insertElementAt(final Object aObj, final int aIndex)
      {
      throw new RuntimeException("OrderedSet.insertElementAt is not supported");
      }

    public void setElementAt(final Object aObj, final int aIndex)
      {
      throw new RuntimeException("OrderedSet.setElementAt is not supported");
      }

    /**
     * Tries appending after the last element and prepending before the first, then narrows a range
     * whose ends bracket the new element.
     */
    private int findIndexForNewElement(final Comparable newElement)
      {
      Comparable element = null;
      try
        {
        // On an empty set lastElement throws NoSuchElementException, which the catch below answers
        // with index 0.
        element = (Comparable) lastElement();
        if (newElement.isStrictlyMoreThan(element))
          {
          return size();
          }
        else
          {
          if (newElement.equals(element))
            {
            return KINVALID_INDEX;
            // value is already in vector -
            // just return...
            }
          element = (Comparable) firstElement();
          if (element.isStrictlyMoreThan(newElement))
            {
            return 0;
            }
          else
            {
            if (newElement.equals(element))
              {
              return KINVALID_INDEX;
              // value is already in vector -
              // just return...
              }
            }
          }
        }
      catch (NoSuchElementException exception)
        {
        // if no element exist then you can return the first one...
        return 0;
        }

      // The new element lies above elementAt(lowBound) and below elementAt(hiBound), and halving
      // keeps this true. For example, adding 6 to [1,3,5,7,9] moves lowBound to 2, then the scan
      // returns 3, giving [1,3,5,6,7,9].
      int lowBound = 0;
      int hiBound = size() - 1;
      int pivot = hiBound;
      while ((hiBound - lowBound) > 2)
        {
        pivot = (hiBound + lowBound) / 2;
        element = (Comparable) elementAt(pivot);
        if (newElement.isStrictlyMoreThan(element))
          {
          lowBound = pivot;
          pivot = hiBound;
          }
        else if (newElement.equals(element))
          {
          return KINVALID_INDEX;
          // value is already in vector -
          // just return...
          }
        else
          {
          hiBound = pivot;
          }
        }
      // check the elements still left between the bounds
      for (pivot = lowBound + 1; pivot < hiBound; pivot++)
        {
        element = (Comparable) elementAt(pivot);
        if (newElement.equals(element))
          {
          return KINVALID_INDEX;
          }
        if (!newElement.isStrictlyMoreThan(element))
          {
          return pivot;
          }
        }
      // Reached when every element between the bounds is below the new one, so it goes just before
      // elementAt(hiBound).
      return hiBound;
      }
}
