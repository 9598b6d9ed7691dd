/*
 * Event item that keeps its repeat rule apart from the generic field data and tracks changes to it
 * in its own flag, which isModified combines with the base item's state. Rules are copied field by
 * field through the repeat-rule validator when read with getRepeat or taken from another event, so
 * a caller cannot alter the stored rule through a returned object. Rules passed to setRepeat get
 * an INTERVAL of 1 if they lack one.
 */
package com.galrara.pim;

import com.galrara.pim.data.DataValidator;
import com.galrara.pim.data.PIMData;
import com.galrara.pim.data.PIMFieldValidator;

import java.util.Date;
import java.util.Enumeration;

import javax.microedition.pim.Event;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.RepeatRule;

public final class EventImpl extends PIMItemImpl implements Event
	{

	private static final int KDEFAULT_INTERVAL = 1;

	public EventImpl(PIMList aList)
		{
		super(PIM.EVENT_LIST, aList, UID, REVISION);
		}

	/**
	 * A null event, or an event without a rule, leaves this event's rule untouched; otherwise the
	 * copy counts as a modification.
	 */
	void copyRepeatRule(Event aOriginalEvent)
		{
		if (aOriginalEvent == null)
			return;
		RepeatRule orgRule = aOriginalEvent.getRepeat();
		if (orgRule == null)
			return;

		// Copy the repeat rule.

		iRepeatRule = makeRepeatRuleCopy(orgRule);
		iRuleModified = true;
		}

	private RepeatRule iRepeatRule;
	private boolean iRuleModified = false;

	public RepeatRule getRepeat()
		{
		//return a copy of the repeat rule, so the caller can't change the stored rule

		if (iRepeatRule == null)
			{
			return null;
			}
		return makeRepeatRuleCopy(iRepeatRule);
		}

	public void setRepeat(RepeatRule aValue)
		{
		// The caller's object is stored as it is, not copied, so ensureInterval may add INTERVAL
		// to the caller's rule too; a null value clears the rule and still counts as a change.
		iRepeatRule = aValue;
		iRuleModified = true;
		//ensure that the repeat rule always has an interval value

		if (iRepeatRule != null)
			{
			ensureInterval(iRepeatRule);
			}
		}

	public final boolean isModified()
		{
		return iRuleModified || super.isModified();
		}

	// A successful commit clears the rule-modified flag.
	void committed()
		{
		iRuleModified = false;
		}

	//If the rule has no interval value, the interval is set to the default 1.
	//If there is already an interval value, the rule is not modified.

	private static void ensureInterval(RepeatRule aRule)
		{
		boolean intervalPresent = false;
		int[] fields = aRule.getFields();
		for (int count = 0, max = fields.length; count < max; count++)
			{
			if (RepeatRule.INTERVAL == fields[count])
				{
				intervalPresent = true;
				break;
				}
			}
		if (intervalPresent == false)
			{
			aRule.setInt(RepeatRule.INTERVAL, KDEFAULT_INTERVAL);
			}
		}

	/**
	 * Only INT and DATE field types are copied, and any other type reported by the validator
	 * aborts the copy with IllegalArgumentException. Except dates are added again by their
	 * millisecond time.
	 */
	private static RepeatRule makeRepeatRuleCopy(RepeatRule aRule)
		{
		RepeatRule clonedRule = new RepeatRule();
		DataValidator repeatValidator = DataValidator.getDataValidator(PIMData.REPEAT_RULE);

		int[] fields = aRule.getFields();

		for (int count = 0, max = fields.length; count < max; count++)
			{
			int fieldType = fields[count];

			PIMFieldValidator validator = repeatValidator.getFieldValidator(fieldType);

			if (validator.getDataType() == PIMItem.INT)
				{
				int result = aRule.getInt(fieldType);
				clonedRule.setInt(fieldType, result);
				}
			else if (validator.getDataType() == PIMItem.DATE)
				{
				long result = aRule.getDate(fieldType);
				clonedRule.setDate(fieldType, result);
				}
			else
				{
				throw new IllegalArgumentException("makeRepeatRuleCopy : Unsupported Field Type");
				}

			}

		// Now the exceptional dates.
		Enumeration exceptDates = aRule.getExceptDates();
		while (exceptDates.hasMoreElements())
			{
			Date nextDate = (Date) exceptDates.nextElement();

			clonedRule.addExceptDate(nextDate.getTime());
			}

		return clonedRule;

		}

	}
