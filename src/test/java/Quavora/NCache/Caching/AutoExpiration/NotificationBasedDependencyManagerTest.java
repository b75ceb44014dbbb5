/*
 * Tests the notification-based dependency manager against a database opened fresh for each test.
 * Most tests register a key with a query or a stored procedure, then change a price row. They then
 * wait for the manager to drop its listener, and for the cache to lose the item and the items that
 * depend on it. setUp wires the whole context before anything is registered. Other tests cover
 * silent listeners, client caches, resync through a read-through provider, invalid-dependency
 * callbacks, failing commands, and removal with or without stopping the listener.
 */
package Quavora.NCache.Caching.AutoExpiration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.LocalCache;
import Quavora.NCache.Caching.DatasourceProviders.DatasourceMgr;
import Quavora.NCache.Common.Logger.JavaLogger;
import Quavora.NCache.Common.Threading.Monitor;
import Quavora.NCache.Common.Threading.TimeScheduler;

import com.quavora.ncache.runtime.dependencies.CommandType;
import com.quavora.ncache.runtime.dependencies.OracleCmdParamsType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the Oracle database stand-in in stubs/, a new database for each test.
 */
public class NotificationBasedDependencyManagerTest
{
	private static final String Query = "SELECT PRICE FROM ITEMS WHERE ID = 1";

	private static final ExpirationHintType Oracle = ExpirationHintType.OracleCacheDependency;

	/**
	 * nanoTime makes each test's URL, and so its database, distinct.
	 */
	private final String _url = "jdbc:oracle:standin:deps" + System.nanoTime();

	private CacheRuntimeContext _context = new CacheRuntimeContext();

	private LocalCache _cache = new LocalCache();

	private NotificationBasedDependencyManager _manager;

	private Connection _db;

	/**
	 * The stored procedure of the tests, an H2 alias: the price of one item.
	 */
	public static ResultSet ItemPrice(Connection connection, int id) throws SQLException
	{
		// The id is bound as a parameter rather than placed into the SQL text.
		PreparedStatement statement = connection.prepareStatement("SELECT PRICE FROM ITEMS WHERE ID = ?");
		statement.setInt(1, id);
		return statement.executeQuery();
	}

	@BeforeEach
	void setUp() throws Exception
	{
		_context.setNCacheLog(new JavaLogger("test"));
		_context.setCacheImpl(_cache);
		_context.TimeSched = new TimeScheduler();
		_context.ExpiryMgr = new ExpirationManager(_context);
		_context.setDsMgr(new DatasourceMgr(_context));
		// The manager under test is the one the expiration manager built with this context, so it
		// sees the same store and datasource manager.
		_manager = _context.ExpiryMgr.getNotifBasedDepManager();

		_db = DriverManager.getConnection(_url);
		_db.createStatement().execute("CREATE TABLE ITEMS (ID INT PRIMARY KEY, PRICE INT)");
		_db.createStatement().execute("INSERT INTO ITEMS VALUES (1, 10), (2, 20)");
		// Registers ItemPrice, by its fully qualified name, as the ITEM_PRICE procedure that the
		// stored-procedure tests call.
		_db.createStatement().execute("CREATE ALIAS ITEM_PRICE FOR \"" + getClass().getName() + ".ItemPrice\"");
		_cache.Insert("a", new CacheEntry("value", null, null, null, null));
		// "child" depends on "a", so a cascade that removes "a" must also remove "child". "a" must
		// be inserted first, because Insert looks up the parent's entry.
		_cache.Insert("child", new CacheEntry("value", null, null, null, null), "a");
	}

	@AfterEach
	void tearDown() throws Exception
	{
		// The manager is disposed before the scheduler it was given and before the setup
		// connection is closed.
		_manager.dispose(true);
		_context.TimeSched.dispose();
		_db.close();
	}

	private void SetPrice(int id, int price) throws SQLException
	{
		// Each test calls this to make the watched result differ from the result at registration.
		_db.createStatement().executeUpdate("UPDATE ITEMS SET PRICE = " + price + " WHERE ID = " + id);
	}

	private static LinkedHashMap ItemParams(int id)
	{
		LinkedHashMap params = new LinkedHashMap();
		// Direction 0 marks the id as an input, typed INTEGER through Int32.
		params.put("id", new OracleCommandParams(OracleCmdParamsType.Int32, id, 0));
		return params;
	}

	private boolean Cached(String key)
	{
		return _cache.Get(key, null) != null;
	}

	private static void WaitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 20 ms up to 500 times, about 10 seconds, then asserts once more so that a
		// timeout fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void queryChangeRemovesItemWithDependentsAndDropsListener() throws Exception
	{
		// true asks for an active listener at once; Add returns true on success.
		assertTrue(_manager.Add("a", _url, Query, true, Oracle));
		assertTrue(_manager.Contains("a"));

		// Query reads row 1, so this change should fire its notification.
		SetPrice(1, 11);

		WaitFor(() -> !_manager.Contains("a"));
		assertFalse(Cached("a"));
		// "child" goes too, through the dependents set of "a".
		assertFalse(Cached("child"));
	}

	@Test
	void storedProcedureChangeRemovesItemWithDependentsAndDropsListener() throws Exception
	{
		// ItemParams(2) binds id 2, so the procedure watches row 2 and the change below must fire
		// it.
		assertTrue(_manager.Add("a", _url, "ITEM_PRICE", true, Oracle, CommandType.StoredProcedure, ItemParams(2)));

		SetPrice(2, 21);

		WaitFor(() -> !_manager.Contains("a"));
		assertFalse(Cached("a"));
		assertFalse(Cached("child"));
	}

