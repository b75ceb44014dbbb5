/*
 * Runs three features against one runtime context and prints the outcomes instead of asserting
 * them. A cached product entry is tied to a query on a database table, the row is updated, and the
 * program waits for the dependency manager to drop the key. It then reports whether the product
 * and a basket entry, inserted with the product's key as an extra argument, are still cached.
 * Last, it logs one bridge operation twice and round-trips a value through AES settings built by
 * EncryptionUtil.
 */
package Quavora.NCache;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.LocalCache;
import Quavora.NCache.Caching.AutoExpiration.ExpirationHintType;
import Quavora.NCache.Caching.AutoExpiration.ExpirationManager;
import Quavora.NCache.Caching.AutoExpiration.NotificationBasedDependencyManager;
import Quavora.NCache.Caching.Bridge.BridgeOperationsHistoryMgr;
import Quavora.NCache.Caching.DatasourceProviders.DatasourceMgr;
import Quavora.NCache.Common.Logger.JavaLogger;
import Quavora.NCache.Common.Stats.HPTime;
import Quavora.NCache.Common.Threading.TimeScheduler;
import Quavora.NCache.Util.EncryptionUtil;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;

/**
 * The library's example, run by the README's command against the Oracle database stand-in in
 * stubs/.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		CacheRuntimeContext context = new CacheRuntimeContext();
		context.setNCacheLog(new JavaLogger("example"));
		LocalCache cache = new LocalCache();
		context.setCacheImpl(cache);
		context.TimeSched = new TimeScheduler();
		context.ExpiryMgr = new ExpirationManager(context);
		context.setDsMgr(new DatasourceMgr(context));
		NotificationBasedDependencyManager dependencies = context.ExpiryMgr.getNotifBasedDepManager();

		String url = "jdbc:oracle:standin:example";
		// The table is created and later updated through this connection; the dependency below is
		// given only the URL.
		Connection db = DriverManager.getConnection(url);
		db.createStatement().execute("CREATE TABLE PRODUCTS (ID INT PRIMARY KEY, PRICE INT)");
		db.createStatement().execute("INSERT INTO PRODUCTS VALUES (1, 10)");

		cache.Insert("product:1", new CacheEntry("price 10", null, null, null, null));
		cache.Insert("basket", new CacheEntry("2 x product:1", null, null, null, null), "product:1");
		dependencies.Add("product:1", url, "SELECT PRICE FROM PRODUCTS WHERE ID = 1", true, ExpirationHintType.OracleCacheDependency);
		db.createStatement().executeUpdate("UPDATE PRODUCTS SET PRICE = 12 WHERE ID = 1");
		// Waits at most 500 × 20 ms = 10 seconds for product:1 to leave the dependency manager; on
		// timeout the loop just ends and the printout shows the state reached.
		for (int i = 0; i < 500 && dependencies.Contains("product:1"); i++)
		{
			Thread.sleep(20);
		}
		System.out.println("After the price changed: product:1 cached " + (cache.Get("product:1", null) != null) + ", basket cached " + (cache.Get("basket", null) != null));
		dependencies.dispose(true);

		BridgeOperationsHistoryMgr history = new BridgeOperationsHistoryMgr(context.getNCacheLog(), context.TimeSched);
		HPTime stamp = HPTime.getNow();
		System.out.println("Bridge operation logged: " + history.AddToLogSuccessful("product:1", stamp));
		// The same key and stamp again, which BridgeOperationsHistoryMgrTest expects to be
		// refused, so this should print false.
		System.out.println("Same bridge operation logged again: " + history.AddToLogSuccessful("product:1", stamp));

		HashMap settings = new HashMap();
		settings.put("provider", "AES");
		settings.put("key", "0123456789abcdef");
		String properties = EncryptionUtil.GetProtocolStringFromTypeMap(settings);
		byte[] encrypted = EncryptionUtil.EncryptData("cached value".getBytes(StandardCharsets.UTF_8), properties);
		System.out.println("Encryption settings: " + properties + "; decrypted: " + new String(EncryptionUtil.DecryptData(encrypted, properties), StandardCharsets.UTF_8));

		db.close();
		context.TimeSched.dispose();
	}
}
