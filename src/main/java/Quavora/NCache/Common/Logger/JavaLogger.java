/*
 * Maps the ILogger calls onto a java.util.logging Logger: errors at SEVERE, info at INFO and
 * developer traces at FINE, with "module: " prefixed when a module is given.
 */
package Quavora.NCache.Common.Logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the cache's log through java.util.logging.
 */
public class JavaLogger implements ILogger
{
	private Logger _logger;

	public JavaLogger(String name)
	{
		// java.util.logging shares one Logger per name across the process.
		_logger = Logger.getLogger(name);
	}

	public boolean getIsErrorEnabled()
	{
		// True only when SEVERE messages would pass the logger's level.
		return _logger.isLoggable(Level.SEVERE);
	}

	public void Error(String message)
	{
		_logger.severe(message);
	}

	public void Error(String module, String message)
	{
		_logger.severe(module + ": " + message);
	}

	public void Info(String message)
	{
		_logger.info(message);
	}

	public void Info(String module, String message)
	{
		_logger.info(module + ": " + message);
	}

	public void DevTrace(String message)
	{
		_logger.fine(message);
	}
}
