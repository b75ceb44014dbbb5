package com.quavora.ncache.runtime.bridge;

/**
 * Outcome of a bridge conflict resolver.
 */
public class ConflictResolution
{
}
