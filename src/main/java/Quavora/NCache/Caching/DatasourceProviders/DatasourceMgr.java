package Quavora.NCache.Caching.DatasourceProviders;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;

import java.util.HashMap;

/**
 * Reloads cached items through the read-through providers registered by name.
 */
public class DatasourceMgr
{
	private CacheRuntimeContext _context;

	private HashMap _readThruProviders = new HashMap();

	public DatasourceMgr(CacheRuntimeContext context)
	{
		_context = context;
	}

	public synchronized void AddReadThruProvider(String name, IReadThruProvider provider)
	{
		_readThruProviders.put(name, provider);
	}

	/**
	 * Off the caller's thread, loads the key's value through the named provider and inserts it into
	 * the cache with the same hint, group info, query info and provider name.
	 */
	public void ResyncCacheItemAsync(Object key, ExpirationHint hint, Object evictionHint, Object groupInfo, Object queryInfo, String resyncProviderName)
	{
		IReadThruProvider provider;
		synchronized (this)
		{
			// Looked up under the lock before the thread starts. An unknown name leaves provider
			// null, and the thread's call then fails and is only logged.
			provider = (IReadThruProvider) _readThruProviders.get(resyncProviderName);
		}
		// A new thread runs each resync. A failure in loading or inserting is logged, not thrown
		// to the caller.
		new Thread(() ->
		{
			try
			{
				Object value = provider.LoadFromSource(key);
				// Reinserted with no dependsOn keys, so this entry gets no new parent links.
				_context.getCacheImpl().Insert(key, new CacheEntry(value, hint, groupInfo, queryInfo, resyncProviderName));
			}
			catch (Exception e)
			{
				_context.getNCacheLog().Error("DatasourceMgr.ResyncCacheItemAsync", e.toString());
			}
		}, "ResyncCacheItem").start();
	}
}
