/*
 * Reads the conflict-resolver settings from a property map. It then compares an existing cache
 * entry with an incoming one by their bridge-operation timestamps and extracts each entry's value.
 * Initialize requires four keys and reads the enabled and deserialize flags. For an enabled .jar
 * or .class resolver, it also switches the language context to Java, creates the operations
 * history manager and registers the cache's type map for serialization. GetValue, which Resolve
 * calls, follows the deserialize flag and language context that Initialize sets.
 */
package Quavora.NCache.Caching.Bridge;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Common.AppUtil;
import Quavora.NCache.Common.Caching.UserBinaryObject;
import Quavora.NCache.Common.CompressionUtil;
import Quavora.NCache.Common.IDisposable;
import Quavora.NCache.Common.Util.AuthenticateFeature;
import Quavora.NCache.Common.Util.LanguageContext;

import com.quavora.ncache.runtime.bridge.BridgeItemOpCodes;
import com.quavora.ncache.runtime.bridge.BridgeItemVersion;
import com.quavora.ncache.runtime.bridge.ConflictResolution;
import com.quavora.ncache.runtime.bridge.ProviderBridgeItem;
import com.quavora.ncache.runtime.exceptions.ConfigurationException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.serialization.util.SerializationBitSet;
import com.quavora.ncache.serialization.util.SerializationUtil;

import java.util.HashMap;
import java.util.Map;

public class BridgeConflictResolutionMgr implements IDisposable
{

	private BridgeConflictResolver _bridgeConflictResolver;

	private String _cacheName;

	private BridgeOperationsHistoryMgr _bridgeOpHistoryMgr;

	/**
	 * Stays false unless the deserialize property parses as true; while false, GetValue returns
	 * the decompressed bytes.
	 */
	private boolean _isDeserializeValue = false;

	/**
	 * Becomes JAVA only when Initialize accepts a .jar or .class resolver; GetValue picks its path
	 * from this value.
	 */
	private LanguageContext _languageContext = LanguageContext.NONE;

	private boolean _isEnabled = false;

	/**
	 * Builds the resolver and history manager without reading any configuration, so the cache name
	 * stays null and both flags keep their false defaults.
	 */
	public BridgeConflictResolutionMgr(CacheRuntimeContext context)
	{
		_bridgeConflictResolver = new BridgeConflictResolver();
		_bridgeOpHistoryMgr = new BridgeOperationsHistoryMgr(context.getNCacheLog(), context.TimeSched);
	}

	public BridgeConflictResolutionMgr(CacheRuntimeContext context, Map properties) throws ConfigurationException
	{
		_cacheName = context.getCacheRoot().getName();
		Initialize(properties, context);
	}

	private String getCacheId()
	{
		return _cacheName;
	}

	private boolean getIsDeserializeValue()
	{
		return _isDeserializeValue;
	}

	private BridgeOperationsHistoryMgr getBridgeOpHistoryMgr()
	{
		return _bridgeOpHistoryMgr;
	}

	@Override
	public final void dispose()
	{

	}

	private void Initialize(Map properties, CacheRuntimeContext context) throws ConfigurationException
	{
		// This check sits outside the try block, so a null map surfaces as an unchecked exception
		// rather than a ConfigurationException.
		if (properties == null)
		{
			throw new IllegalArgumentException("properties");
		}

		try
		{
			// The four keys checked here are required; full-name and parameters are optional.
			if (!properties.containsKey("assembly-name"))
			{
				throw new ConfigurationException("Missing assembly name for conflict-resolver option");
			}

			if (!properties.containsKey("class-name"))
			{
				throw new ConfigurationException("Missing class name for conflict-resolver option");
			}

			if (!properties.containsKey("enabled"))
			{
				throw new ConfigurationException("Missing enabled/Disabled flag for conflict-resolver option");
			}

			if (!properties.containsKey("deserialize"))
			{
				throw new ConfigurationException("Missing deserialize value flag for conflict-resolver option");
			}

			String assembly = String.valueOf(properties.get("assembly-name"));
			String classname = String.valueOf(properties.get("class-name"));
			String assemblyFullName = String.valueOf(properties.get("full-name"));
			// parseBoolean gives true only for the text true in any letter case, so a value such
			// as yes disables the resolver.
			_isEnabled = Boolean.parseBoolean(properties.get("enabled").toString());
			_isDeserializeValue = Boolean.parseBoolean(properties.get("deserialize").toString());
			// A parameters entry that is absent or not a Map is replaced by an empty map.
			Map startupparams = (Map) (properties.get("parameters") instanceof Map ? properties.get("parameters") : null);
			if (startupparams == null)
			{
				startupparams = new HashMap();
			}

			if (_isEnabled)
			{
				// Without a full-name entry the extension stays .dll and is rejected below. For
				// example, enabled=true with no full-name ends in a ConfigurationException.
				String extension = ".dll";
				if (properties.containsKey("full-name"))
				{
					// The extension is the text after the last dot, with the dot, so "x.jar"
					// yields ".jar" for the endsWith checks below.
					extension = "." + assemblyFullName.split("\\.")[assemblyFullName.split("\\.").length - 1];
				}

				if (extension.endsWith(".dll") || extension.endsWith(".exe"))
				{
					// The generic handler below catches this and rethrows it as a
					// ConfigurationException whose message starts with Configuration Error.
					throw new UnsupportedOperationException(".exe or .dll not allowed as of yet");
				}
				else if (extension.endsWith(".jar") || extension.endsWith(".class"))
				{
					AuthenticateFeature.Authenticate(LanguageContext.JAVA);
					_languageContext = LanguageContext.JAVA;

					String path = AppUtil.DeployedAssemblyDir + context.getCacheRoot().getName().toLowerCase() + "\\" + assembly;
					// Dots in the class name become slashes, so a.b.C becomes a/b/C.
					if (classname.contains("."))
					{
						classname = classname.replace(".", "/");
					}

					_bridgeOpHistoryMgr = new BridgeOperationsHistoryMgr(context.getNCacheLog(), context.TimeSched);
					// Registers the cache root's type-info map under the cache name, the same name
					// GetValue passes to safeSerialize.
					SerializationUtil.registerTypeInfoMap(context.getCacheRoot().getName(), context.getCacheRoot().GetTypeInfoMap());
				}
			}
			else
			{
				// A disabled resolver still gets a resolver object and a history manager, as with
				// the single-argument constructor.
				_bridgeConflictResolver = new BridgeConflictResolver();
				_bridgeOpHistoryMgr = new BridgeOperationsHistoryMgr(context.getNCacheLog(), context.TimeSched);
			}
		}
		catch (ClassCastException e)
		{
			throw new ConfigurationException("The class specified in Bridge Conflict Resolver does not implement IBridgeConflictResolver");
		}
		catch (ConfigurationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ConfigurationException("Configuration Error: " + e.toString(), e);
		}
	}

