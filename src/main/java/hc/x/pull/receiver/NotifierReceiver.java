package hc.x.pull.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hc.x.AppManager;
import hc.x.pull.obj.TaskObject;
import hc.x.tools.DBLog;

import java.util.List;

public class NotifierReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DBLog.e("onNotifierReceiver..................Pull done.................");
		// Reacts only to the success action, and only when a task extra is present.
		if (intent != null && intent.getAction().equals("hc.x.pull.receiver.success")) {
			if (intent.getSerializableExtra("task") != null) {
				TaskObject task = (TaskObject)intent.getSerializableExtra("task");
				System.out.println(task.getTaskMsg());
				// With no current activity, the app is relaunched through its launcher intent.
				// CLEAR_TOP lets an existing instance of that activity be reused instead of
				// stacking a new one.
				if (AppManager.getAppManager().getCurActivity() == null) {
					Intent reBootIntent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName());
					reBootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(reBootIntent);
				} else {
					// From Honeycomb on, this branch only reads the task id and brings nothing
					// forward. Below Honeycomb, the current activity is restarted only when the
					// app is not in the foreground.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						AppManager.getAppManager().getCurActivity().getTaskId();
					} else {
						boolean isBack = isTopActivity(context.getPackageName(),context);
						if (!isBack) {   
			             	Intent intent2 = new Intent(Intent.ACTION_MAIN);
			             	intent2.addCategory(Intent.CATEGORY_LAUNCHER);
			             	intent2.setClass(context, AppManager.getAppManager().getCurActivity().getClass());
			             	intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			             	context.startActivity(intent2);
						}
					}
				}
			}
		}
	}
	
	/**
	 * True only if a process named exactly packageName has foreground importance. An empty list
	 * gives false.
	 */
	private boolean isTopActivity(String packageName,Context context) {
		ActivityManager am = (ActivityManager) context.getApplicationContext()
		.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		    if (list.size() == 0)
		     return false;
		    for (ActivityManager.RunningAppProcessInfo process : list) {
		    	DBLog.e("~~~"+Integer.toString(process.importance));
		    	DBLog.e(process.processName);
		     	if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(packageName)) {
		      		return true;
		     	}
		    }
		    return false;
	}
}
