/*
 * Posts one notification per task, with the app name as its title and the task message as its
 * text. The task is marked done in the table only after the notification is posted. If posting
 * throws, the row stays pending.
 */
package hc.x.pull.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import hc.x.db.DBManager;
import hc.x.pull.obj.TaskObject;

/**
 * Posts a task's notification, whose tap sends hc.x.pull.receiver.success with the task to
 * NotifierReceiver, and marks the task done.
 */
public class Notifier {
	/**
	 * One channel serves all tasks; creating an existing channel again on later calls is allowed
	 * by Android.
	 */
	private static final String CHANNEL_ID = "hc.x.pull";

	private final Context context;

	public Notifier(Context context) {
		this.context = context;
	}

	public void notify(TaskObject task) {
		String pkg = context.getPackageName();
		// Looked up by name. When no app_name resource exists, getIdentifier returns 0 and
		// getString throws.
		String appName = context.getString(context.getResources().getIdentifier("app_name", "string", pkg));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL_ID);
		}
		Intent intent = new Intent("hc.x.pull.receiver.success");
		intent.setClass(context, NotifierReceiver.class);
		intent.putExtra("task", task);
		// The taskId serves as both the notification id and the request code. Each task therefore
		// gets its own notification and tap intent, and a repeated task replaces its earlier
		// notification. A taskId outside int range makes parseInt throw.
		int id = Integer.parseInt(task.getTaskId());
		PendingIntent tap = PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(context.getResources().getIdentifier("notification_icon", "drawable", pkg))
				.setContentTitle(appName).setContentText(task.getTaskMsg()).setContentIntent(tap).setAutoCancel(true);
		nm.notify(id, builder.build());
		// getDBManager is null until the first init, and a repeated init keeps the existing
		// instance.
		DBManager.initDBManager(context);
		DBManager.getDBManager().doneData2TaskTableById(task.getTaskId());
	}
}
