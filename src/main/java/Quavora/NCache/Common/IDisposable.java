package Quavora.NCache.Common;

/**
 * A part that holds resources until it is disposed.
 */
public interface IDisposable
{
	/**
	 * Implementations release the resources they hold here.
	 */
	void dispose();
}
