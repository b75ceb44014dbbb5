/*
 * Version that each ProviderBridgeItem carries: LATEST, OLD or SAME.
 */
package com.quavora.ncache.runtime.bridge;

public enum BridgeItemVersion
{
	LATEST,
	OLD,
	SAME
}
