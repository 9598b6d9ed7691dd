/*
 * How an event repeats: its fields (frequency, interval, count, end and the days, weeks and months
 * it falls on) and the dates it skips. dates gives the occurrences in a range, which the phone's
 * calendar computes from the rule.
 */
package javax.microedition.pim;

import com.galrara.pim.DateEnumeration;
import com.galrara.pim.ExceptDateImpl;
import com.galrara.pim.PIMDateComparator;
import com.galrara.util.OrderedSet;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Field values sit in one table keyed by field code, and except dates sit in a separate ordered
 * set; dates hands the occurrence search to a DateEnumeration that reads this rule.
 */
public class RepeatRule
{
    /**
     * Field codes, the keys for setInt/getInt and setDate/getDate; nothing ties a code to one
     * value type, so the setter called last for a field decides which getter works.
     */
    public static final int FREQUENCY = 0;
    public static final int DAY_IN_MONTH = 1;
    public static final int DAY_IN_WEEK = 2;
    public static final int DAY_IN_YEAR = 4;
    public static final int MONTH_IN_YEAR = 8;
    public static final int WEEK_IN_MONTH = 16;
    public static final int COUNT = 32;
    public static final int END = 64;
    public static final int INTERVAL = 128;

    /**
     * Values for the FREQUENCY field.
     */
    public static final int DAILY = 0x10;
    public static final int WEEKLY = 0x11;
    public static final int MONTHLY = 0x12;
    public static final int YEARLY = 0x13;

    /**
     * Bits for WEEK_IN_MONTH, OR-ed together: FIRST | LAST is 0x21, the first and last week.
     */
    public static final int FIRST = 0x1;
    public static final int SECOND = 0x2;
    public static final int THIRD = 0x4;
    public static final int FOURTH = 0x8;
    public static final int FIFTH = 0x10;
    public static final int LAST = 0x20;
    public static final int SECONDLAST = 0x40;
    public static final int THIRDLAST = 0x80;
    public static final int FOURTHLAST = 0x100;
    public static final int FIFTHLAST = 0x200;

    /**
     * Bits for DAY_IN_WEEK; for example, MONDAY | WEDNESDAY is 0xA000.
     */
    public static final int SATURDAY = 0x400;
    public static final int FRIDAY = 0x800;
    public static final int THURSDAY = 0x1000;
    public static final int WEDNESDAY = 0x2000;
    public static final int TUESDAY = 0x4000;
    public static final int MONDAY = 0x8000;
    public static final int SUNDAY = 0x10000;

    /**
     * Bits for MONTH_IN_YEAR; they start above SUNDAY, so day, week and month bits never overlap.
     */
    public static final int JANUARY = 0x20000;
    public static final int FEBRUARY = 0x40000;
    public static final int MARCH = 0x80000;
    public static final int APRIL = 0x100000;
    public static final int MAY = 0x200000;
    public static final int JUNE = 0x400000;
    public static final int JULY = 0x800000;
    public static final int AUGUST = 0x1000000;
    public static final int SEPTEMBER = 0x2000000;
    public static final int OCTOBER = 0x4000000;
    public static final int NOVEMBER = 0x8000000;
    public static final int DECEMBER = 0x10000000;

    /**
     * Keys are Integer field codes; values are Integer when stored by setInt and Long when stored
     * by setDate.
     */
    private final Hashtable iFields = new Hashtable();
    private final OrderedSet iExceptDates = new OrderedSet();

    /**
     * Equal bounds pass the check. The enumeration returned is the DateEnumeration itself, filled
     * by performSearch from this rule and aStartDate.
     */
    public Enumeration dates(long aStartDate, long aSubsetBeginning, long aSubsetEnding)
    {
        if (aSubsetBeginning > aSubsetEnding)
            throw new IllegalArgumentException("Subset beginning is after its ending");
        DateEnumeration dates = new DateEnumeration(aSubsetBeginning, aSubsetEnding);
        dates.performSearch(this, aStartDate);
        return dates;
    }

    public void addExceptDate(long aDate)
    {
        iExceptDates.addElement(new ExceptDateImpl(aDate));
    }

    public void removeExceptDate(long aDate)
    {
        // Walks from the end so that removing index i shifts only elements already checked. Every
        // except date on the same day as aDate goes, not only an exact millisecond match.
        for (int i = iExceptDates.size() - 1; i >= 0; i--)
        {
            if (PIMDateComparator.isSameDayMilliSec(((Date) iExceptDates.elementAt(i)).getTime(), aDate))
                iExceptDates.removeElementAt(i);
        }
    }

    public Enumeration getExceptDates()
    {
        // Enumerates the clone of the set, not the set that removeExceptDate edits in place.
        return ((Vector) iExceptDates.clone()).elements();
    }

    /**
     * Throws FieldEmptyException through get when the field is unset, and ClassCastException when
     * the field was stored by setDate.
     */
    public int getInt(int aField)
    {
        return ((Integer) get(aField)).intValue();
    }

    public void setInt(int aField, int aValue)
    {
        iFields.put(new Integer(aField), new Integer(aValue));
    }

    public long getDate(int aField)
    {
        return ((Long) get(aField)).longValue();
    }

    public void setDate(int aField, long aValue)
    {
        iFields.put(new Integer(aField), new Long(aValue));
    }

    /**
     * Codes come in the table's key order, not in numeric order; a rule with no fields set gives
     * an empty array.
     */
    public int[] getFields()
    {
        int[] fields = new int[iFields.size()];
        int i = 0;
        for (Enumeration e = iFields.keys(); e.hasMoreElements();)
            fields[i++] = ((Integer) e.nextElement()).intValue();
        return fields;
    }

    private Object get(int aField)
    {
        Object value = iFields.get(new Integer(aField));
        // The message carries the code: an unset COUNT reads "Field 32 has no value".
        if (value == null)
            throw new FieldEmptyException("Field " + aField + " has no value", aField);
        return value;
    }
}
