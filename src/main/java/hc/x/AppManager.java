/*
 * Process-wide shared state, reached through the lazily created singleton getAppManager. It holds
 * settings and platform details, the current activity plus every activity registered, the login
 * message, a list of paths to delete, the SDK init state, display flags and two separate screen
 * wake locks. Callers must call setCurActivity before acquireWakeLock, acquireDBWakeLock or
 * getMyAppMemory, because these use the current activity's system services. exitApp finishes the
 * registered activities and then kills the process.
 */
package hc.x;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

import hc.x.pojo.PlatformInfo;
import hc.x.pojo.ProcessInfo;
import hc.x.pojo.SettingInfo;
import hc.x.tools.MemoryInfoTools;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManager {
    private static AppManager instance = null;

    /**
     * This list only grows. Each setCurActivity call appends, so the same activity can appear more
     * than once, and exitApp is the only method that walks it.
     */
    private List<Activity> activityList = new LinkedList<Activity>();

    private Activity curActivity = null;

    private SettingInfo settingInfo = null;

    private PlatformInfo platformInfo = null;

    private String loginMsg = "";

    private ArrayList<String> delFileList = new ArrayList<String>();

    private int SDKInitState = 0;

    private boolean isMultiTouch = true;


    private android.os.PowerManager.WakeLock gameWakeLock = null;
    private final String GAME_LOCK_TAG = "GAME_LOCK_TAG";
    private boolean isShowMemotyInfo = false;
    private boolean isPrintLog = true;

    public void acquireWakeLock() {
        // The null check turns repeat calls into no-ops, so one releaseWakeLock balances any
        // number of acquires. The lock keeps the screen bright until it is released.
        if (gameWakeLock == null) {
            PowerManager pm = (PowerManager) curActivity.getSystemService(Context.POWER_SERVICE);
            gameWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    GAME_LOCK_TAG);
            gameWakeLock.acquire();
        }

    }

    public void releaseWakeLock() {
        if (gameWakeLock != null) {
            gameWakeLock.release();
            gameWakeLock = null;
        }
    }

    private android.os.PowerManager.WakeLock mWakeLock = null;
    private final String DBLOCKED = "DBLOCKED";

    /**
     * Same pattern as acquireWakeLock but with its own field and tag, so the two locks are
     * acquired and released independently.
     */
    public void acquireDBWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) curActivity.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    DBLOCKED);
            mWakeLock.acquire();
        }
    }

    public void releaseDBWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    public ArrayList<String> getDelFileList() {
        return delFileList;
    }

    private AppManager() {

    }

    /**
     * Creates the single instance on the first call; every caller after that shares the same
     * fields.
     */
    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * Creates an empty SettingInfo on first access, so this returns null only after
     * setSettingInfo(null). getPlatformInfo has no such default and stays null until
     * setPlatformInfo is called.
     */
    public SettingInfo getSettingInfo() {
        if (settingInfo == null) {
            settingInfo = new SettingInfo();
        }
        return settingInfo;
    }

    public PlatformInfo getPlatformInfo() {
        return platformInfo;
    }

    public void setPlatformInfo(PlatformInfo platformInfo) {
        this.platformInfo = platformInfo;
    }

    public void setSettingInfo(SettingInfo settingInfo) {
        this.settingInfo = settingInfo;
    }

    public Activity getCurActivity() {
        return curActivity;
    }

    public void setCurActivity(Activity curActivity) {
        this.curActivity = curActivity;
        this.activityList.add(curActivity);
    }

    public String getLoginMsg() {
        return loginMsg;
    }

    /**
     * Null and empty input both store "". Other text must parse as a JSON object, which gains an
     * "os" field set to "2", replacing any existing one; for example, {"uid":"7"} becomes
     * {"uid":"7","os":"2"} in some key order. Text that fails to parse also stores "".
     */
    public void setLoginMsg(String loginMsg) {
        if (loginMsg == null) {
            this.loginMsg = "";
        } else if ("".equals(loginMsg)) {
            this.loginMsg = "";
        } else {
            try {
                JSONObject loginJson = new JSONObject(loginMsg);
                loginJson.put("os", "2");
                this.loginMsg = loginJson.toString();
            } catch (JSONException e) {
                this.loginMsg = "";
                e.printStackTrace();
            }
        }

    }

    public void exitApp() {
        System.out.println("----------------------------------------------------------");
        // Activities that are already finishing are skipped. A duplicate entry is harmless,
        // because by its second visit isFinishing is already true.
        for (Activity activity : activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        int id = android.os.Process.myPid();
        if (id != 0) {
            android.os.Process.killProcess(id);
        }
    }

    public void addDelFile2List(String path) {
        delFileList.add(path);
    }

    public int getSDKInitState() {
        return SDKInitState;
    }

    public void setSDKInitState(int sDKInitState) {
        SDKInitState = sDKInitState;
    }

    public boolean isMultiTouch() {
        return isMultiTouch;
    }

    public void setMultiTouch(boolean isMultiTouch) {
        this.isMultiTouch = isMultiTouch;
    }

    public ProcessInfo getMyAppMemory() {
        int id = android.os.Process.myPid();

        // Dereferences curActivity, so setCurActivity must have been called first. Returns null
        // when the pid is 0 or no ActivityManager is available.
        ActivityManager mActivityManager = (ActivityManager) curActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if (id != 0 && mActivityManager != null) {
            return MemoryInfoTools.getMyAppMemory(id, mActivityManager);
        }

        return null;
    }

    public Boolean getIsShowMemotyInfo() {
        return isShowMemotyInfo;
    }

    public void setShowMemotyInfo(Boolean isShowMemotyInfo) {
        this.isShowMemotyInfo = isShowMemotyInfo;
    }

    public boolean isPrintLog() {
        return isPrintLog;
    }

    public void setPrintLog(boolean isPrintLog) {
        this.isPrintLog = isPrintLog;
    }

}
