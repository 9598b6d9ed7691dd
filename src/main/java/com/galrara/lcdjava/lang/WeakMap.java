/*
 * Hashes keys to values while holding each key only through a WeakReference, so a collected key's
 * entry is removed the next time get or put passes over it. Lookups walk the key's bucket chain
 * and compare stored hashes before equals. put first updates an existing key, then clears dead
 * entries across the table once the count reaches the threshold, and grows the table only if it is
 * still too full. get and put are synchronized on the map.
 */
package com.galrara.lcdjava.lang;

import java.lang.ref.WeakReference;

/**
 * Hash table with weakly referenced keys.
 */
final class WeakMap
	{
	/**
	 * Each slot holds a chain of entries linked through iNext.
	 */
	private transient WeakMapEntry[] iTable;
	/**
	 * Live entries plus dead ones not yet removed, so it can exceed the true size until a purge.
	 */
	private transient int iCount;
	/**
	 * The count at which put purges and may grow the table; it is capacity times 75 percent,
	 * rounded down.
	 */
	private int iThreshold;

	
	/** 
	 * The max ratio of actual entries to table size, in percent. 
	 */
	private static final int LOAD_FACTOR_PERCENT = 75;

	
	/** 
	 * The default table size. Used when the size is not specified. 
	 */
	private static final int DEFAULT_CAPACITY = 11;

	/** 
	 * Constructs a new, empty WeakMap with the specified
	 * initial capacity.
	 *
	 * @param aCapacity the initial number of buckets
	 *
	 * @exception IllegalArgumentException If the specified initial
	 * aCapacity is less than zero
	 */
	public WeakMap(int aCapacity)
		{
		if (aCapacity < 0)
			{
			throw new IllegalArgumentException();
			}
		if (aCapacity == 0)
			{
			// A capacity of 0 becomes 1, so the modulo in get and put never divides by zero.
			aCapacity = 1;
			}
		iTable = new WeakMapEntry[aCapacity];
		// The default capacity of 11 gives a threshold of 8.
		iThreshold = aCapacity * LOAD_FACTOR_PERCENT / 100;
		}

	/** 
	 * Constructs a new, empty WeakMap using the default capacity.
	 */
	public WeakMap()
		{
		this(DEFAULT_CAPACITY);
		}

	/**
	 * @return the value to which the key has been mapped in this table;
	 * null if the key is not mapped to
	 * any value in this table.
	 * @see #put(Object, Object)
	 * @param aKey a key to search for
	 * @exception NullPointerException if the key is null
	 */
	public synchronized Object get(Object aKey)
		{
		WeakMapEntry tab[] = iTable;
		// A null key throws NullPointerException right here.
		int hash = aKey.hashCode();
		// Masking the sign bit keeps the index non-negative; a hash of -5 with 11 buckets becomes
		// index 4.
		int index = (hash & 0x7FFFFFFF) % tab.length;
		WeakMapEntry prev_e=null;
		for (WeakMapEntry e = tab[index] ; e != null ; e = e.iNext)
			{
			// A null referent means the key was collected, so the entry is unlinked from its
			// chain.
			Object key = e.iWeakKey.get();
			// Remove entry if its key is already claimed to be garbage.
			if (key == null)
				{
				if (prev_e==null)
					{
					tab[index]=e.iNext;
					}
				else
					{
					prev_e.iNext = e.iNext;
					}
				iCount--;
				}
			else if ((e.iHash == hash) && key.equals(aKey))
				{
				return e.iValue;
				}
			else
				{
				prev_e = e;
				}
			}
		return null;
		}

	/** Rehashes the contents of the table into a bigger table
	 * with more buckets. */
	private void rehash()
		{
		int oldCapacity = iTable.length;
		WeakMapEntry oldTable[] = iTable;
		// The size doubles plus one: 11 becomes 23, with a threshold of 17.
		int newCapacity = oldCapacity * 2 + 1;
		WeakMapEntry newTable[] = new WeakMapEntry[newCapacity];
		iThreshold = newCapacity * LOAD_FACTOR_PERCENT / 100;
		iTable = newTable;
		
      	for (int i = oldCapacity ; i-- > 0 ;) 
      		{
			for (WeakMapEntry old = oldTable[i]; old != null; ) 
				{
				WeakMapEntry e = old;
				old = old.iNext;
					// Stored hashes are reused, so keys are not read again and dead entries move
					// across unchanged.
					int index = (e.iHash & 0x7FFFFFFF) % newCapacity;
					e.iNext = newTable[index];
					newTable[index] = e;
				}
			}
		}

	/**
	 * Maps the specified aKey to the specified
	 * value in this table. Neither the aKey nor the
	 * value can be null. 
	 *
	 * The value can be retrieved by calling the get method
	 * with a aKey that is equal to the original aKey.
	 *
	 * @param aKey    the table aKey
	 * @param value   the value
	 * @return the previous value of the specified aKey in this table,
	 * or null if it did not have one.
	 * @exception NullPointerException  if the aKey Or value
	 * is null.
	 * @see     Object#equals(Object)
	 * @see     #get(Object)
	 */
	public synchronized Object put(Object aKey, Object value)
		{
		// Null values are rejected because get returns null to mean the key is absent.
		if (value==null)
			{
			throw new NullPointerException();
			}

		// Maps the aKey to the table
		WeakMapEntry tab[] = iTable;
		int hash = aKey.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;
		WeakMapEntry prev_e=null;
		for (WeakMapEntry e = tab[index] ; e != null ; e = e.iNext)
			{
			Object key = e.iWeakKey.get();
			// Remove entry if its key is already claimed to be garbage.
			if (key == null)
			    {
			    if (prev_e==null)
					{
					tab[index]=e.iNext;
					}
				else
					{
					prev_e.iNext = e.iNext;
					}
				iCount--;
			    }
			else if ((e.iHash == hash) && key.equals(aKey)) 
				{
				Object old = e.iValue;
				e.iValue = value;
				return old;
				}
			else
				{
				prev_e = e;
				}
			}

		// Remove garbage entries first to avoid rehashing right away.
	    int n = iCount - iThreshold;
	    // The whole table is purged only once the count has reached the threshold.
	    if (0<=n)
	      {
	      int i = tab.length;
	      while (--i >= 0)
	        {
	        WeakMapEntry e;
	        prev_e=null;
	        for (e = tab[i] ; e != null ; e = e.iNext)
		      {
		      if (e.iWeakKey.get() == null)
		        {
		        if (prev_e==null) 
		          {
		          tab[i]=e.iNext;
		          }
        		else 
        		  {
        		  prev_e.iNext = e.iNext;
        		  }
        		iCount--;
		        }
		      else
		        {
		        prev_e = e;
		        }
		      }
		      }
	      }
		
		// Check if size needs adjustment
		if (iCount >= iThreshold) 
			{
	      	rehash();
	      	tab = iTable;
	      	// The index is worked out again because the bucket count has changed.
	      	index = (hash & 0x7FFFFFFF) % tab.length;
		    }
		// Create a new entry
		WeakMapEntry e = new WeakMapEntry();

		e.iHash = hash;
		// Only a weak reference to the key is stored, so this map does not keep the key alive.
		e.iWeakKey = new WeakReference(aKey);
		e.iValue = value;
		e.iNext = tab[index];
		tab[index] = e;
		++iCount;
		return null;
		}
	}
