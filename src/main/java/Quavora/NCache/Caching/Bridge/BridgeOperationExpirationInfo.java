/*
 * Record of one key's latest bridge timestamp and its first arrival second.
 */
package Quavora.NCache.Caching.Bridge;

import Quavora.NCache.Common.Stats.HPTime;

public class BridgeOperationExpirationInfo
{

	public Object _key;

	public HPTime _bridgeOpTimeStamp;

	/**
	 * Set only when the key is first logged; it stays zero if reading the clock fails.
	 */
	public int _arrivalTime;
}
