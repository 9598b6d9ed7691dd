/*
 * Fetches a DataValidator per list type and checks its answers. Ensure methods return quietly on
 * accepted input and throw UnsupportedFieldException for a field the list lacks. They throw
 * IllegalArgumentException for an unknown field, a wrong data type, an unknown attribute bit or an
 * int value the field does not allow.
 */
package com.galrara.pim.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.pim.Contact;
import javax.microedition.pim.Event;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.RepeatRule;
import javax.microedition.pim.UnsupportedFieldException;

import org.junit.Test;

/** The field rules of the lists: supported, unsupported and invalid fields, data types, allowed values. */
public class DataValidatorTest
{
    private static final int REPEAT_RULE = 4;

    @Test
    public void fieldsAreToldApartAsSupportedUnsupportedOrInvalid()
    {
        DataValidator contacts = DataValidator.getDataValidator( PIM.CONTACT_LIST );
        contacts.ensureSupportedField( Contact.TEL );
        assertEquals( 1, contacts.getFieldDataValue( Contact.NAME, 1 ) );
        assertEquals( 5, contacts.stringArraySize( Contact.NAME ) );
        try
        {
            contacts.ensureSupportedField( Contact.NICKNAME );
            fail( "nickname supported" );
        }
        catch ( UnsupportedFieldException expected )
        {
        }
        assertEquals( false, contacts.isSupportedAttribute( Contact.NICKNAME, PIMItem.ATTR_NONE ) );
        // An id outside the known fields is invalid rather than unsupported, so it gives
        // IllegalArgumentException.
        refused( () -> contacts.ensureSupportedField( Event.SUMMARY + 1000 ) );
        // TEL is supported but holds a string, so asking for STRING_ARRAY is refused.
        refused( () -> contacts.ensureValidFieldAndDataType( Contact.TEL, PIMItem.STRING_ARRAY ) );
        refused( () -> contacts.ensureSupportedAttribute( 1 << 20 ) );
    }

    @Test
    public void intFieldsTakeOnlyTheirAllowedValues()
    {
        DataValidator events = DataValidator.getDataValidator( PIM.EVENT_LIST );
        events.ensureValidInt( Event.CLASS, Event.CLASS_PRIVATE );
        refused( () -> events.ensureValidInt( Event.CLASS, 5 ) );
        DataValidator rules = DataValidator.getDataValidator( REPEAT_RULE );
        rules.ensureValidInt( RepeatRule.DAY_IN_WEEK, RepeatRule.MONDAY );
        // DAY_IN_WEEK takes day bits only, while MONTH_IN_YEAR below takes months ORed together
        // but no day.
        refused( () -> rules.ensureValidInt( RepeatRule.DAY_IN_WEEK, RepeatRule.JANUARY ) );
        rules.ensureValidInt( RepeatRule.MONTH_IN_YEAR, RepeatRule.JANUARY | RepeatRule.MARCH );
        refused( () -> rules.ensureValidInt( RepeatRule.MONTH_IN_YEAR, RepeatRule.MONDAY ) );
        // YEARLY + 1 matches none of the four frequency constants.
        refused( () -> rules.ensureValidInt( RepeatRule.FREQUENCY, RepeatRule.YEARLY + 1 ) );
    }

    private static void refused( Runnable aCall )
    {
        try
        {
            aCall.run();
            fail( "accepted" );
        }
        catch ( IllegalArgumentException expected )
        {
        }
    }
}
