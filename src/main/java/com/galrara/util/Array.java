/* Searches of int and String arrays, and Vectors of Integers or Strings made into arrays. */
package com.galrara.util;

import java.util.Vector;

public final class Array
{
    private Array()
    {
    }

    /**
     * Scans from the first element and stops at the first match, so an empty array gives false; a
     * null array throws NullPointerException when its length is read.
     */
    public static boolean containsInt(int[] aArray, int aValue)
    {
        for (int i = 0; i < aArray.length; i++)
        {
            if (aArray[i] == aValue)
                return true;
        }
        return false;
    }

    public static boolean containsString(String[] aArray, String aValue)
    {
        for (int i = 0; i < aArray.length; i++)
        {
            // A null aValue matches only a null element, and equals is called on aValue, so null
            // elements never throw.
            if (aValue == null ? aArray[i] == null : aValue.equals(aArray[i]))
                return true;
        }
        return false;
    }

    public static int[] vectorToIntArray(Vector aVector)
    {
        int[] result = new int[aVector.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((Integer) aVector.elementAt(i)).intValue();
        return result;
    }

    public static String[] vectorToStringArray(Vector aVector)
    {
        String[] result = new String[aVector.size()];
        // copyInto throws ArrayStoreException when an element is not a String.
        aVector.copyInto(result);
        return result;
    }
}
