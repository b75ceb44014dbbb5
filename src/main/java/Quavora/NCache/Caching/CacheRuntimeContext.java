/*
 * Gathers the shared parts of one cache: the logger, in-memory store, datasource manager,
 * expiration manager, scheduler and root. The class sets none of them itself, so each getter
 * returns null until its setter or public field is assigned, as the test's setUp does.
 */
package Quavora.NCache.Caching;

import Quavora.NCache.Caching.AutoExpiration.ExpirationManager;
import Quavora.NCache.Caching.DatasourceProviders.DatasourceMgr;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Threading.TimeScheduler;

/**
 * What the parts of one cache share; the cache sets each part.
 */
public class CacheRuntimeContext
{
	/**
	 * When true, the tests show the dependency manager registers no listener and runs no command.
	 */
	public boolean IsClientCache;

	public ExpirationManager ExpiryMgr;

	public TimeScheduler TimeSched;

	private ILogger _ncacheLog;

	private LocalCache _cacheImpl;

	private DatasourceMgr _dsMgr;

	private Cache _cacheRoot;

	public ILogger getNCacheLog()
	{
		return _ncacheLog;
	}

	public void setNCacheLog(ILogger value)
	{
		_ncacheLog = value;
	}

	public LocalCache getCacheImpl()
	{
		return _cacheImpl;
	}

	public void setCacheImpl(LocalCache value)
	{
		_cacheImpl = value;
	}

	/**
	 * The in-memory store serves as the cache's internal cache too.
	 */
	public LocalCache getCacheInternal()
	{
		return _cacheImpl;
	}

	public DatasourceMgr getDsMgr()
	{
		return _dsMgr;
	}

	public void setDsMgr(DatasourceMgr value)
	{
		_dsMgr = value;
	}

	public Cache getCacheRoot()
	{
		return _cacheRoot;
	}

	public void setCacheRoot(Cache value)
	{
		_cacheRoot = value;
	}
}
