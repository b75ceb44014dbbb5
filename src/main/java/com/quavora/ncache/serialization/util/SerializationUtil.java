/*
 * Turns values into bytes with Java serialization, and keeps a registry of type info maps keyed by
 * cache name.
 */
package com.quavora.ncache.serialization.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SerializationUtil
{
	/**
	 * Shared by all caches and guarded by its own monitor; registering a name a second time
	 * replaces the earlier map.
	 */
	private static final Map _typeInfoMaps = new HashMap();

	/**
	 * Serializes a value that is not bytes already; bytes are returned as they are.
	 */
	public static Object safeSerialize(Object value, String cacheName, SerializationBitSet flag) throws IOException
	{
		// Null and byte arrays pass through unchanged, so bytes are never wrapped twice. cacheName
		// and flag do not change the result.
		if (value == null || value instanceof byte[])
		{
			return value;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes its buffer, so the bytes are read only after the try block
		// ends.
		try (ObjectOutputStream output = new ObjectOutputStream(bytes))
		{
			output.writeObject(value);
		}
		return bytes.toByteArray();
	}

	public static void registerTypeInfoMap(String cacheName, Map typeInfoMap)
	{
		synchronized (_typeInfoMaps)
		{
			_typeInfoMaps.put(cacheName, typeInfoMap);
		}
	}
}
