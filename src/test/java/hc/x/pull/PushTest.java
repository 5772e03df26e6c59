/*
 * Drives the push-task pipeline end to end. A boot broadcast starts CheckTaskService and then
 * PullService. PullService fetches tasks and cancellations from the configured host into
 * DBManager's task table and then always broadcasts the checktask action. CheckTaskService turns
 * due stored tasks into notifications, and tapping a notification relaunches or restarts the game.
 * Broadcast counts and the notification list grow over a whole test, so each step waits for the
 * next total.
 */
package hc.x.pull;

import static hc.x.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bratarel.yaoyouji.AndroidHost;
import com.bratarel.yaoyouji.XQFirstActivity;

import hc.x.AppManager;
import hc.x.TestSupport;
import hc.x.db.DBManager;
import hc.x.pull.obj.TaskObject;
import hc.x.pull.receiver.Notifier;
import hc.x.pull.service.CheckTaskService;
import hc.x.pull.service.PullService;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Joins the ids with no separator, in the order the table returns them, so "112" means task 1
	 * then task 12.
	 */
	private String ids(String where) {
		StringBuilder ids = new StringBuilder();
		for (TaskObject task : DBManager.getDBManager().getTask2TaskTable(where)) {
			ids.append(task.getTaskId());
		}
		return ids.toString();
	}

	/**
	 * Counts every checktask broadcast since the test began; each PullService run adds one.
	 */
	private long checktasks() {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "hc.x.pull.receiver.checktask".equals(i.getAction())).count();
	}

	@Test
	public void bootStartsCheckTaskThenPull() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Exactly one delivery is expected, and it starts the two services in the order checked
		// below.
		assertEquals(1, AndroidHost.deliverBroadcasts(app));
		until(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(CheckTaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		until(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(PullService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pullStoresTasksAppliesCancellationsAndAlwaysBroadcastsChecktask() throws Exception {
		try (TestSupport.Server server = new TestSupport.Server(0)) {
			server.body = "{\"taskList\":[{\"taskId\":1,\"msg\":\"a\",\"time\":0},{\"taskId\":3,\"msg\":\"c\",\"time\":0},"
					+ "{\"taskId\":12,\"msg\":\"b\",\"time\":0}],\"cancelList\":[3],\"cd\":60000}";
			// The pull host and the userId come from the Cocos2dx preferences file, so "p7" shows
			// up as userId=p7 in the request.
			app.getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putString("SETTINGS_PULL_HOST", server.url()).putString("pp", "p7").commit();
			Robolectric.buildService(PullService.class).create();
			until(() -> checktasks() == 1);
			// With an empty table both taskId and ctaskId are 0; the trailing space stands for the
			// empty GET body.
			assertEquals("GET /db_common/push/android/push?taskId=0&packName=com.bratarel.yaoyouji&userId=p7&ctaskId=0 ", server.requests.get(0));
			// Tasks 1 and 12 stay pending, while task 3, which is named in cancelList, is stored
			// as cancelled with type -1 and done 'true'.
			assertEquals("112", ids("done = 'false'"));
			assertEquals("3", ids("type = -1 and done = 'true'"));

			// An unparsable answer still ends in a checktask broadcast. The next request carries
			// the previous answer's state: taskId=12 and ctaskId=3.
			server.body = "not json";
			Robolectric.buildService(PullService.class).create();
			until(() -> checktasks() == 2);
			assertTrue(server.requests.get(1), server.requests.get(1).contains("?taskId=12&") && server.requests.get(1).endsWith("&ctaskId=3 "));
		}
		// With the server closed the request fails, yet the third broadcast still comes.
		Robolectric.buildService(PullService.class).create();
		until(() -> checktasks() == 3);
	}

	@Test
	public void checkNotifiesTheFirstDueTaskOnce() throws Exception {
		// Task times are in seconds.
		long now = System.currentTimeMillis() / 1000;
		DBManager.initDBManager(app);
		DBManager.getDBManager().insertData2TaskTable(new JSONArray("[{taskId:1,msg:'cancelled',time:0},{taskId:2,msg:'tomorrow',time:"
				+ (now + 86400) + "},{taskId:3,msg:'soon',time:" + (now + 290) + "},{taskId:4,msg:'later',time:" + (now + 310)
				+ "},{taskId:5,msg:'now',time:0}]"));
		// Task 1 is cancelled before any check, so it is never shown although its time has passed.
		DBManager.getDBManager().cancelData2TaskTableById("1");
		// Task 3, due in 290 seconds, is shown before task 5 at time 0; task 4, due in 310
		// seconds, and task 2, a day away, are never shown.
		String[] expected = { "soon", "now" };
		for (int i = 0; i <= expected.length; i++) {
			// A final copy of i for the lambda below.
			int count = i;
			ServiceController<CheckTaskService> service = Robolectric.buildService(CheckTaskService.class).create();
			if (i < expected.length) {
				until(() -> shadowOf(nm).getAllNotifications().size() > count);
				assertEquals(expected[i], shadowOf(nm).getAllNotifications().get(i).extras.getString(Notification.EXTRA_TEXT));
			} else {
				// The third run gets half a second to post; the final count of 2 shows it posted
				// nothing, so no task is notified twice.
				AndroidHost.pump(500);
			}
			service.destroy();
		}
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void tapRelaunchesTheAppOrRestartsItsActivity() throws Exception {
		new Notifier(app).notify(new TaskObject(9, "tap me", 0, 0, "false"));
		// With no current activity, the tap relaunches XQFirstActivity with CLEAR_TOP.
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		assertEquals(1, AndroidHost.deliverBroadcasts(app));
		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertEquals(XQFirstActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// below Honeycomb, a current activity in the background is started again, in a new task
		AppManager.getAppManager().setCurActivity(Robolectric.buildActivity(XQFirstActivity.class).get());
		// Importance CACHED marks the app's process as not in the foreground.
		RunningAppProcessInfo background = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		background.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is static and shared by every test, so it is set only around the delivery and
		// restored in finally.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.GINGERBREAD_MR1);
		try {
			AndroidHost.deliverBroadcasts(app);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(XQFirstActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
