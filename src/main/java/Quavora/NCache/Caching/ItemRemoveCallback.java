package Quavora.NCache.Caching;

/**
 * Called when a cached item that the caller registered it for is removed.
 */
public interface ItemRemoveCallback
{
	/**
	 * May run on a separate thread when the cache notifies asynchronously.
	 */
	void ItemRemoved(Object key, Object value, ItemRemoveReason reason);
}
