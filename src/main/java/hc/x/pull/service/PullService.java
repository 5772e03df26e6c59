package hc.x.pull.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import hc.x.api.NetCallbackListener;
import hc.x.db.DBManager;
import hc.x.pull.obj.TaskObject;
import hc.x.pull.receiver.BootReceiver;
import hc.x.tools.DBLog;
import hc.x.tools.NetTools;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every 5 min, asks the server for tasks newer than the highest stored taskId and for newer
 * cancellations. Each response, or error, is followed by a checktask broadcast.
 */
public class PullService extends Service {
	private Timer timer;
	private static int pullInterval = 60*1000;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		return super.onStartCommand(intent,1,startId);
	}
	private void finishedOnStart() {
		Intent intent2startService = new Intent("hc.x.pull.receiver.checktask");
		sendBroadcast(intent2startService);
	}
	private void wakeGeting() {
		Intent intent = new Intent(this, BootReceiver.class);
		intent.setAction("hc.x.pull.receiver.gettask");
		// Same request code and flags on every call, so the one minute alarm is replaced, not
		// duplicated.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE); 
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 60*1000, sender);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		DBLog.e("Pull  onCreate"); 		

		wakeGeting();
		timer = new Timer(true);
		timer.schedule(task, 100, 5*60*1000);
	}
	/**
	 * Returns the largest stored taskId, or 0 when nothing matches or the query fails. If several
	 * rows share the maximum, the last one is kept. taskId must parse as a long.
	 */
	private long getMaxIdTask() {
		List<TaskObject> list = null;
		String rowName = "taskId";
		try {
			list = DBManager.getDBManager().getTask2TaskTable(rowName+" IN (SELECT max("+rowName+") FROM "+"task"+")");
		} catch (Exception e) {
		}
		TaskObject task = null;
		if (list != null) {
			for (TaskObject t : list) {
				task = t;
			}
		}
		return task == null ? 0 : Long.parseLong(task.getTaskId());
	}
	/**
	 * Same as getMaxIdTask, but limited to rows with type = -1.
	 */
	private long getMaxIdTaskCanceled() {
		List<TaskObject> list = null;
		String rowName = "taskId";
		try {
			list = DBManager.getDBManager().getTask2TaskTable(rowName+" IN (SELECT max("+rowName+") FROM "+"task"+" where type = -1)");
		} catch (Exception e) {
		}
		TaskObject task = null;
		if (list != null) {
			for (TaskObject t : list) {
				task = t;
			}
		}
		return task == null ? 0 : Long.parseLong(task.getTaskId());
	}
	private void onGeting() {
		DBManager.initDBManager(PullService.this);
		long id = getMaxIdTask();
		long cancelId = getMaxIdTaskCanceled();
		String packName = getPackageName();
		// Values are appended without URL encoding.
		String url = getHost() + "/db_common/push/android/push?taskId=" + id + "&packName=" + packName + "&userId=" + getPullUserId() + "&ctaskId=" + cancelId;
		DBLog.e("url = " + url);
		NetTools.defaultHttpGetAsy(url, new NetCallbackListener<String>() {
			@Override
			public void onFinish(String paremt) {
				try {
					JSONObject res = new JSONObject(paremt);
					DBLog.e(paremt);
					DBManager.initDBManager(PullService.this);
					// A failed insert is ignored, so cancellations and cd are still processed.
					try {
						DBManager.getDBManager().insertData2TaskTable(res.getJSONArray("taskList"));
					} catch (Exception e) {
					}
					JSONArray cancelListJson = res.getJSONArray("cancelList");
					for (int i=0; i<cancelListJson.length(); i++) {
						int taskId = cancelListJson.getInt(i);
						DBManager.getDBManager().cancelData2TaskTableById(taskId+"");
					}
					// Reached only if cancelList parses. A missing or malformed cancelList leaves
					// pullInterval unchanged.
					pullInterval = res.getInt("cd");
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// finally makes sure a checktask broadcast follows every response, whether or
					// not it parsed.
					finishedOnStart();
				}
			}
			@Override
			public void onCreate(String paremt) {

			}
			@Override
			public void onError(String paremt) {
				finishedOnStart();
			}
		});
	}
	@Override
	public void onStart(Intent intent,int startId) {
		DBLog.e("Pull onStart");
	}
	@Override
	public void onDestroy() {
		timer.cancel();
		Intent intent2startService = new Intent("hc.x.pull.receiver.gettask");
		sendBroadcast(intent2startService);
		super.onDestroy();
		DBLog.e("pull onDestroy");
	}
	class GetThread extends Thread {
		public void run() {
			try {
				while(true) {				
					onGeting();
					DBLog.e("pulling now:" + System.currentTimeMillis()/1000);
					sleep(60000);
				}
			} catch (InterruptedException e) {
				System.out.println("\u951f\u7aed\u7b79\u62f7\u951f\u53eb\u8bb9\u62f7\u951f\u5c4a\u5e38");
				return;
			}
		}
	}
    TimerTask task = new TimerTask() {  
        
        public void run() {
        	DBLog.v("PullService TimerTasking");
        	onGeting();
        }  
    };
	public static GetThread getThread = null;
	private String getHost() {
		// Host and user id are read from the Cocos2dx prefs file. Keys that are not there give "".
		SharedPreferences sp=getSharedPreferences("Cocos2dxPrefsFile",  Context.MODE_PRIVATE); 
		String host = sp.getString("SETTINGS_PULL_HOST", "");
		return host;
	}
	private String getPullUserId() {
		SharedPreferences sp=getSharedPreferences("Cocos2dxPrefsFile",  Context.MODE_PRIVATE); 
		String pp = sp.getString("pp", "");
		return pp;
	}
}
