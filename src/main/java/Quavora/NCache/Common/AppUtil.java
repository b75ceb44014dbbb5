package Quavora.NCache.Common;

import java.io.File;
import java.util.Date;

public class AppUtil
{
	/**
	 * Folder that deployed resolver assemblies are read from, one sub-folder per cache.
	 */
	public static String DeployedAssemblyDir = System.getProperty("user.dir") + File.separator + "deploy" + File.separator;

	/**
	 * All times are whole seconds from this fixed base date, 2005-01-01 00:00:00 UTC.
	 */
	private static final long BaseTime = 1104537600000L;

	public static int DiffSeconds(Date date)
	{
		// Example: a date 90 seconds after the base gives 90. Earlier dates give negative values,
		// and the int covers about 68 years.
		return (int) ((date.getTime() - BaseTime) / 1000);
	}

	public static Date GetDateTime(int absoluteTime)
	{
		// Multiplied as long, so large int values do not overflow.
		return new Date(BaseTime + absoluteTime * 1000L);
	}
}
