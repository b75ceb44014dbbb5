/*
 * Declares an empty package-private type with no members.
 */
package Quavora.NCache.Caching.Bridge;

class BridgeConflictResolver
{
}
