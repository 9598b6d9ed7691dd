/*
 * Enumerates the elements of an array in order; with aCopy the array is copied first, so later
 * changes to the caller's array are not seen.
 */
package com.galrara.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class ObjectArrayEnumerator implements Enumeration
{
    private final Object[] iArray;
    private int iIndex;

    public ObjectArrayEnumerator(Object[] aArray, boolean aCopy)
    {
        iArray = aCopy ? (Object[]) aArray.clone() : aArray;
    }

    public boolean hasMoreElements()
    {
        return iIndex < iArray.length;
    }

    public Object nextElement()
    {
        if (iIndex >= iArray.length)
            throw new NoSuchElementException();
        return iArray[iIndex++];
    }
}
