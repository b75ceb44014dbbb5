package Quavora.NCache.Caching;

import java.util.HashMap;

/**
 * The root of one cache: its name and its type info map.
 */
public class Cache
{
	private String _name;

	private HashMap _typeInfoMap;

	public Cache(String name, HashMap typeInfoMap)
	{
		_name = name;
		_typeInfoMap = typeInfoMap;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * Returns the map itself, not a copy, so changes to it reach the cache.
	 */
	public HashMap GetTypeInfoMap()
	{
		return _typeInfoMap;
	}
}
