/*
 * Holds one event's sender and target address strings plus a Hashtable of named values that
 * callers fill with setString, setInt or setData and read back with the typed getters. getType and
 * getInt treat a value stored as a decimal string as a number.
 */
package com.galrara.midp.runtime;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An event exchanged through a SystemEventDistributor.
 * An event has sender information, a String from, and target information, a String to.
 * Each SystemEvent stores in a Hashtable the values carried by this event.
 */
public class SystemEvent {
    public static final int BINARY = 0;

    public static final int TEXT = 1;

    public static final int INTEGER = 2;

    // the event entries
    protected String iFrom;
    protected String iTo;
    protected Hashtable iValues;

    SystemEvent()
    {
        iValues = new Hashtable();
    }

    SystemEvent(String aFrom, String aTo)
    {
        iFrom = aFrom;
        iTo = aTo;
        iValues = new Hashtable();
    }

    /**
     * The given table is kept by reference, so later changes made through either side are seen by
     * both.
     */
    SystemEvent(String aFrom, String aTo, Hashtable aValues)
    {
        iFrom = aFrom;
        iTo = aTo;
        iValues = aValues;
    }

    public String getFrom()
    {
        return iFrom;
    }

    public String getTo()
    {
        return iTo;
    }

    public Hashtable getValues()
    {
        return iValues;
    }

    /**
     * The base event holds nothing to release; SystemEventQueue.sendMessage and
     * SystemEventDistributor.destroyEvent call it when an event is finished with.
     */
    void destroy()
    {
        // overridden by peered events
    }

    /**
     * A missing key, or any non-String value such as an Integer or a byte array, yields BINARY;
     * "42" yields INTEGER and "4x" yields TEXT.
     */
    public int getType(String aParam) {
        // a string value that parses as an integer is reported as INTEGER
        Object obj = iValues.get(aParam);
        if (obj instanceof String) {
            try {
                Integer.parseInt((String) obj);
            } catch (NumberFormatException nfe) {
                return TEXT;
            }
            return INTEGER;
        }

        return BINARY;
    }

    /**
     * aParam is an object Key. Returns an object in the Hashtable.
     */
    public Object get(String aParam) {
        return iValues.get(aParam);
    }

    /**
     * aParam is a String key. Returns the String value.
     */
    public String getString(String aParam) {
        // Returns null for a missing key and throws ClassCastException if the stored value is not
        // a String.
        return (String) iValues.get(aParam);
    }

    /**
     * aParam is a String key. Instead returns the integer value.
     */
    public int getInt(String aParam) throws Exception {
        // A String is parsed as decimal, so "12" gives 12 and "1.5" throws NumberFormatException;
        // a missing key or any other value type also ends in NumberFormatException.
        Object data = get(aParam);
        if (data instanceof String)
        {
            return Integer.parseInt((String)data);
        }
        else if ( data instanceof Integer )
        {
            return ((Integer)data).intValue();
        }
        else throw new NumberFormatException();
    }

    /**
     * aParam is a String key. Returns an array of Bytes, the value.
     */
    public byte[] getBytes(String aParam) {
        // The cast fails for values stored through setString or setInt.
        return (byte[]) iValues.get(aParam);
    }

    public Enumeration keyNames() {
        return iValues.keys();
    }

    // adds to the event a new value under the given key
    public void setString(String aKey, String aValue) {
        // Hashtable rejects null keys and values, so a null argument to any of these setters
        // throws NullPointerException.
        iValues.put(aKey, aValue);
    }

    public void setInt(String aKey, int aValue) {
        iValues.put(aKey, new Integer(aValue));
    }

    public void setData(String aKey, byte[] aValue) {
        iValues.put(aKey, aValue);
    }
}
