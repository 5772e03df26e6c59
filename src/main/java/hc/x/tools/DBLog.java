/*
 * Logs messages at error, verbose, warning and info level under one shared tag, but only while the
 * app manager's isPrintLog returns true. A null message is logged as the text "null".
 */
package hc.x.tools;

import android.util.Log;

import hc.x.AppManager;

/**    
 * 自定义日志LOG 
 */    
public class DBLog {    
    
    /**
     * Public and not final, so a caller that changes it changes the tag for every later log call.
     */
    public static String DBLOGTAG = "JAVA-VLOG";
    
    public static void e(String msg){
    	if(msg==null)msg="null";
    	if(AppManager.getAppManager().isPrintLog())
		Log.e(DBLOGTAG, msg);
    }
    
    public static void v(String msg){
    	if(msg==null)msg="null";
    	if(AppManager.getAppManager().isPrintLog())
    	Log.v(DBLOGTAG, msg);
    }
    
    public static void w(String msg){
    	if(msg==null)msg="null";
    	if(AppManager.getAppManager().isPrintLog())
    	Log.w(DBLOGTAG, msg);
    }
    
    public static void i(String msg){
    	if(msg==null)msg="null";
    	if(AppManager.getAppManager().isPrintLog())
    	Log.i(DBLOGTAG, msg);
    }
}
