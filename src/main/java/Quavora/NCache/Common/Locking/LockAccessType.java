/*
 * How an operation treats item locks; cascading removes pass IGNORE_LOCK.
 */
package Quavora.NCache.Common.Locking;

public enum LockAccessType
{
	IGNORE_LOCK
}
