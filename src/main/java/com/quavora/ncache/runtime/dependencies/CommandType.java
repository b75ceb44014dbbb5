/*
 * How a dependency's command is run: as SQL text, or as a stored procedure's name.
 */
package com.quavora.ncache.runtime.dependencies;

public enum CommandType
{
	Text,
	StoredProcedure
}
