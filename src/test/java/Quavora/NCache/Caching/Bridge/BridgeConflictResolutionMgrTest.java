/*
 * Checks that BridgeConflictResolutionMgr validates its property map in its constructor. A
 * disabled resolver with all four keys is built and disposed without error. Dropping any one key
 * gives a ConfigurationException whose message starts with a text that depends on the key. An
 * enabled resolver is refused with a ConfigurationException whose cause is an
 * OperationFailedException when "full-name" is set and an UnsupportedOperationException when it is
 * not. Each test builds its map with Properties and then removes or adds one key.
 */
package Quavora.NCache.Caching.Bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Common.Logger.JavaLogger;
import Quavora.NCache.Common.Threading.TimeScheduler;

import com.quavora.ncache.runtime.exceptions.ConfigurationException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class BridgeConflictResolutionMgrTest
{
	private CacheRuntimeContext _context = new CacheRuntimeContext();

	/**
	 * Under JUnit's default lifecycle this runs once per test method, so each test gets its own
	 * context with a logger, a scheduler and a cache root named "bridged".
	 */
	BridgeConflictResolutionMgrTest()
	{
		_context.setNCacheLog(new JavaLogger("test"));
		_context.TimeSched = new TimeScheduler();
		_context.setCacheRoot(new Cache("bridged", new HashMap()));
	}

	/**
	 * Returns a new map on each call, so a key removed in one case is back in place for the next.
	 */
	private HashMap Properties(String enabled)
	{
		HashMap properties = new HashMap();
		properties.put("assembly-name", "resolver");
		properties.put("class-name", "com.example.Resolver");
		properties.put("enabled", enabled);
		properties.put("deserialize", "false");
		return properties;
	}

	@Test
	void disabledResolverIsAccepted() throws Exception
	{
		new BridgeConflictResolutionMgr(_context, Properties("false")).dispose();
	}

	@Test
	void eachMissingRequiredKeyIsReported()
	{
		// Each pair is a key to drop and the text its error message must start with.
		String[][] cases = { { "assembly-name", "Missing assembly name" }, { "class-name", "Missing class name" }, { "enabled", "Missing enabled/Disabled flag" }, { "deserialize", "Missing deserialize value flag" } };
		for (String[] missing : cases)
		{
			HashMap properties = Properties("false");
			properties.remove(missing[0]);
			// properties is declared inside the loop, so it is effectively final and the lambda
			// may capture it.
			ConfigurationException e = assertThrows(ConfigurationException.class, () -> new BridgeConflictResolutionMgr(_context, properties));
			// A prefix check, since the message may carry more after the fixed text; the full
			// message is passed along so a failure shows it.
			assertTrue(e.getMessage().startsWith(missing[1]), e.getMessage());
		}
	}

	@Test
	void enabledJavaResolverMeetsTheLicenceRefusal()
	{
		HashMap properties = Properties("true");
		properties.put("full-name", "x.jar");

		ConfigurationException e = assertThrows(ConfigurationException.class, () -> new BridgeConflictResolutionMgr(_context, properties));
		assertInstanceOf(OperationFailedException.class, e.getCause());
	}

	@Test
	void enabledResolverWithoutFullNameIsRefused()
	{
		ConfigurationException e = assertThrows(ConfigurationException.class, () -> new BridgeConflictResolutionMgr(_context, Properties("true")));
		assertInstanceOf(UnsupportedOperationException.class, e.getCause());
	}
}
