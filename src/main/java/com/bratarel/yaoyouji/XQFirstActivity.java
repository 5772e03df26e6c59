/*
 * Entry activity that does no work of its own. onCreate, the permission callback for request code
 * 123 and requestPermissionAndInitSdk all end in enterInitActivity, which starts XQInitActivity
 * and finishes this one.
 */
package com.bratarel.yaoyouji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;

public class XQFirstActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("ming","99999999999 ");
        super.onCreate(savedInstanceState);
        enterInitActivity();
    }

    /**
     * Writes the current time in whole seconds as decimal text to the app-private file
     * userinfo.txt, replacing its earlier content; for example, 1234567 ms becomes the bytes of
     * "1234". Errors are only printed.
     */
    private void savePermissionTime(){
        try {
            FileOutputStream fut = openFileOutput("userinfo.txt", MODE_PRIVATE);
            long curTime = System.currentTimeMillis()/1000;
            byte[] bytes = String.valueOf(curTime).getBytes();
            fut.write(bytes);
            fut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestPermissionAndInitSdk(){
        enterInitActivity();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("ming","99999999666 ");
        Log.e("ming","99999999666 "+requestCode);
        if (requestCode == 123) {
            Log.e("ming","99999999777 ");
            enterInitActivity();
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    public void enterInitActivity() {
        Log.e("ming","99999999222 ");
        Intent intent = new Intent();
        intent.setClass(this, XQInitActivity.class);
        startActivity(intent);
        // Because finish() follows startActivity, Back from XQInitActivity does not return here.
        finish();
    }
}
