package Quavora.NCache.Caching.DatasourceProviders;

/**
 * The caller's read-through provider: loads an item's value from the data source.
 */
public interface IReadThruProvider
{
	/**
	 * DatasourceMgr catches and logs any exception thrown here. The item is then not reinserted.
	 */
	Object LoadFromSource(Object key) throws Exception;
}
