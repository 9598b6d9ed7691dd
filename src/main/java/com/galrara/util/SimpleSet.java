/*
 * A set of objects stored as keys of a Hashtable, each mapped to itself, so membership follows
 * equals and hashCode. Adding an equal object again changes nothing visible.
 */
package com.galrara.util;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SimpleSet
  {
    private final Hashtable iDataStore;

    public SimpleSet()
      {
      iDataStore = new Hashtable();
      }

    public SimpleSet(final int aSize)
      {
      iDataStore = new Hashtable(aSize);
      }

    public int size()
      {
      return iDataStore.size();
      }

    public Enumeration objects()
      {
      return iDataStore.keys();
      }
    
    public boolean contains(final Object aObject)
      {
      return iDataStore.containsKey(aObject);
      }
    
    public void add(final Object aObject)
      {
      // Hashtable rejects null, so adding null throws NullPointerException.
      iDataStore.put(aObject, aObject);
      }
    
    public void remove(final Object aObject)
      {
      iDataStore.remove(aObject);
      }
  }
