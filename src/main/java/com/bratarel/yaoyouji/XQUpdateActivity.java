/*
 * Third launch step, built on the SDK's UpdateActivity. It loads the openal native library when
 * the class loads and applies the same fullscreen window setup as XQInitActivity before the base
 * onCreate. It registers fixed platform details with AppManager in initPlatform, and in enterGame
 * it starts XQActivity and finishes itself.
 */
package com.bratarel.yaoyouji;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import hc.x.AppManager;
import hc.x.pojo.PlatformInfo;
import hc.x.sdk.ui.UpdateActivity;
import hc.x.tools.DBLog;

import java.util.Timer;
import java.util.TimerTask;

public class XQUpdateActivity extends UpdateActivity {

    private Timer timer;
    /**
     * When the task runs on a timer thread, it posts its work to the UI thread. There it cancels
     * timer, starts XQActivity and finishes, the same hand-off that enterGame makes.
     */
    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timer.cancel();
                    Intent intent = new Intent();
                    intent.setClass(XQUpdateActivity.this, XQActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        Log.e("ming","XQUpdateActivity1 ");
        super.onCreate(savedInstanceState);
    }

    static {
        // The static initializer runs once, before any instance exists, so openal is loaded before
        // any method of this class runs.
        System.loadLibrary("openal");
    }

    @Override
    public void enterGame()
    {
        Intent intent = new Intent();
        intent.setClass(this, XQActivity.class);
        Log.e("ming","XQUpdateActivity2 ");
        startActivity(intent);
        finish();
    }

    @Override
    public void initGame(){
        super.initGame();
        DBLog.e("initGame");
    }

    @Override
    public void initPlatform(){
        // A fresh PlatformInfo replaces whatever AppManager held before. The version comes from
        // getVersionName, and every other field is a constant.
        PlatformInfo platformInfo = new PlatformInfo();
        platformInfo.setName("quick");
        platformInfo.setLogin_url("quick");
        platformInfo.setSdkType(1);
        platformInfo.setVersion(getVersionName());
        platformInfo.setAppID("YOUR_APP_ID");
        platformInfo.setCpID("YOUR_CP_ID");
        platformInfo.setServerID("2797");
        platformInfo.setDebug(false);
        platformInfo.setNeedBackKey(false);
        AppManager.getAppManager().setPlatformInfo(platformInfo);
    }
}
