/*
 * Event list built on the generic list. It creates events bound to this list and forwards import
 * and removal to the generic item routines. It reports which repeat-rule fields apply to each
 * frequency, and it checks the search type before handing date-range searches to customItems.
 */
package com.galrara.pim;

import com.galrara.pim.data.DataValidator;
import com.galrara.pim.data.PIMData;
import com.galrara.util.Array;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.RepeatRule;

public final class EventListImpl extends PIMListImpl implements EventList
	{
	EventListImpl(int aMode, String aName)
		{
		super(PIM.EVENT_LIST, aMode, aName);
		}

	public Event createEvent()
		{
		return new EventImpl(this);
		}

	// validator for the repeat rule fields
	private final DataValidator iRepeatValidator = DataValidator.getDataValidator(PIMData.REPEAT_RULE);

	// Fields valid for a given Frequency:
	//
	//  DAILY    none besides the common fields
	//  WEEKLY   DAY_IN_WEEK
	//  MONTHLY  DAY_IN_WEEK, DAY_IN_MONTH, WEEK_IN_MONTH
	//  YEARLY   no fields at all
	//
	// COUNT, INTERVAL and END are added for all but YEARLY if supported.
	public int[] getSupportedRepeatRuleFields(int aFrequency)
		{
		//validate frequency
		iRepeatValidator.ensureValidInt(RepeatRule.FREQUENCY, aFrequency);

		Vector result = new Vector();

		// For WEEKLY with COUNT, INTERVAL and END all supported, the result is DAY_IN_WEEK, COUNT,
		// INTERVAL, END; DAILY with the same support yields only the three common fields.
		switch (aFrequency)
			{
			case RepeatRule.DAILY:
				break;

			case RepeatRule.WEEKLY:
				result.addElement(new Integer(RepeatRule.DAY_IN_WEEK));
				break;

			case RepeatRule.MONTHLY:
				result.addElement(new Integer(RepeatRule.DAY_IN_WEEK));
				result.addElement(new Integer(RepeatRule.DAY_IN_MONTH));
				result.addElement(new Integer(RepeatRule.WEEK_IN_MONTH));
				break;

			case RepeatRule.YEARLY:
				// YEARLY returns here, before the common fields are added, so it always yields an
				// empty array.
				return new int[0];

			default:
				// Reached only for a frequency that passed the validator but matches none of the
				// four cases.
				throw new IllegalArgumentException("getSupportedRepeatRuleFields: wrong frequency " + aFrequency);
			}

		// now add the common fields if they are supported

		if (iRepeatValidator.isSupportedField(RepeatRule.COUNT))
			{
			result.addElement(new Integer(RepeatRule.COUNT));
			}

		if (iRepeatValidator.isSupportedField(RepeatRule.INTERVAL))
			{
			result.addElement(new Integer(RepeatRule.INTERVAL));
			}

		if (iRepeatValidator.isSupportedField(RepeatRule.END))
			{
			result.addElement(new Integer(RepeatRule.END));
			}

		//now convert the vector to int[]

		return Array.vectorToIntArray(result);
		}

	public Event importEvent(Event aItem)
		{
		return (Event) importPIMItem(aItem);
		}

	public Enumeration items(int aSearchType, long aStartDate, long aEndDate, boolean aInitialEventOnly)
			throws PIMException
		{
		// Only STARTING, ENDING and OCCURRING are accepted; the dates and the initial-only flag
		// are passed on unchecked.
		if (aSearchType != EventList.STARTING && aSearchType != EventList.ENDING && aSearchType != EventList.OCCURRING)
			{
			throw new IllegalArgumentException(
					"EventList.items() must be given a valid searchtype " + aSearchType);
			}

		return customItems(aSearchType, aStartDate, aEndDate, aInitialEventOnly);
		}

	public void removeEvent(Event aItem) throws PIMException
		{
		removePIMItem(aItem);
		}

	}
