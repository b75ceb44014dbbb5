package com.quavora.ncache.runtime.bridge;

/**
 * One side of a bridge conflict as a resolver sees it.
 */
public class ProviderBridgeItem
{
	private Object _key;

	private Object _value;

	private BridgeItemOpCodes _opCode;

	private BridgeItemVersion _version;

	/**
	 * Fields are fixed at construction, and nulls are stored as given.
	 */
	public ProviderBridgeItem(Object key, Object value, BridgeItemOpCodes opCode, BridgeItemVersion version)
	{
		_key = key;
		_value = value;
		_opCode = opCode;
		_version = version;
	}
}
