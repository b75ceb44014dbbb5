/*
 * Checked error for bad configuration, thrown with or without an underlying cause.
 */
package com.quavora.ncache.runtime.exceptions;

public class ConfigurationException extends Exception
{
	public ConfigurationException(String message)
	{
		super(message);
	}

	public ConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
