package Quavora.NCache.Caching;

import Quavora.NCache.Common.Locking.LockAccessType;

import java.util.HashMap;

/**
 * The in-memory store of one cache.
 */
public class LocalCache
{
	private HashMap _store = new HashMap();

	/**
	 * Stores the entry under the key; the key then depends on each of dependsOn, so removing one of
	 * them removes it too.
	 */
	public synchronized void Insert(Object key, CacheEntry entry, Object... dependsOn)
	{
		// Each parent must already be cached. A missing parent key throws NullPointerException
		// before the entry is stored.
		for (Object parentKey : dependsOn)
		{
			((CacheEntry) _store.get(parentKey)).getKeysDependingOnMe().add(key);
		}
		// Replacing a key stores a fresh entry, so the old entry's dependents are no longer linked
		// to it.
		_store.put(key, entry);
	}

	public synchronized CacheEntry Get(Object key, OperationContext operationContext)
	{
		return (CacheEntry) _store.get(key);
	}

	/**
	 * Returns the removed entry, or null when the key is not cached.
	 */
	public synchronized CacheEntry Remove(Object key, ItemRemoveReason reason, boolean notify, Object lockId, long version, LockAccessType accessType, OperationContext operationContext)
	{
		return (CacheEntry) _store.remove(key);
	}

	/**
	 * Removes, recursively, the items that depend on the removed entry.
	 */
	public synchronized void RemoveCascadingDependencies(Object key, CacheEntry removedEntry, OperationContext operationContext)
	{
		// Runs under the same lock as Remove. The monitor is reentrant, so the nested calls do not
		// block.
		for (Object dependentKey : removedEntry.getKeysDependingOnMe())
		{
			// Keys already gone return null and are skipped, so a dependent reached twice is
			// removed once.
			CacheEntry dependent = Remove(dependentKey, ItemRemoveReason.DependencyChanged, true, null, 0, LockAccessType.IGNORE_LOCK, operationContext);
			if (dependent != null)
			{
				RemoveCascadingDependencies(dependentKey, dependent, operationContext);
			}
		}
	}

	/**
	 * Calls each remove callback of the entry with the key, its value and the reason; off the
	 * caller's thread when async.
	 */
	public void NotifyCustomRemoveCallback(Object key, CallbackEntry cbEntry, ItemRemoveReason reason, boolean async, OperationContext operationContext, Object eventContext)
	{
		// This method is not synchronized, so callbacks run without holding the cache lock.
		Runnable notify = () ->
		{
			for (Object callback : cbEntry.getItemRemoveCallbackListener())
			{
				((ItemRemoveCallback) callback).ItemRemoved(key, cbEntry.getValue(), reason);
			}
		};
		if (async)
		{
			// A new thread for each notification; the caller does not wait for it.
			new Thread(notify, "NotifyCustomRemoveCallback").start();
		}
		else
		{
			notify.run();
		}
	}
}
