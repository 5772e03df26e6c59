/*
 * Second launch step, built on the SDK's InitActivity. It makes the window fullscreen before the
 * base onCreate runs and fills the shared SettingInfo in initSetting with file names and server
 * URLs. In enterUpdateActivity it moves on to XQUpdateActivity and finishes itself. All URLs use
 * one host taken from SERVER_IP, on port 8080.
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
import hc.x.sdk.ui.InitActivity;

public class XQInitActivity extends InitActivity {
    //版本制作标志
    private static final String VERSION_FLAG="b11sghxlm";
    //服务器地址, the system property yaoyouji.server.ip when it is set
    private static final String SERVER_IP=System.getProperty("yaoyouji.server.ip", "203.0.113.10");
    @Override
    public void initSetting(boolean isDebug) {
        // Every setter writes into the one SettingInfo held by the AppManager singleton, which is
        // created on the first getSettingInfo call, so these values are what any later reader of
        // AppManager's settings sees.
        AppManager.getAppManager().getSettingInfo().setGameDocName(VERSION_FLAG);
        AppManager.getAppManager().getSettingInfo().setGameResDirName("Resource");
        AppManager.getAppManager().getSettingInfo().setSoFileName("libxf.so");
        AppManager.getAppManager().getSettingInfo().setSoLibName("xf");
        AppManager.getAppManager().getSettingInfo().setLogFileName("xf.log");
        AppManager.getAppManager().getSettingInfo().setUpLoadFileUrl("http://"+SERVER_IP+":8080/XQCenter/LogUpload");
        // Both callback URLs are the same template. Its positional slots %1$s to %4$s stand for
        // type, mobile, platform and old_version, and filename and info are left empty.
        String finishUnzipCBURL = "http://"+SERVER_IP+":8080/NYControl/servlet/DownloadFinish?type=%1$s&mobile=%2$s&platform=%3$s&filename=&old_version=%4$s&info=";
        String beginUnzipCBURL = "http://"+SERVER_IP+":8080/NYControl/servlet/DownloadFinish?type=%1$s&mobile=%2$s&platform=%3$s&filename=&old_version=%4$s&info=";
        AppManager.getAppManager().getSettingInfo().setBeginUnzipCBUrl(beginUnzipCBURL);
        AppManager.getAppManager().getSettingInfo().setFinishUnzipCBUrl(finishUnzipCBURL);
        AppManager.getAppManager().getSettingInfo().setControlHostUrl("http://"+SERVER_IP+":8080/NYControl/");
        AppManager.getAppManager().setMultiTouch(false);
        AppManager.getAppManager().setPrintLog(true);
    }
    @Override
    public void enterUpdateActivity()
    {
        super.enterUpdateActivity();
        Intent intent = new Intent();
        intent.setClass(this, XQUpdateActivity.class);
        Log.e("ming","XQInitActivity2 ");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title removal and the fullscreen flag apply only on API 28 and later, where
        // layoutInDisplayCutoutMode also lets content extend into a cutout along the short edges.
        // requestWindowFeature must come before any content view, so this runs before
        // super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // Runs on every version. It ORs the fullscreen and hide-navigation flags into the current
        // visibility, so bits that are already set are kept.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        Log.e("ming","XQInitActivity1 ");
        super.onCreate(savedInstanceState);
    }
}
