package com.quavora.ncache.runtime.util;

import java.util.Date;

/**
 * A length of time, in milliseconds.
 */
public class TimeSpan
{
	private long _millis;

	private TimeSpan(long millis)
	{
		_millis = millis;
	}

	/**
	 * The first date less the second.
	 */
	public static TimeSpan subtract(Date first, Date second)
	{
		// Negative when the first date is the earlier one.
		return new TimeSpan(first.getTime() - second.getTime());
	}

	public double getTotalMinutes()
	{
		// Example: 90000 ms gives 1.5 minutes.
		return _millis / 60000.0;
	}
}
