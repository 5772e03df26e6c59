package hc.x.pull.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hc.x.pull.service.CheckTaskService;
import hc.x.pull.service.PullService;

import java.util.Timer;
import java.util.TimerTask;

public class BootReceiver extends BroadcastReceiver {
	private Context context;
	
	private Timer timer;
	
	private int count = 1;	
	 
    /**
     * Runs every 100 ms once startTimer is called. The first tick starts CheckTaskService and
     * moves count to 2. The second starts PullService and stops the timer, so case 3 is never
     * reached.
     */
    TimerTask task = new TimerTask() {  
        
        public void run() {  
            
        	switch(count) {
        	case 1:
            	{
            		startUnkillService();
            		count++;
            	}
            	break;
            case 2:
            	{
            		startPullService();
            		timer.cancel();
            	}
            	break;
            case 3:
            	{
            		startUnkillService();
            		timer.cancel();
            	}
            	break;
            }
  
            }  
    };
    /**
     * Both start helpers do nothing while context is null.
     */
    private void startUnkillService() {
    	if(context != null) {
    		Intent localIntent = new Intent(context, CheckTaskService.class);
            context.startService(localIntent);
    	}
    }
    private void startPullService() {
    	if(context != null) {
    		Intent localIntent = new Intent(context, PullService.class);
            context.startService(localIntent);
    	}
    }
    public void startTimer() {
    	// true makes this a daemon thread, so the timer does not keep the process alive.
    	timer = new Timer(true);
        timer.schedule(task, 100, 100);
    }
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		startTimer();
	}
}
