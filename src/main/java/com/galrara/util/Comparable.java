package com.galrara.util;

/**
 * This interface defines the behaviour required for comparing
 * two comparable objects. It enables you to find out if an
 * object is larger than another object.
 */
public interface Comparable
  {

    /**
     * compares two items to determine if this is strictly more than the 
     * supplied object.
     * @param aObject the object to compare to.
     * @return true if this is strictly more than aObject
     */
    public boolean isStrictlyMoreThan(Comparable aObject);
  }
