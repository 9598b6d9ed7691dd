/*
 * Supplies, for each PIM list type, the field validators and legal attributes from which
 * DataValidator builds its checks. A static initializer picks the single factory instance: the
 * class named by the system property com.galrara.pim.PIMCustomizerFactory if it loads and
 * instantiates, and otherwise this default class. getFieldValidatorArray dispatches on the list
 * type to one of four validator arrays. Each array is built on first request, cached in a static
 * field and returned as the same array on every later call. getLegalAttributes answers the
 * attribute question for contact, event and to-do lists only.
 */
package com.galrara.pim;

import com.galrara.pim.data.PIMData;
import com.galrara.pim.data.PIMFieldValidator;

import javax.microedition.pim.Contact;
import javax.microedition.pim.Event;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.RepeatRule;
import javax.microedition.pim.ToDo;

/**
    Default implementation returning the field validators.
    Another implementation can be selected with the system property
    com.galrara.pim.PIMCustomizerFactory.
*/
public final class SymbianPIMCustomizerFactory implements PIMCustomizerFactory
{
    /**
     * Passed in the count position to mark a field the list does not support; DataValidator files
     * any validator whose getMaxValues() is 0 as unsupported, so such fields raise
     * UnsupportedFieldException instead of IllegalArgumentException.
     */
    private static final int UNSUPPORTED = 0;
    /**
     * Passed in the same position as UNSUPPORTED for fields with no fixed count; being nonzero, it
     * does not trip DataValidator's zero test, so those fields count as supported.
     */
    private static final int UNLIMITED = -1;

    /**
     * The one factory instance, set once by the static initializer below and never reassigned;
     * getInstance returns it.
     */
    private static PIMCustomizerFactory sInstance;

    /**
     * Validator caches, one per list type; each stays null until its getter first runs and then
     * holds the array that every later call returns, so writes into a returned array are seen by
     * all later callers.
     */
    private static PIMFieldValidator[] sPIMContactFieldValidatorsArray;
    private static PIMFieldValidator[] sPIMEventFieldValidatorsArray;
    private static PIMFieldValidator[] sPIMToDoFieldValidatorsArray;
    private static PIMFieldValidator[] sPIMRepeatFieldValidatorsArray;

    static
    {
        // An unset property selects this default factory; a set one names a class to load
        // reflectively, and newInstance needs that class to have an accessible no-argument
        // constructor.
        String className = System.getProperty("com.galrara.pim.PIMCustomizerFactory");
        if (className == null)
        {
            sInstance = new SymbianPIMCustomizerFactory();
        }
        else
        {
            Class factoryClass = null;
            try
            {
                factoryClass = Class.forName(className);
                sInstance = (PIMCustomizerFactory)factoryClass.newInstance();
            }
            catch (ClassNotFoundException cnfex)
            {
                // Each of the three reflective failures caught here falls back to the default
                // factory, so a bad class name still leaves sInstance non-null.
                sInstance = new SymbianPIMCustomizerFactory();
            }
            catch (InstantiationException iex)
            {
                sInstance = new SymbianPIMCustomizerFactory();
            }
            catch (IllegalAccessException iae)
            {
                sInstance = new SymbianPIMCustomizerFactory();
            }
        }
    }

    /**
     * DataValidator reaches the field validators and legal attributes only through this accessor.
     */
    public static PIMCustomizerFactory getInstance()
    {
        return sInstance;
    }


    /** Factory method returns default field validators for
        the requested PIMList type.
    */
    public PIMFieldValidator[] getFieldValidatorArray(int aPimListType)
    {
        // Each case returns the cached array shared for its list type; an unknown type throws
        // IllegalArgumentException rather than returning null.
        switch (aPimListType)
        {
        case PIM.CONTACT_LIST:
            return getContactValidator();

        case PIM.EVENT_LIST:
            return getEventValidator();

        case PIM.TODO_LIST:
            return getToDoValidator();

        // repeat rules
        case PIMData.REPEAT_RULE:
            // The repeat-rule type that DataValidator.getDataValidator also tests for, so the two
            // must stay in step.
            return getRepeatValidator();

        default:
            throw new IllegalArgumentException("Unknown data type: " + aPimListType);
        }
    }

    public int[] getLegalAttributes(int aPimListType)
    {
        // Unlike getFieldValidatorArray, this method has no case for the repeat-rule type, so
        // that type falls to the default branch and throws.
        switch (aPimListType)
        {
        case PIM.CONTACT_LIST:
            // A new array is built on every call, so callers may keep or change it;
            // DataValidator.ensureSupportedAttribute rejects any attribute missing from this list
            // with IllegalArgumentException before it looks at any field.
            return new int[] {Contact.ATTR_ASST, Contact.ATTR_AUTO, Contact.ATTR_FAX, Contact.ATTR_HOME, Contact.ATTR_MOBILE,
                       Contact.ATTR_OTHER, Contact.ATTR_PAGER, Contact.ATTR_PREFERRED, Contact.ATTR_SMS, Contact.ATTR_WORK};

        case PIM.EVENT_LIST:
        case PIM.TODO_LIST:
            // Event and to-do lists accept no attributes, so every attribute check against them
            // fails as illegal.
            return new int[] {};

        default:
            throw new IllegalArgumentException("Unknown list type: " + aPimListType);
        }
    }

