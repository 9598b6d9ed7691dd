package javax.microedition.pim;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.Enumeration;

import org.junit.Test;

/** Except dates are removed by calendar day, on either side of the epoch. */
public class RepeatRuleTest
{
    @Test
    public void exceptDatesAreRemovedByDay()
    {
        RepeatRule rule = new RepeatRule();
        rule.addExceptDate( -3600000L );
        rule.addExceptDate( 7200000L );
        rule.removeExceptDate( 3600000L );
        Enumeration left = rule.getExceptDates();
        assertEquals( -3600000L, ( (Date) left.nextElement() ).getTime() );
        assertEquals( false, left.hasMoreElements() );
    }
}