	@Test
	void silentListenerWatchesOnlyAfterActivation() throws Exception
	{
		// false keeps the listener silent: it is held apart from the active set until
		// ActivateSilentListeners moves it there.
		assertTrue(_manager.Add("a", _url, Query, false, Oracle));
		assertFalse(_manager.Contains("a"));
		assertTrue(_manager.getSilentListeners().containsKey("a"));

		_manager.ActivateSilentListeners();
		assertTrue(_manager.Contains("a"));
		assertTrue(_manager.getSilentListeners().isEmpty());

		SetPrice(1, 11);
		WaitFor(() -> !Cached("a"));
	}

	@Test
	void clientCacheRegistersNothing() throws Exception
	{
		_context.IsClientCache = true;

		// The query names a missing table, yet Add still returns true; this shows a client cache
		// never runs the command.
		assertTrue(_manager.Add("a", _url, "SELECT PRICE FROM MISSING", true, Oracle));
		assertFalse(_manager.Contains("a"));
		assertTrue(_manager.getSilentListeners().isEmpty());
	}

	@Test
	void itemNeedingResyncIsReloadedThroughItsProvider() throws Exception
	{
		// The provider returns "reloaded " plus the key, so the value expected for "b" is
		// "reloaded b".
		_context.getDsMgr().AddReadThruProvider("prices", key -> "reloaded " + key);
		// needsReSync true plus the provider name "prices" make the manager reload "b" instead of
		// only removing it.
		_cache.Insert("b", new CacheEntry("old", new ExpirationHint(true), null, null, "prices"));
		_manager.Add("b", _url, Query, true, Oracle);

		SetPrice(1, 11);

		// The resync inserts on its own thread, so both results are polled rather than checked
		// once.
		WaitFor(() -> Cached("b") && "reloaded b".equals(_cache.Get("b", null).getValue()));
		WaitFor(() -> !_manager.Contains("b"));
	}

	@Test
	void invalidDependencyRemovesItemAndCallsItsRemoveCallback() throws Exception
	{
		CompletableFuture<ItemRemoveReason> removed = new CompletableFuture<>();
		// The cached value is a CallbackEntry whose callback completes the future with the reason
		// it receives.
		_cache.Insert("b", new CacheEntry(new CallbackEntry("value", (key, value, reason) -> removed.complete(reason)), null, null, null, null));
		_cache.Insert("b-child", new CacheEntry("value", null, null, null, null), "b");

		LinkedList queue = _manager.getAsyncOnDependencyChange().getQueue();
		// Queues an invalid-dependency record directly on the async worker's queue and pulses its
		// monitor under the same lock, with no database change.
		synchronized (queue)
		{
			queue.offer(new NotificationBasedDependencyManager.DependencyListnerInformation("b", false, false, false, true, null));
			Monitor.pulse(queue);
		}

		// Waits at most 10 seconds for the reason, which must be DependencyInvalid; "b-child" must
		// leave the cache together with "b".
		assertEquals(ItemRemoveReason.DependencyInvalid, removed.get(10, TimeUnit.SECONDS));
		assertFalse(Cached("b"));
		assertFalse(Cached("b-child"));
	}

	@Test
	void failingQueryThrowsAndStoresNothing()
	{
		// Add runs the command at once, so a bad query fails the call with the SQL error and
		// nothing is registered.
		assertThrows(SQLException.class, () -> _manager.Add("a", _url, "SELECT PRICE FROM MISSING", true, Oracle));
		assertFalse(_manager.Contains("a"));
	}

	@Test
	void removeStopsListenersOfEitherFormAndDisposeCompletes() throws Exception
	{
		_cache.Insert("b", new CacheEntry("value", null, null, null, null));
		_cache.Insert("c", new CacheEntry("value", null, null, null, null));
		_manager.Add("a", _url, Query, true, Oracle);
		// A second, stored-procedure form for "a"; Remove must stop both forms.
		_manager.Add("a", _url, "ITEM_PRICE", true, Oracle, CommandType.StoredProcedure, ItemParams(1));
		_manager.Add("b", _url, "ITEM_PRICE", true, Oracle, CommandType.StoredProcedure, ItemParams(1));
		_manager.Remove("a");
		_manager.Remove("b");
		assertFalse(_manager.Contains("a"));
		assertFalse(_manager.Contains("b"));

		_manager.Add("c", _url, Query, true, Oracle);
		// "c" still reacts to the change, while "a" and "b" stay cached because their listeners
		// were stopped.
		SetPrice(1, 11);
		WaitFor(() -> !_manager.Contains("c"));
		assertTrue(Cached("a"));
		assertTrue(Cached("b"));

		_manager.Add("a", _url, Query, true, Oracle);
		// dispose(true) must also drop a listener that is still registered.
		_manager.dispose(true);
		assertFalse(_manager.Contains("a"));
	}

	@Test
	void removeWithoutStopDropsEveryFormAndLeavesItRegistered() throws Exception
	{
		_cache.Insert("b", new CacheEntry("value", null, null, null, null));
		_manager.Add("a", _url, Query, true, Oracle);
		_manager.Add("b", _url, "ITEM_PRICE", true, Oracle, CommandType.StoredProcedure, ItemParams(1));
		_manager.Add("c", _url, Query, false, Oracle);

		// Each call drops one form from the manager's view: active query, stored procedure, or
		// silent.
		_manager.RemoveWithoutStop("a");
		_manager.RemoveWithoutStop("b");
		_manager.RemoveWithoutStop("c");
		assertFalse(_manager.Contains("a"));
		assertFalse(_manager.Contains("b"));
		assertTrue(_manager.getSilentListeners().isEmpty());

		SetPrice(1, 11);
		// The listeners were not stopped, so the change still removes "a" and "b" from the cache.
		WaitFor(() -> !Cached("a") && !Cached("b"));
	}
}
