/*
 * Tests three behaviours of BridgeOperationsHistoryMgr. AddToLogSuccessful refuses a key and
 * timestamp it already holds, Expire drops aged entries, and Stop leaves running a TimeScheduler
 * that was passed in from outside.
 */
package Quavora.NCache.Caching.Bridge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Quavora.NCache.Common.Logger.JavaLogger;
import Quavora.NCache.Common.Stats.HPTime;
import Quavora.NCache.Common.Threading.TimeScheduler;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BridgeOperationsHistoryMgrTest
{
	private BridgeOperationsHistoryMgr _history = new BridgeOperationsHistoryMgr(new JavaLogger("test"), new TimeScheduler());

	@Test
	void duplicateIsRefusedAndNewerTimestampKept() throws Exception
	{
		HPTime older = HPTime.getNow();
		// The sleep is there so that older and newer are different stamps.
		Thread.sleep(1);
		HPTime newer = HPTime.getNow();

		// Trace for "key": older is logged (true), older again is refused (false), newer is taken
		// (true), older is then accepted (true) yet newer is still refused (false), so a later
		// call with the older stamp does not replace the newer one held.
		assertTrue(_history.AddToLogSuccessful("key", older));
		assertFalse(_history.AddToLogSuccessful("key", older));
		assertTrue(_history.AddToLogSuccessful("key", newer));
		assertTrue(_history.AddToLogSuccessful("key", older));
		assertFalse(_history.AddToLogSuccessful("key", newer));
	}

	@Test
	void expireDropsEntriesAMinuteOldAndKeepsFreshOnes() throws Exception
	{
		HPTime stamp = HPTime.getNow();
		_history.AddToLogSuccessful("old", stamp);
		_history.AddToLogSuccessful("fresh", stamp);
		// Ages "old" by lowering its private _arrivalTime by 60 through reflection, so Expire can
		// be tested without a real wait; "fresh" keeps its real time.
		Field operations = BridgeOperationsHistoryMgr.class.getDeclaredField("_bridgeOperations");
		operations.setAccessible(true);
		((BridgeOperationExpirationInfo) ((HashMap) operations.get(_history)).get("old"))._arrivalTime -= 60;

		_history.Expire();

		// True here shows "old" was removed, while false for "fresh" shows it survived Expire.
		assertTrue(_history.AddToLogSuccessful("old", stamp));
		assertFalse(_history.AddToLogSuccessful("fresh", stamp));
	}

	@Test
	void stopLeavesTheSharedSchedulerRunning() throws Exception
	{
		TimeScheduler shared = new TimeScheduler();
		BridgeOperationsHistoryMgr history = new BridgeOperationsHistoryMgr(new JavaLogger("test"), shared);
		history.Start();
		history.Stop();

		CountDownLatch ran = new CountDownLatch(1);
		shared.AddTask(new TimeScheduler.Task()
		{
			@Override
			public boolean IsCancelled()
			{
				return ran.getCount() == 0;
			}

			@Override
			public long GetNextInterval()
			{
				return 1;
			}

			@Override
			public void Run()
			{
				ran.countDown();
			}
		});
		// The 10-second bound turns a stopped scheduler into a failed assertion rather than a
		// hang.
		assertTrue(ran.await(10, TimeUnit.SECONDS));
		shared.dispose();
	}
}
