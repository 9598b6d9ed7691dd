/*
 * Date ordered by millisecond time through isStrictlyMoreThan, where the argument must be another
 * ExceptDate or the cast throws ClassCastException.
 */
package com.galrara.pim;

import java.util.Date;

public final class ExceptDate extends Date implements com.galrara.util.Comparable
	{

	public ExceptDate()
		{
		super();
		}

	public ExceptDate(long aTime)
		{
		super(aTime);
		}

	public boolean isStrictlyMoreThan(com.galrara.util.Comparable aValue)
		{
		ExceptDate toCompare = (ExceptDate)aValue;
		return (this.getTime() > toCompare.getTime());
		}

	}
