package Quavora.NCache.Caching.AutoExpiration;

/**
 * How a cached item expires; a hint that needs resync makes a changed item reload rather than go.
 */
public class ExpirationHint
{
	/**
	 * Fixed at construction; nothing in this class changes it afterwards.
	 */
	private boolean _needsReSync;

	public ExpirationHint(boolean needsReSync)
	{
		_needsReSync = needsReSync;
	}

	public boolean getNeedsReSync()
	{
		return _needsReSync;
	}
}
