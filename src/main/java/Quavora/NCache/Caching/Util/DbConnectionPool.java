package Quavora.NCache.Caching.Util;

import Quavora.NCache.Common.Logger.ILogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * One shared connection per connection string, counted by its users.
 */
public class DbConnectionPool
{
	private HashMap _connections = new HashMap();

	private ILogger _ncacheLog;

	private static class PooledConnection
	{
		Connection _connection;

		int _refCount;
	}

	public DbConnectionPool(ILogger NCacheLog)
	{
		_ncacheLog = NCacheLog;
	}

	/**
	 * Returns the pooled connection for the string, counting one more user. When none is pooled, the
	 * given connection is pooled, or one is opened when none is given.
	 */
	public synchronized Connection PoolConnection(String connString, Connection connection) throws SQLException
	{
		PooledConnection pooled = (PooledConnection) _connections.get(connString);
		if (pooled == null)
		{
			pooled = new PooledConnection();
			// The given connection is used only when nothing is pooled yet. Otherwise it is
			// ignored and the pooled one is returned.
			pooled._connection = connection != null ? connection : DriverManager.getConnection(connString);
			_connections.put(connString, pooled);
		}
		// Every call counts, so each PoolConnection needs one matching RemoveConnection.
		pooled._refCount++;
		return pooled._connection;
	}

	public synchronized Connection GetConnection(String connString)
	{
		PooledConnection pooled = (PooledConnection) _connections.get(connString);
		// Does not count a user, and a later RemoveConnection may close the connection returned.
		return pooled == null ? null : pooled._connection;
	}

	/**
	 * Counts one user less; the last one closes the connection.
	 */
	public synchronized void RemoveConnection(String connString)
	{
		PooledConnection pooled = (PooledConnection) _connections.get(connString);
		// Unknown strings are ignored. The connection closes once the count reaches zero.
		if (pooled != null && --pooled._refCount <= 0)
		{
			_connections.remove(connString);
			Close(pooled._connection);
		}
	}

	/**
	 * Drops a connection that no longer works and closes it, whoever still uses it.
	 */
	public synchronized void RemoveSeveredConnection(String connString)
	{
		// Removed whatever the count, so later RemoveConnection calls for it do nothing until it
		// is pooled again.
		PooledConnection pooled = (PooledConnection) _connections.remove(connString);
		if (pooled != null)
		{
			Close(pooled._connection);
		}
	}

	public synchronized void dispose()
	{
		for (Object pooled : _connections.values())
		{
			Close(((PooledConnection) pooled)._connection);
		}
		// Counts are dropped too, and the pool can be filled again afterwards.
		_connections.clear();
	}

	private void Close(Connection connection)
	{
		try
		{
			connection.close();
		}
		catch (SQLException e)
		{
			// A failing close is logged, not thrown, so dispose goes on to the other connections.
			_ncacheLog.Error("DbConnectionPool", e.toString());
		}
	}
}
