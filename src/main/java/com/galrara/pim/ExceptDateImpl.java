/*
 * Date ordered by millisecond time through isStrictlyMoreThan, which prints the cast failure and
 * answers false for an argument of another type instead of throwing.
 */
package com.galrara.pim;

import java.util.Date;

public final class ExceptDateImpl extends Date implements com.galrara.util.Comparable
	{

	public ExceptDateImpl()
		{
		super();
		}

	public ExceptDateImpl(long aTime)
		{
		super(aTime);
		}

	public boolean isStrictlyMoreThan(com.galrara.util.Comparable aValue)
		{
		ExceptDateImpl toCompare = null;

		try
			{
			toCompare = (ExceptDateImpl) aValue;
			}
		catch (ClassCastException ex)
			{
			ex.printStackTrace();
			return false;
			}

		return (this.getTime() > toCompare.getTime());
		}

	}