	/**
	 * Orders the two entries by bridge-operation timestamp: the later one is tagged LATEST and the
	 * other OLD, and equal timestamps tag both SAME. For example, if the old entry's stamp is
	 * greater, its value is the LATEST one. Any failure, including one from GetValue, is rethrown
	 * as OperationFailedException.
	 */
	private ConflictResolution Resolve(String key, CacheEntry oldEntry, CacheEntry newEntry, BridgeItemOpCodes opCode) throws OperationFailedException
	{
		try
		{
			if (oldEntry.getBridgeOpTimeStamp().compareTo(newEntry.getBridgeOpTimeStamp()) > 0)
			{
				ProviderBridgeItem pbi = new ProviderBridgeItem(key, GetValue(oldEntry), opCode, BridgeItemVersion.LATEST);
				ProviderBridgeItem pbi1 = new ProviderBridgeItem(key, GetValue(newEntry), opCode, BridgeItemVersion.OLD);
			}
			else if (oldEntry.getBridgeOpTimeStamp().compareTo(newEntry.getBridgeOpTimeStamp()) < 0)
			{
				ProviderBridgeItem pbi1 = new ProviderBridgeItem(key, GetValue(oldEntry), opCode, BridgeItemVersion.OLD);
				ProviderBridgeItem pbi = new ProviderBridgeItem(key, GetValue(newEntry), opCode, BridgeItemVersion.LATEST);
			}
			else
			{
				ProviderBridgeItem pbi1 = new ProviderBridgeItem(key, GetValue(oldEntry), opCode, BridgeItemVersion.SAME);
				ProviderBridgeItem pbi = new ProviderBridgeItem(key, GetValue(newEntry), opCode, BridgeItemVersion.SAME);
			}
		}
		catch (Exception e)
		{
			throw new OperationFailedException("IBridgeConflictResolver.Resolve failed. Error: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Unwraps a CallbackEntry, then treats the stored value as a UserBinaryObject and decompresses
	 * its full bytes according to the entry's flag. A null value skips both steps.
	 */
	private Object GetValue(CacheEntry cacheEntry) throws Exception
	{
		Object value;
		if (cacheEntry.getValue() instanceof CallbackEntry)
		{
			value = ((CallbackEntry) cacheEntry.getValue()).getValue();
		}
		else
		{
			value = cacheEntry.getValue();
		}
		if (value != null)
		{
			value = ((UserBinaryObject) value).getFullObject();
			value = CompressionUtil.Decompress((byte[]) value, cacheEntry.getFlag());
		}
		// With deserialization off, the decompressed bytes are returned whatever the language
		// context.
		if (!_isDeserializeValue)
		{
			return value;
		}

		switch (_languageContext)
		{
			case NONE:
			{
				return value;
			}

			case DOTNET:
			{
				// safeSerialize works on a copy of the flag bits, and writing them back afterwards
				// changes the entry's own flag, so this call alters the entry.
				SerializationBitSet tempFlag = new SerializationBitSet(cacheEntry.getFlag().getData());

				Object obj = SerializationUtil.safeSerialize(value, _cacheName, tempFlag);

				cacheEntry.getFlag().setData(tempFlag.getData());

				return obj;
			}

			case JAVA:
			{
				SerializationBitSet tempFlag = new SerializationBitSet(cacheEntry.getFlag().getData());

				Object obj = SerializationUtil.safeSerialize(value, _cacheName, tempFlag);

				cacheEntry.getFlag().setData(tempFlag.getData());

				return obj;
			}
		}
		return value;
	}
}
