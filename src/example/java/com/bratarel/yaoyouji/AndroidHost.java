package com.bratarel.yaoyouji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The part of Android that Robolectric leaves to its caller, for the start example and the tests:
 * running the main looper while the app's threads work, and delivering broadcasts to the receivers
 * that the manifest declares, a new receiver for each broadcast, as Android does.
 */
public final class AndroidHost {
	private static int delivered = 0;

	/** Frames wait for the clock, so that the init screen's endless spinner lets the looper idle. */
	public static void start(Application app) {
		ShadowChoreographer.setPaused(true);
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			app.unregisterReceiver(wrapper.getBroadcastReceiver());
		}
		delivered = shadowOf(app).getBroadcastIntents().size();
	}

	public static void pump(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Runs the main looper and the app's threads until the condition holds, 30 s at most. */
	public static boolean until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			pump(20);
		}
		return condition.getAsBoolean();
	}

	/** Delivers the broadcasts sent since the last call; returns how many receivers got one. */
	public static int deliverBroadcasts(Application app) throws Exception {
		int count = 0;
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		while (delivered < sent.size()) {
			Intent intent = sent.get(delivered++);
			for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
				BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
				receiver.onReceive(app, intent);
				count++;
			}
		}
		return count;
	}
}
