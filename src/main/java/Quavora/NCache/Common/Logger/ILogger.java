/*
 * The logging calls the cache makes; the module overloads name the calling part.
 */
package Quavora.NCache.Common.Logger;

public interface ILogger
{
	boolean getIsErrorEnabled();

	void Error(String message);

	void Error(String module, String message);

	void Info(String message);

	void Info(String module, String message);

	void DevTrace(String message);
}