    private PIMFieldValidator[] getRepeatValidator()
    {
        // The array is stored in the cache only once it is fully built, so the field is either
        // null or holds all nine repeat-rule validators.
        if (sPIMRepeatFieldValidatorsArray == null)
        {
            // All nine fields get a count of 1. FREQUENCY, DAY_IN_WEEK and WEEK_IN_MONTH get
            // explicit constant lists, and MONTH_IN_YEAR gets one int that ORs all twelve month
            // constants. COUNT, INTERVAL, END, DAY_IN_MONTH and DAY_IN_YEAR get no restriction
            // argument.
            PIMFieldValidator[] pimFieldValidators = new PIMFieldValidator[]
                {
                    new PIMFieldValidator(RepeatRule.FREQUENCY, PIMItem.INT, 1,
                    new int[] {RepeatRule.DAILY, RepeatRule.WEEKLY, RepeatRule.MONTHLY, RepeatRule.YEARLY}),

                    new PIMFieldValidator(RepeatRule.COUNT, PIMItem.INT, 1),

                    new PIMFieldValidator(RepeatRule.INTERVAL, PIMItem.INT, 1),

                    new PIMFieldValidator(RepeatRule.END, PIMItem.DATE, 1),

                    // Any combination of months is allowed
                    new PIMFieldValidator(RepeatRule.MONTH_IN_YEAR, PIMItem.INT, 1,
                    RepeatRule.JANUARY | RepeatRule.FEBRUARY | RepeatRule.MARCH | RepeatRule.APRIL
                    | RepeatRule.MAY | RepeatRule.JUNE | RepeatRule.JULY | RepeatRule.AUGUST
                    | RepeatRule.SEPTEMBER | RepeatRule.OCTOBER | RepeatRule.NOVEMBER | RepeatRule.DECEMBER),

                    new PIMFieldValidator(RepeatRule.DAY_IN_WEEK, PIMItem.INT, 1,
                    new int[] {RepeatRule.MONDAY, RepeatRule.TUESDAY, RepeatRule.WEDNESDAY, RepeatRule.THURSDAY,
                               RepeatRule.FRIDAY, RepeatRule.SATURDAY, RepeatRule.SUNDAY}),

                    new PIMFieldValidator(RepeatRule.WEEK_IN_MONTH, PIMItem.INT, 1,
                    new int[] {RepeatRule.FIRST, RepeatRule.SECOND, RepeatRule.THIRD, RepeatRule.FOURTH, RepeatRule.FIFTH,
                               RepeatRule.LAST, RepeatRule.SECONDLAST, RepeatRule.THIRDLAST, RepeatRule.FOURTHLAST,
                               RepeatRule.FIFTHLAST}),

                    new PIMFieldValidator(RepeatRule.DAY_IN_MONTH, PIMItem.INT, 1),

                    new PIMFieldValidator(RepeatRule.DAY_IN_YEAR, PIMItem.INT, 1)
                };

            sPIMRepeatFieldValidatorsArray = pimFieldValidators;
        }
        return sPIMRepeatFieldValidatorsArray;
    }


    private PIMFieldValidator[] getEventValidator()
    {
        if (sPIMEventFieldValidatorsArray == null)
        {
            // String and date fields get a count of 1 and no restriction, ALARM is an unrestricted
            // int, and CLASS is limited to the three classification constants.
            PIMFieldValidator[] pimFieldValidators = new PIMFieldValidator[]
                {
                    new PIMFieldValidator(Event.LOCATION, Event.STRING, 1),
                    new PIMFieldValidator(Event.NOTE, Event.STRING, 1),
                    new PIMFieldValidator(Event.SUMMARY, Event.STRING, 1),
                    new PIMFieldValidator(Event.UID, Event.STRING, 1),
                    new PIMFieldValidator(Event.END, Event.DATE, 1),
                    new PIMFieldValidator(Event.REVISION, Event.DATE, 1),
                    new PIMFieldValidator(Event.START, Event.DATE, 1),
                    new PIMFieldValidator(Event.ALARM, Event.INT, 1),
                    new PIMFieldValidator(Event.CLASS, Event.INT, 1, new int[] {Event.CLASS_CONFIDENTIAL, Event.CLASS_PRIVATE, Event.CLASS_PUBLIC})
                };

            sPIMEventFieldValidatorsArray = pimFieldValidators;
        }
        return sPIMEventFieldValidatorsArray;
    }


