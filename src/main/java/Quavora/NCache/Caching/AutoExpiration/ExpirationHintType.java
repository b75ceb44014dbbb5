/*
 * Kinds of expiration hint; the tests register database dependencies with OracleCacheDependency.
 */
package Quavora.NCache.Caching.AutoExpiration;

public enum ExpirationHintType
{
	OracleCacheDependency
}
