/*
 * Why an item left the cache; cascading removes pass DependencyChanged.
 */
package Quavora.NCache.Caching;

public enum ItemRemoveReason
{
	DependencyChanged,
	DependencyInvalid
}