    private PIMFieldValidator[] getToDoValidator()
    {
        if (sPIMToDoFieldValidatorsArray == null)
        {
            // PRIORITY lists 0 through 9 explicitly; under DataValidator.ensureValidInt's
            // membership check, 0 passes while 10 or -1 is rejected. COMPLETED is the only BOOLEAN
            // field.
            PIMFieldValidator[] pimFieldValidators = new PIMFieldValidator[]
                {
                    new PIMFieldValidator(ToDo.NOTE, ToDo.STRING, 1),
                    new PIMFieldValidator(ToDo.SUMMARY, ToDo.STRING, 1),
                    new PIMFieldValidator(ToDo.UID, ToDo.STRING, 1),
                    new PIMFieldValidator(ToDo.PRIORITY, ToDo.INT, 1, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}),
                    new PIMFieldValidator(ToDo.COMPLETION_DATE, ToDo.DATE, 1),
                    new PIMFieldValidator(ToDo.DUE, ToDo.DATE, 1),
                    new PIMFieldValidator(ToDo.REVISION, ToDo.DATE, 1),
                    new PIMFieldValidator(ToDo.COMPLETED, ToDo.BOOLEAN, 1),
                    new PIMFieldValidator(ToDo.CLASS, ToDo.INT, 1, new int[] {ToDo.CLASS_CONFIDENTIAL, ToDo.CLASS_PRIVATE, ToDo.CLASS_PUBLIC})
                };
            sPIMToDoFieldValidatorsArray = pimFieldValidators;
        }
        return sPIMToDoFieldValidatorsArray;
    }


    private PIMFieldValidator[] getContactValidator()
    {
        if (sPIMContactFieldValidatorsArray == null)
        {
            // Counts differ by field: NAME, UID, REVISION and PHOTO take 1, repeatable fields such
            // as ADDR, TEL and EMAIL take UNLIMITED, and the five UNSUPPORTED entries
            // (FORMATTED_ADDR, NICKNAME, PUBLIC_KEY, PHOTO_URL and CLASS) end up in
            // DataValidator's unsupported list. NAME and ADDR are STRING_ARRAY fields given both
            // an element list and an attribute list, while TEL and EMAIL get a single array of
            // attribute constants.
            PIMFieldValidator[] pimFieldValidators = new PIMFieldValidator[]
                {
                    new PIMFieldValidator(Contact.NAME, Contact.STRING_ARRAY, 1,
                    new int[] {Contact.NAME_FAMILY, Contact.NAME_GIVEN, Contact.NAME_OTHER, Contact.NAME_PREFIX, Contact.NAME_SUFFIX},
                    new int[] {Contact.ATTR_PREFERRED}),

                    new PIMFieldValidator(Contact.ADDR, Contact.STRING_ARRAY, UNLIMITED,
                    new int[] {Contact.ADDR_POBOX, Contact.ADDR_EXTRA, Contact.ADDR_STREET, Contact.ADDR_LOCALITY, Contact.ADDR_REGION,
                               Contact.ADDR_POSTALCODE, Contact.ADDR_COUNTRY},
                    new int[] {Contact.ATTR_HOME, Contact.ATTR_WORK, Contact.ATTR_ASST, Contact.ATTR_PREFERRED, Contact.ATTR_OTHER}),

                    new PIMFieldValidator(Contact.TEL, Contact.STRING, UNLIMITED,
                    new int[] {Contact.ATTR_AUTO, Contact.ATTR_FAX, Contact.ATTR_HOME, Contact.ATTR_MOBILE, Contact.ATTR_PAGER,
                               Contact.ATTR_PREFERRED, Contact.ATTR_SMS, Contact.ATTR_WORK}),

                    new PIMFieldValidator(Contact.EMAIL, Contact.STRING, UNLIMITED,
                    new int[] {Contact.ATTR_HOME, Contact.ATTR_MOBILE, Contact.ATTR_PREFERRED, Contact.ATTR_WORK}),

                    new PIMFieldValidator(Contact.FORMATTED_ADDR, Contact.STRING, UNSUPPORTED),

                    new PIMFieldValidator(Contact.FORMATTED_NAME, Contact.STRING, UNLIMITED),

                    new PIMFieldValidator(Contact.NICKNAME, Contact.STRING, UNSUPPORTED),

                    new PIMFieldValidator(Contact.NOTE, Contact.STRING, UNLIMITED),

                    new PIMFieldValidator(Contact.ORG, Contact.STRING, UNLIMITED),

                    new PIMFieldValidator(Contact.TITLE, Contact.STRING, UNLIMITED),

                    new PIMFieldValidator(Contact.UID, Contact.STRING, 1),

                    new PIMFieldValidator(Contact.URL, Contact.STRING, UNLIMITED),

                    new PIMFieldValidator(Contact.BIRTHDAY, Contact.DATE, UNLIMITED),

                    new PIMFieldValidator(Contact.REVISION, Contact.DATE, 1),

                    new PIMFieldValidator(Contact.PHOTO, Contact.BINARY, 1),

                    new PIMFieldValidator(Contact.PUBLIC_KEY, Contact.BINARY, UNSUPPORTED),

                    new PIMFieldValidator(Contact.PHOTO_URL, Contact.STRING, UNSUPPORTED),

                    new PIMFieldValidator(Contact.PUBLIC_KEY_STRING, Contact.STRING, UNLIMITED),

                    new PIMFieldValidator(Contact.CLASS, Contact.INT, UNSUPPORTED)
                };

            // The array is published only after all entries are built, and every later call
            // returns it.
            sPIMContactFieldValidatorsArray = pimFieldValidators;
        }

        return sPIMContactFieldValidatorsArray;
    }
}
