/*
 * Checked error for a failed cache operation; the cause may be null.
 */
package com.quavora.ncache.runtime.exceptions;

public class OperationFailedException extends Exception
{
	public OperationFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
