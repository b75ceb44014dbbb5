package Quavora.NCache.Common.Threading;

public class Monitor
{
	/**
	 * Wakes one thread waiting on the object's monitor.
	 */
	public static void pulse(Object obj)
	{
		// Both methods need the monitor held; notify or wait without it throws
		// IllegalMonitorStateException.
		synchronized (obj)
		{
			obj.notify();
		}
	}

	/**
	 * Waits on the object's monitor for at most the given milliseconds.
	 */
	public static void wait(Object obj, long millis) throws InterruptedException
	{
		synchronized (obj)
		{
			obj.wait(millis);
		}
	}
}
