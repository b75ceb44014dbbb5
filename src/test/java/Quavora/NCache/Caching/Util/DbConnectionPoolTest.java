/*
 * Tests DbConnectionPool's sharing of one Connection per URL: RemoveConnection closes it only once
 * every PoolConnection call has been matched, and RemoveSeveredConnection closes it at once.
 */
package Quavora.NCache.Caching.Util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Quavora.NCache.Common.Logger.JavaLogger;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

class DbConnectionPoolTest
{
	private static final String Url = "jdbc:h2:mem:pool";

	private DbConnectionPool _pool = new DbConnectionPool(new JavaLogger("test"));

	@Test
	void sharedConnectionClosesAfterItsLastUser() throws Exception
	{
		Connection first = _pool.PoolConnection(Url, null);
		assertSame(first, _pool.PoolConnection(Url, null));

		// Two PoolConnection calls made two users, so the first removal leaves the connection open
		// and the second closes it.
		_pool.RemoveConnection(Url);
		assertFalse(first.isClosed());
		_pool.RemoveConnection(Url);
		assertTrue(first.isClosed());
		assertNull(_pool.GetConnection(Url));
	}

	@Test
	void severedConnectionClosesAtOnce() throws Exception
	{
		Connection connection = _pool.PoolConnection(Url, null);
		_pool.PoolConnection(Url, null);

		_pool.RemoveSeveredConnection(Url);
		assertTrue(connection.isClosed());
		assertNull(_pool.GetConnection(Url));
	}
}
