/*
 * Cocos2d-x game activity that holds a wake lock while in the foreground and creates the
 * DBHandler. It routes string actions from the game to handlers; the only handled action is a
 * login log posted over HTTP on a background thread. When AppManager enables memory info, onCreate
 * also adds a draggable floating button and a one-second timer whose task alternates the button
 * text between memory and traffic. Clicks bump refreshIndex to switch the mode, and onDestroy
 * cancels the timer and removes the overlay.
 */
package hc.x.sdk.ui;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import hc.x.AppManager;
import hc.x.api.DBSDKImpl;
import hc.x.handler.DBHandler;
import hc.x.pojo.LoginLogObj;
import hc.x.pojo.ProcessInfo;
import hc.x.tools.DBLog;
import hc.x.tools.NetTools;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public abstract class GameAcitivity extends Cocos2dxActivity implements DBSDKImpl {
	private static final int FloatViewID = 19900904;

	public DBHandler dbHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Acquired here and in onResume and released in onPause and onDestroy, so the lock is held
		// only while the activity is in the foreground.
		AppManager.getAppManager().acquireWakeLock();
		dbHandler = new DBHandler(this);

		if (AppManager.getAppManager().getIsShowMemotyInfo()) {
			createFloatView();
			timer = new Timer(true);
			// A daemon timer, so it does not keep the process alive; the first tick comes after
			// one second, then one per second.
			timer.schedule(task, 1000, 1000);
		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new LuaGLSurfaceView(this);
		// Requests RGB 5-6-5 color with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppManager.getAppManager().releaseWakeLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().releaseWakeLock();
		// The float view and its timer exist together, only when memory info display is on.
		if (timer != null) {
			timer.cancel();
			getWindowManager().removeView(mFloatLayout);
		}
	}

	@Override
	protected void onResume() {
		AppManager.getAppManager().acquireWakeLock();
		super.onResume();
	}

	@Override
	public void initGame() {

	}

	Button mFloatView;
	AbsoluteLayout mFloatLayout;

	private Timer timer;

	private void createFloatView() {
		final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		final WindowManager mWindowManager = this.getWindowManager();
		Log.i(TAG, "mWindowManager3--->" + mWindowManager);

		// TYPE_PHONE puts the button in its own window above the activity; FLAG_NOT_FOCUSABLE
		// keeps key input going to the window behind it.
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		wmParams.format = PixelFormat.RGBA_8888;

		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.x = 0;
		wmParams.y = 0;

		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		AbsoluteLayout.LayoutParams lp1 = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0);

		mFloatLayout = new AbsoluteLayout(this);
		mFloatView = new Button(this);

		mFloatLayout.addView(mFloatView, lp1);
		mWindowManager.addView(mFloatLayout, wmParams);
		mFloatView.setText("this is a button");
		mFloatView.setId(FloatViewID);

		// Dragging moves the floating window along with the touch point
		mFloatView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Centers the layout on the touch point and lifts it 40 pixels; for example, rawX
				// 300 with width 200 gives x 200.
				wmParams.x = (int) event.getRawX() - mFloatLayout.getWidth() / 2;
				wmParams.y = (int) event.getRawY() - mFloatLayout.getHeight() / 2 - 40;
				mWindowManager.updateViewLayout(mFloatLayout, wmParams);
				// Returning false leaves the event unconsumed, so the button's click listener
				// still fires.
				return false;
			}
		});

		// Each click toggles between memory and traffic display
		mFloatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refreshIndex = refreshIndex + 1;
			}

		});

	}

	public void doHttpLoginLog(String uid) {
		final Map<String, String> paramMap = new LoginLogObj(this, uid).getUrlParm();
		new Thread() {
			@Override
			public void run() {
				try {
					// The endpoint is the host URL with the login-log API path appended directly,
					// with no separator added.
					String url = AppManager.getAppManager().getSettingInfo().getControlHostUrl();
					url = url + AppManager.getAppManager().getSettingInfo().getControlLoginLogAPI();
					NetTools.defaultHttpPost(url, paramMap);
				} catch (Exception e) {
					// Failures are only logged; the caller is never told whether the post
					// succeeded.
					DBLog.e("" + e);
				}

			}
		}.start();
	}

	public void doActionFromGame(String action, String para) {
		DBLog.v("doActionFromGame = " + action + "  para " + para);
		// A null action throws here; any action other than loginLog is ignored.
		if (action.equals("loginLog")) {
			doHttpLoginLog(para);
		}

	}

	private int refreshIndex = 0;

	TimerTask task = new TimerTask() {

		public String getMessage() {
			String msg = "";
			// An even refreshIndex shows memory, an odd one shows upload and download byte counts;
			// for example, one click makes it 1, so traffic is shown.
			if (refreshIndex % 2 == 0) {
				ProcessInfo processInfo = AppManager.getAppManager().getMyAppMemory();
				msg = processInfo.getMemorySize() / 1024 + "M";
			} else {

				msg = "U=" + NetTools.getAppTxBytes() + ";D=" + NetTools.getAppRxBytes();
			}

			return msg;
		}

		@Override
		public void run() {
			// The text is built on the timer thread, and only the setText is posted to the UI
			// thread, where views must be touched.
			final String txtStr = getMessage();
			runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mFloatView != null)
								mFloatView.setText(txtStr);
							else
								timer.cancel();
						}
					});
		}
	};

}
