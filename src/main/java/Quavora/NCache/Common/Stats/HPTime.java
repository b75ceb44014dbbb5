/*
 * Wraps a nanoTime reading; since that clock has an arbitrary origin, values compare only within
 * one process.
 */
package Quavora.NCache.Common.Stats;

/**
 * A high-precision timestamp.
 */
public class HPTime implements Comparable<HPTime>
{
	private long _ticks;

	private HPTime(long ticks)
	{
		_ticks = ticks;
	}

	public static HPTime getNow()
	{
		return new HPTime(System.nanoTime());
	}

	@Override
	public int compareTo(HPTime other)
	{
		return Long.compare(_ticks, other._ticks);
	}
}
