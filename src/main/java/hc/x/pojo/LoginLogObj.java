/*
 * Builds a new map of the login log's fields on each getUrlParm call. Platform, model and device
 * id are read at that moment, not when the object is constructed.
 */
package hc.x.pojo;

import android.content.Context;

import hc.x.AppManager;
import hc.x.ndk.api.DBJNIInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * The login log's form fields: the user, the platform that AppManager keeps, the app and the
 * device.
 */
public class LoginLogObj {
	private final Context context;
	private final String uid;

	public LoginLogObj(Context context, String uid) {
		this.context = context;
		this.uid = uid;
	}

	public Map<String, String> getUrlParm() {
		Map<String, String> map = new HashMap<String, String>();
		// Read when the map is built, so a platform recorded after construction is still used.
		PlatformInfo platformInfo = AppManager.getAppManager().getPlatformInfo();
		map.put("uid", uid);
		map.put("platform", platformInfo.getName());
		map.put("serverId", platformInfo.getServerID());
		map.put("version", platformInfo.getVersion());
		map.put("packName", context.getPackageName());
		map.put("model", AppManager.getAppManager().getSettingInfo().getMODEL());
		// Empty when there is no current activity or the permission is refused; the test reports
		// "IMEI 42" as IMEI42.
		map.put("deviceId", DBJNIInterface.getTelephonyIMEI());
		return map;
	}
}
