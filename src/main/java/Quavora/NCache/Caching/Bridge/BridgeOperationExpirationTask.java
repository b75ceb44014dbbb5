/*
 * A scheduled task that calls the history manager's Expire on each run until it is cancelled.
 * Cancelling clears the parent reference, which both marks the task cancelled and makes Run return
 * without doing any work.
 */
package Quavora.NCache.Caching.Bridge;

import Quavora.NCache.Common.Threading.TimeScheduler;

public class BridgeOperationExpirationTask implements TimeScheduler.Task
{

	private BridgeOperationsHistoryMgr _parent = null;

	private long _interval = 1000;

	public BridgeOperationExpirationTask(BridgeOperationsHistoryMgr parent, long interval)
	{
		_parent = parent;
		_interval = interval;
	}

	public final long getInterval()
	{
		synchronized (this)
		{
			return _interval;
		}
	}

	public final void setInterval(long value)
	{
		synchronized (this)
		{
			_interval = value;
		}
	}

	public final void Cancel()
	{
		synchronized (this)
		{
			_parent = null;
		}
	}

	public final boolean getIsCancelled()
	{
		return _parent == null;
	}

	public boolean IsCancelled()
	{
		synchronized (this)
		{
			return _parent == null;
		}
	}

	public long GetNextInterval()
	{
		synchronized (this)
		{
			return _interval;
		}
	}

	public void Run()
	{
		if (_parent == null)
		{
			return;
		}

		// Exceptions from Expire are swallowed so that a failing run does not propagate to the
		// scheduler.
		try
		{
			_parent.Expire();
		}
		catch (Exception e)
		{
		}
	}
}
