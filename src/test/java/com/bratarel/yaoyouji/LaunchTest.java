/*
 * Robolectric tests of the launch path, each starting from state cleared by TestSupport.reset. The
 * first test covers a first launch that copies the bundled resources, reports to a local HTTP
 * server on 8080 and reaches the game, then a second launch that does neither. The second test
 * covers the crash flag, which turns the log directory into log.zip. The third covers a blocked
 * copy that ends in a relaunch. Each test builds the next screen by hand from the intent the
 * previous one recorded, using until to wait for work on the app's threads.
 */
package com.bratarel.yaoyouji;

import static hc.x.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import hc.x.AppManager;
import hc.x.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private Application app;
	/**
	 * The game directory under external files, where the app copies resources and keeps logs.
	 */
	private File gameDir;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		gameDir = new File(app.getExternalFilesDir("gdGameData"), "b11sghxlm");
		// The permission and the device id let getTelephonyIMEI return "IMEI 42" instead of "".
		// The server request then carries it as IMEI42, without the space.
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("IMEI 42");
	}

	private Intent started(Activity activity) throws InterruptedException {
		// until's result is ignored here, so if a screen starts nothing this returns null and the
		// caller fails on it.
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private XQInitActivity launch() throws InterruptedException {
		// No waiting here: XQFirstActivity must start the init screen and finish during setup.
		Activity first = Robolectric.buildActivity(XQFirstActivity.class).setup().get();
		Intent init = shadowOf(first).getNextStartedActivity();
		assertTrue(first.isFinishing());
		return Robolectric.buildActivity(XQInitActivity.class, init).setup().get();
	}

	@Test
	public void launchCopiesResourcesThenEntersGameAndNextLaunchSkips() throws Exception {
		// try-with-resources closes the server even when an assertion fails, which frees port
		// 8080.
		try (TestSupport.Server server = new TestSupport.Server(8080)) {
			XQInitActivity init = launch();
			TextView percentage = init.findViewById(init.getResources().getIdentifier("percentage", "id", init.getPackageName()));
			List<Integer> shown = new ArrayList<Integer>();
			// Records each percentage shown after the listener is attached, e.g. "42%" becomes 42.
			percentage.addTextChangedListener(new android.text.TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					shown.add(Integer.parseInt(s.toString().replace("%", "")));
				}
				public void afterTextChanged(android.text.Editable s) {}
			});
			// The spinner runs, and the init screen consumes both the back key and the menu key.
			assertNotNull(init.findViewById(init.getResources().getIdentifier("loading", "id", init.getPackageName())).getAnimation());
			assertTrue(init.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertTrue(init.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));

			Intent update = started(init);
			assertEquals(XQUpdateActivity.class.getName(), update.getComponent().getClassName());
			File resDir = new File(gameDir, "Resource");
			// The copied res/main.lua must match the asset byte for byte.
			assertEquals(new String(Files.readAllBytes(new File(resDir, "res/main.lua").toPath())),
					new String(init.getAssets().open("res/main.lua").readAllBytes()));
			assertTrue(new File(resDir, "version.json").isFile() && new File(resDir, ".nomedia").isFile());
			assertEquals("100%", percentage.getText().toString());
			// Each value must be at least the one before it.
			for (int i = 1; i < shown.size(); i++) {
				assertTrue("percentage went back: " + shown, shown.get(i) >= shown.get(i - 1));
			}
			// Both callbacks come from the app's threads, so the test waits for them. They differ
			// in type and in info, which carries the device id only in the second.
			until(() -> server.requests.size() == 2);
			String calls = server.requests.toString();
			assertTrue(calls, calls.contains("type=1001&mobile=robolectric&platform=android&filename=&old_version=1.0&info= "));
			assertTrue(calls, calls.contains("type=1002&mobile=robolectric&platform=android&filename=&old_version=1.0&info=IMEI42 "));

			// Building the update screen records the platform and starts the game screen during
			// setup.
			XQUpdateActivity updateScreen = Robolectric.buildActivity(XQUpdateActivity.class, update).setup().get();
			assertEquals("quick", AppManager.getAppManager().getPlatformInfo().getName());
			assertEquals("1.0", AppManager.getAppManager().getPlatformInfo().getVersion());
			Intent game = shadowOf(updateScreen).getNextStartedActivity();
			assertEquals(XQActivity.class.getName(), game.getComponent().getClassName());
			org.robolectric.android.controller.ActivityController<XQActivity> gameScreen =
					Robolectric.buildActivity(XQActivity.class, game).setup();
			// The game screen holds a wake lock while it is resumed and releases it on pause.
			PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
			assertTrue(lock.isHeld());
			gameScreen.pause();
			assertFalse(lock.isHeld());

			// The resources are already in place, so the second launch goes straight to the update
			// screen. The pump then gives threads time to send anything, and the request count
			// must stay at 2.
			XQInitActivity second = launch();
			assertEquals(XQUpdateActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
			AndroidHost.pump(200);
			assertEquals(2, server.requests.size());
		}
	}

	@Test
	public void crashLogIsZippedIntoGameDir() throws Exception {
		File logDir = new File(gameDir, "log");
		logDir.mkdirs();
		// The log files are in place before launch, so the app finds them when it handles the
		// crash flag.
		Files.write(new File(logDir, "game.dmp").toPath(), "dump".getBytes());
		Files.write(new File(logDir, "xf.log").toPath(), "log".getBytes());
		// Same preferences file the example writes; "crash" set to "1" is what makes the launch
		// zip the logs.
		app.getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putString("crash", "1").commit();
		// Once the init screen has started the next screen, the zipping is complete.
		started(launch());
		try (ZipFile zip = new ZipFile(new File(gameDir, "log.zip"))) {
			assertNotNull(zip.getEntry("game.dmp"));
			assertNotNull(zip.getEntry("xf.log"));
		}
		// The log directory is deleted after zipping.
		assertFalse(logDir.exists());
	}

	@Test
	public void failedCopyIsRetriedThenAppRelaunches() throws Exception {
		// A directory at version.json's path stops the copy from writing that file, so the copy
		// fails.
		assertTrue(new File(gameDir, "Resource/version.json").mkdirs());
		XQInitActivity init = launch();
		// The copy keeps failing; the test waits for 16 toasts, the last of which carries the
		// failure text.
		until(() -> ShadowToast.shownToastCount() == 16);
		assertEquals("初始化失败请重启游戏！", ShadowToast.getTextOfLatestToast());
		Intent relaunch = shadowOf(init).getNextStartedActivity();
		assertEquals(XQFirstActivity.class.getName(), relaunch.getComponent().getClassName());
		// The relaunch goes to XQFirstActivity with CLEAR_TOP, so the screens above it are
		// cleared.
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
