/*
 * Drives the whole app in one JVM run. AndroidHost.start first drops the receivers Robolectric
 * registered from the manifest, so each broadcast reaches receivers only through
 * deliverBroadcasts. Screens follow the app's own navigation: each one is built from the intent
 * the previous one recorded. The second phase runs as a single polling loop: it delivers
 * broadcasts, starts services, prints new notifications and then pumps the looper. Work that one
 * step causes is therefore picked up by another step on a later pass.
 */
package com.bratarel.yaoyouji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric hosts the app, and this does Android's part. It launches the launcher
 * activity and starts each activity the app asks for until the game screen is up, sends a login log
 * from the game, then delivers BOOT_COMPLETED, starts the services the receivers ask for and prints
 * each notification. The server stand-in must run on 127.0.0.1:8080 (see start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
	/**
	 * The Application Robolectric built for this run; its shadow records the broadcasts sent and
	 * the activities and services started.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so a repeated start of one service reaches the instance created first.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();

	@Test
	public void run() throws Exception {
		AndroidHost.start(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start and resume, so an activity the first screen starts during
		// those calls is already recorded on its shadow.
		Activity screen = Robolectric.buildActivity(XQFirstActivity.class, launch).setup().get();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		while (!(screen instanceof XQActivity)) {
			// The lambda below needs an effectively final variable, and screen is reassigned at
			// the end of each pass.
			Activity current = screen;
			if (!AndroidHost.until(() -> shadowOf(current).peekNextStartedActivity() != null)) {
				throw new AssertionError(current.getClass().getSimpleName() + " started nothing");
			}
			Intent next = shadowOf(current).getNextStartedActivity();
			// The recorded intent is passed to the new screen, so its getIntent() sees the extras
			// the previous screen put in.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("screen: " + screen.getClass().getSimpleName());
			// The listener is attached only after setup, so only percentages set after that point
			// are printed.
			if (screen instanceof XQInitActivity) {
				printPercentage(screen);
			}
		}

		// The keys "action" and "para" are the ones DBHandler reads; the handler runs the action
		// on the main looper, which pump(500) then runs along with the threads the action starts.
		Message message = new Message();
		Bundle data = new Bundle();
		data.putString("action", "loginLog");
		data.putString("para", "u1001");
		message.setData(data);
		((XQActivity) screen).dbHandler.sendMessage(message);
		System.out.println("game: sent loginLog u1001");
		AndroidHost.pump(500);

		// commit() writes synchronously, so anything that reads these preferences after
		// BOOT_COMPLETED is delivered already sees the host and the pp value.
		app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("SETTINGS_PULL_HOST", "http://127.0.0.1:8080").putString("pp", "p1001").commit();
		// This only records the intent; deliverBroadcasts on the loop's first pass hands it to the
		// manifest receivers.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// getAllNotifications returns the whole list on every pass, so this index makes sure each
		// notification is printed and tapped once.
		int printed = 0;
		// A fixed 25 s window with no early exit, long enough for delayed tasks to come through.
		long end = System.currentTimeMillis() + 25000;
		while (System.currentTimeMillis() < end) {
			AndroidHost.deliverBroadcasts(app);
			startServices();
			List<Notification> posted = shadowOf(nm).getAllNotifications();
			for (; printed < posted.size(); printed++) {
				Notification n = posted.get(printed);
				System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
						+ n.extras.getString(Notification.EXTRA_TEXT));
				// Firing the tap's PendingIntent records one more broadcast, which the next pass
				// delivers.
				n.contentIntent.send();
				System.out.println("notification tapped");
			}
			AndroidHost.pump(50);
		}
	}

	private void printPercentage(Activity init) {
		// The id is looked up by resource name at run time.
		TextView percentage = init.findViewById(init.getResources().getIdentifier("percentage", "id", init.getPackageName()));
		percentage.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				System.out.println("init: " + s);
			}
			public void afterTextChanged(Editable s) {}
		});
	}

	/** Creates each service asked for once, and hands it each start, as Android does. */
	private void startServices() throws Exception {
		Intent intent;
		// Drains every start queued since the last pass, in order.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
				services.put(name, service);
				System.out.println("service: " + intent.getComponent().getShortClassName());
			}
			// Each start is passed with flags 0 and startId 1.
			service.onStartCommand(intent, 0, 1);
		}
	}
}
