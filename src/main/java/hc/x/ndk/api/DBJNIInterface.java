package hc.x.ndk.api;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import hc.x.AppManager;

/**
 * Device facts for the native side and the server callbacks.
 */
public class DBJNIInterface {

	/**
	 * The device id from the current activity's TelephonyManager, "" when there is none or it is
	 * refused.
	 */
	public static String getTelephonyIMEI() {
		Activity activity = AppManager.getAppManager().getCurActivity();
		if (activity == null) {
			return "";
		}
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String id = tm == null ? null : tm.getDeviceId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}
}
