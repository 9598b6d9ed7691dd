/*
 * Compares two millisecond times by whole days since the epoch at 86400000 ms per day, so 3600000
 * and 82800000 match, while 86400000 starts a new day and -3600000 lies in the day before.
 */
package com.galrara.pim;

public final class PIMDateComparator
	{

	private PIMDateComparator()
		{
		}

	static final long KONE_DAY = 24 * 60 * 60 * 1000;

	public static boolean isSameDayMilliSec(long aFirstDate, long aSecondDate)
		{
		return Math.floorDiv(aFirstDate, KONE_DAY) == Math.floorDiv(aSecondDate, KONE_DAY);
		}

	}
