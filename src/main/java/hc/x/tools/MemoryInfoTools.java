package hc.x.tools;

import android.app.ActivityManager;
import android.os.Debug;

import hc.x.pojo.ProcessInfo;

public class MemoryInfoTools {

	/**
	 * The process's total PSS in KB, or null when the system gives no memory info for it.
	 */
	public static ProcessInfo getMyAppMemory(int pid, ActivityManager activityManager) {
		Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(new int[] { pid });
		if (infos == null || infos.length == 0) {
			return null;
		}
		return new ProcessInfo(infos[0].getTotalPss());
	}
}
