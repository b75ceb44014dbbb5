/*
 * Holds one cached item. The value, expiration hint, group info, query info and resync provider
 * name are set once by the constructor. The flag byte, timestamp and dependent-key set are created
 * fresh for every entry.
 */
package Quavora.NCache.Caching;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Common.Stats.HPTime;

import com.quavora.ncache.serialization.util.SerializationBitSet;

import java.util.HashSet;

/**
 * One cached item, with the keys of the items that depend on it.
 */
public class CacheEntry
{
	private Object _value;

	/**
	 * Starts with no bits set, so the value counts as uncompressed until a caller changes the
	 * flag.
	 */
	private SerializationBitSet _flag = new SerializationBitSet((byte) 0);

	/**
	 * Taken from nanoTime when the entry is built, so it orders entries made within one process.
	 */
	private HPTime _bridgeOpTimeStamp = HPTime.getNow();

	private ExpirationHint _expirationHint;

	private Object _groupInfo;

	private Object _queryInfo;

	private String _resyncProviderName;

	/**
	 * LocalCache.Insert adds a key here when that key depends on this entry;
	 * RemoveCascadingDependencies walks it. The getter hands out this live set.
	 */
	private HashSet _keysDependingOnMe = new HashSet();

	public CacheEntry(Object value, ExpirationHint expirationHint, Object groupInfo, Object queryInfo, String resyncProviderName)
	{
		_value = value;
		_expirationHint = expirationHint;
		_groupInfo = groupInfo;
		_queryInfo = queryInfo;
		_resyncProviderName = resyncProviderName;
	}

	public Object getValue()
	{
		return _value;
	}

	public SerializationBitSet getFlag()
	{
		return _flag;
	}

	public HPTime getBridgeOpTimeStamp()
	{
		return _bridgeOpTimeStamp;
	}

	public ExpirationHint getExpirationHint()
	{
		return _expirationHint;
	}

	public Object getGroupInfo()
	{
		return _groupInfo;
	}

	public Object getQueryInfo()
	{
		return _queryInfo;
	}

	public String getResyncProviderName()
	{
		return _resyncProviderName;
	}

	public HashSet getKeysDependingOnMe()
	{
		return _keysDependingOnMe;
	}
}
