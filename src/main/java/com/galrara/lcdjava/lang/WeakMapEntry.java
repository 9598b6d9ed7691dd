package com.galrara.lcdjava.lang;

import java.lang.ref.WeakReference;

/**
 * Entry for the WeakMap hash table.
 */
final class WeakMapEntry
    {
    /** 
     * hash code of the key
     */    
    int iHash;
    
    /**
     * Weak reference to key for this entry. 
     */
    WeakReference iWeakKey;
    
    /** 
     * the value of the entry.
     */
    Object iValue;

    /** 
     * The next entry in the hash table bucket, or null if none 
     */
    WeakMapEntry iNext;
    }
