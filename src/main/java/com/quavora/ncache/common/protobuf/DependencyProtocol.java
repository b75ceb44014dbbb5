package com.quavora.ncache.common.protobuf;

/**
 * Wire forms of cache dependencies.
 */
public class DependencyProtocol
{
	/**
	 * Carries no fields; it only names the Oracle dependency form.
	 */
	public static class OracleDependency
	{
	}
}
