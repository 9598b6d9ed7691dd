/* A list of events; items by date finds the events that start, end or occur in a range. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface EventList extends PIMList
{
    int STARTING = 0;
    int ENDING = 1;
    int OCCURRING = 2;

    Event createEvent();

    Event importEvent(Event aItem);

    void removeEvent(Event aItem) throws PIMException;

    Enumeration items(int aSearchType, long aStartDate, long aEndDate, boolean aInitialEventOnly)
        throws PIMException;

    int[] getSupportedRepeatRuleFields(int aFrequency);
}
