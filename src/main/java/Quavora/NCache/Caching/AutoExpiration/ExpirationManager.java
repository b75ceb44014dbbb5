package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;

/**
 * Holds the expiration parts of one cache; the cache keeps it as its context's ExpiryMgr.
 */
public class ExpirationManager
{
	private NotificationBasedDependencyManager _notifBasedDepManager;

	public ExpirationManager(CacheRuntimeContext context)
	{
		// Built once per manager and handed the same context that the cache uses.
		_notifBasedDepManager = new NotificationBasedDependencyManager(context);
	}

	public NotificationBasedDependencyManager getNotifBasedDepManager()
	{
		return _notifBasedDepManager;
	}
}
