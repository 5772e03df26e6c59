/*
 * Checks the app-wide AppManager singleton under Robolectric. It covers how the singleton rewrites
 * the login message, how exitApp finishes every registered activity and kills the process, how its
 * two wake locks are kept apart, and how its print-log switch gates DBLog. Each test starts from a
 * fresh singleton made by TestSupport.reset.
 */
package hc.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.PowerManager;

import hc.x.tools.DBLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void loginMessageGetsTheOs() throws Exception {
		// The stored message keeps the caller's fields and gains an "os" entry, which reads back
		// here as "2".
		AppManager.getAppManager().setLoginMsg("{\"uid\":\"7\"}");
		JSONObject msg = new JSONObject(AppManager.getAppManager().getLoginMsg());
		assertEquals("2", msg.getString("os"));
		assertEquals("7", msg.getString("uid"));
		// Null, empty and non-JSON input each leave the stored message as the empty string, not
		// the previous valid message.
		for (String bad : new String[] { null, "", "not json" }) {
			AppManager.getAppManager().setLoginMsg(bad);
			assertEquals("", AppManager.getAppManager().getLoginMsg());
		}
	}

	@Test
	public void exitAppFinishesEveryActivityAndEndsTheProcess() {
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		// Both activities are registered, because exitApp must also finish the first one and not
		// only the latest current activity.
		AppManager.getAppManager().setCurActivity(first);
		AppManager.getAppManager().setCurActivity(second);
		// The shadowed pid lets wasKilled confirm that the kill targets this process.
		ShadowProcess.setPid(4242);
		AppManager.getAppManager().exitApp();
		assertTrue(first.isFinishing() && second.isFinishing());
		assertTrue(ShadowProcess.wasKilled(4242));
	}

	@Test
	public void wakeLocksAreTakenOnceAndReleased() {
		AppManager.getAppManager().setCurActivity(Robolectric.buildActivity(Activity.class).setup().get());
		AppManager.getAppManager().acquireWakeLock();
		PowerManager.WakeLock game = ShadowPowerManager.getLatestWakeLock();
		// A second acquire reuses the game lock that is already held instead of creating another,
		// so the latest wake lock stays the same object.
		AppManager.getAppManager().acquireWakeLock();
		assertSame(game, ShadowPowerManager.getLatestWakeLock());
		AppManager.getAppManager().acquireDBWakeLock();
		PowerManager.WakeLock db = ShadowPowerManager.getLatestWakeLock();
		assertTrue(game.isHeld() && db.isHeld() && game != db);
		AppManager.getAppManager().releaseWakeLock();
		AppManager.getAppManager().releaseDBWakeLock();
		assertFalse(game.isHeld() || db.isHeld());
	}

	@Test
	public void dbLogWritesOnlyWhilePrintLogIsOn() {
		AppManager.getAppManager().setPrintLog(false);
		// With printing off this line leaves no log entry, which is why exactly one entry is
		// counted below; a null message is written as the text "null".
		DBLog.e("hidden");
		AppManager.getAppManager().setPrintLog(true);
		DBLog.i(null);
		assertEquals(1, ShadowLog.getLogsForTag(DBLog.DBLOGTAG).size());
		assertEquals("null", ShadowLog.getLogsForTag(DBLog.DBLOGTAG).get(0).msg);
	}
}
