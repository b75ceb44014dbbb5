/*
 * Keeps the latest bridge-operation timestamp for each key so that a repeated operation can be
 * recognised as a duplicate, and drops records once they are a minute or more old.
 * AddToLogSuccessful and Expire both lock the map. Start puts a BridgeOperationExpirationTask on
 * the shared scheduler to call Expire periodically; Stop or dispose cancels that task.
 */
package Quavora.NCache.Caching.Bridge;

import Quavora.NCache.Common.AppUtil;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Stats.HPTime;
import Quavora.NCache.Common.Threading.TimeScheduler;

import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.Date;
import java.util.HashMap;

//Manages the history of operations that are successfully logged
public class BridgeOperationsHistoryMgr
{

	public TimeScheduler _timeSched;

	private HashMap _bridgeOperations = new HashMap();

	/**
	 * Age, in minutes, at which Expire removes a record.
	 */
	private int _expirationInterval = 1;

	/**
	 * Interval given to the expiry task when Start schedules it.
	 */
	private int _cleanInterval = 5000;

	private ILogger _ncacheLog;

	private BridgeOperationExpirationTask _taskExpiry;

	public BridgeOperationsHistoryMgr(ILogger ncacheLog, TimeScheduler timeSched)
	{
		_timeSched = timeSched;
		_ncacheLog = ncacheLog;
	}

	private ILogger getNCacheLog()
	{
		return _ncacheLog;
	}

	/**
	 * Returns false only when the key already holds exactly this timestamp. A newer timestamp
	 * replaces the stored one and an older one is ignored, but both cases return true. Arrival
	 * time is set only on first insert, so a key first logged at second 100 and updated at second
	 * 150 still ages from second 100.
	 */
	public final boolean AddToLogSuccessful(Object key, HPTime bridgeOpTimeStamp)
	{
		synchronized (_bridgeOperations)
		{
			BridgeOperationExpirationInfo info = null;
			if (_bridgeOperations.get(key) == null)
			{
				info = new BridgeOperationExpirationInfo();
				info._key = key;
				info._bridgeOpTimeStamp = bridgeOpTimeStamp;

				try
				{
					info._arrivalTime = AppUtil.DiffSeconds(new Date());
				}
				catch (Exception e)
				{
				}
				_bridgeOperations.put(key, info);
				return true;
			}
			else
			{
				info = (BridgeOperationExpirationInfo) _bridgeOperations.get(key);
				if (info._bridgeOpTimeStamp.compareTo(bridgeOpTimeStamp) == 0)
				{
					return false; //duplicate
				}
				if (info._bridgeOpTimeStamp.compareTo(bridgeOpTimeStamp) < 0) //old log info entry
				{
					info._bridgeOpTimeStamp = bridgeOpTimeStamp;
					_bridgeOperations.put(key, info);
				}
				return true;
			}
		}
	}

	public final void Start()
	{
		// A task that was only stopped is still held here, so Start after Stop schedules nothing
		// until dispose clears it.
		if (_taskExpiry == null)
		{
			_taskExpiry = new BridgeOperationExpirationTask(this, _cleanInterval);
			_timeSched.AddTask(_taskExpiry);
		}
	}

	/**
	 * Cancels this manager's task and drops its reference to the cache's shared scheduler, which
	 * keeps running for its other tasks; any error is swallowed.
	 */
	public final void Stop()
	{
		try
		{
			if (_taskExpiry != null)
			{
				_taskExpiry.Cancel();
			}
			_timeSched = null;
		}
		catch (Exception e)
		{
		}
	}

	public final void Expire()
	{
		try
		{
			if (_bridgeOperations.size() > 0)
			{
				synchronized (_bridgeOperations)
				{
					//expire old entries
					Object[] keys = new Object[_bridgeOperations.keySet().size()];
					// Keys are copied into an array first so that entries can be removed during
					// the loop.
					_bridgeOperations.keySet().toArray(keys);
					for (Object o : keys)
					{
						BridgeOperationExpirationInfo info = (BridgeOperationExpirationInfo) _bridgeOperations.get(o);
						if (info != null)
						{
							// Age is now minus arrival, with both converted from seconds to dates.
							// For example, arrival at second 100 and now at second 170 give 70
							// seconds, about 1.17 minutes, which meets the one-minute limit.
							TimeSpan diff = TimeSpan.subtract(AppUtil.GetDateTime(AppUtil.DiffSeconds(new Date())), AppUtil.GetDateTime(info._arrivalTime));
							if (diff.getTotalMinutes() >= _expirationInterval)
							{
								_bridgeOperations.remove(o);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			getNCacheLog().Error("BridgeOperationsBackLogMgr.Expire(): " + ex.toString());
		}
	}

	/**
	 * Cancels the task and forgets it, so that a later Start schedules it again.
	 */
	public void dispose()
	{
		if (_taskExpiry != null)
		{
			_taskExpiry.Cancel();
			_taskExpiry = null;
		}
	}
}
