package hc.x.pull.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import hc.x.db.DBManager;
import hc.x.pull.obj.TaskObject;
import hc.x.pull.receiver.BootReceiver;
import hc.x.pull.receiver.Notifier;
import hc.x.tools.DBLog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every 20 s, notifies the first pending task that falls in a window around now. A repeating alarm
 * also sends a broadcast to BootReceiver each minute.
 */
public class CheckTaskService extends Service {

	private Timer timer;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		return super.onStartCommand(intent,1,startId);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		DBLog.e("CheckTaskService  onCreate");
		
		Intent intent = new Intent(this, BootReceiver.class);
		intent.setAction("hc.x.pull.receiver.checktask");
		// Request code 0 and flags 0 give the same PendingIntent on every onCreate. setRepeating
		// therefore replaces the earlier alarm instead of adding another.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 60*1000, sender);
        timer = new Timer(true);  
        timer.schedule(task, 100, 20*1000);
	}
	private void onChecking() throws Exception {
		DBManager.initDBManager(CheckTaskService.this);
		// Times are in seconds, and the window runs from now-5 min to now+5 min. For example,
		// now=1000000 gives curTime 999700 and nextCheckTime 1000300.
		long curTime = System.currentTimeMillis() / 1000 - 5*60;
		long nextCheckTime = curTime + 10*60;
		DBLog.i("curtime = " + curTime + " nextCheckTime = " + nextCheckTime);
		// Both bounds are exclusive, and rows with time 0 always match. done is compared with the
		// string 'false'.
		List<TaskObject> list  = DBManager.getDBManager().getTask2TaskTable("done = 'false' and ((time >" + curTime + " and time < " + nextCheckTime + ") or (time == 0))");
		if (list != null) {
			// only the first pending task is notified per check
			for (TaskObject task : list) {		
				DBLog.e(task.toString());
				Notifier notifier = new Notifier(this);
				notifier.notify(task);
				break;
			}
		}
	}
	@Override
	public void onStart(Intent intent,int startId) {
		DBLog.i("CheckTaskService onStart");
	}
	@Override
	public void onDestroy() {
		timer.cancel();
		Intent intent2startService = new Intent("hc.x.pull.receiver.checktask");
		sendBroadcast(intent2startService);
		super.onDestroy();
	}
	class CheckThread extends Thread {
		public void run() {
			try {
				while(true) {				
					//线程休眠 
					DBLog.e("checking now:" + System.currentTimeMillis()/1000); 
					sleep(30000);
				}
			} catch (InterruptedException e) {
				System.out.println("线程中断异常");
				return;
			}
		}
	}
    TimerTask task = new TimerTask() {  
          
        public void run() { 
        	DBLog.v("CheckTaskService TimerTasking");
        	// A failed check is swallowed so the timer keeps running. An uncaught exception would
        	// end the Timer thread and cancel every later run.
        	try {
				onChecking();
			} catch (Exception e) {
				
			}
          
            }  
    };
	public static CheckThread checkThread = null;
}
