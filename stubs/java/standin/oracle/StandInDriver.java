/*
 * Stand-in for an Oracle database server, for the tests and the example only (never in the main
 * jar): a JDBC driver for URLs jdbc:oracle:standin:NAME. Each NAME is one in-memory database that
 * lives as long as the program. Java's service loading finds it, and it registers itself.
 */
package standin.oracle;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class StandInDriver implements Driver
{
	private static final String PREFIX = "jdbc:oracle:standin:";

	private static final HashMap<String, StandInDatabase> DATABASES = new HashMap<>();

	static
	{
		try
		{
			DriverManager.registerDriver(new StandInDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
		{
			return null;
		}
		StandInDatabase database;
		synchronized (DATABASES)
		{
			database = DATABASES.get(url);
			if (database == null)
			{
				// The Properties are ignored, so no user or password is checked, unlike an Oracle
				// server.
				database = new StandInDatabase(url.substring(PREFIX.length()));
				DATABASES.put(url, database);
			}
		}
		return database.Connect();
	}

	@Override
	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion()
	{
		return 1;
	}

	@Override
	public int getMinorVersion()
	{
		return 0;
	}

	@Override
	public boolean jdbcCompliant()
	{
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
