/*
 * Exercises the game screens on the emulated device with the memory and traffic shadows installed.
 * setUp walks the real launch path, from XQInitActivity to XQUpdateActivity. It then drains the
 * update screen's own launch, so later checks see only the activities a test causes. The tests
 * cover the login log posted from the game's handler, the floating overlay that shows memory and
 * then traffic and follows a drag, the checks dbInit runs before it starts XQActivity, and the
 * update screen's dialogs and exit.
 */
package hc.x.sdk.ui;

import static hc.x.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;

import com.bratarel.yaoyouji.AndroidHost;
import com.bratarel.yaoyouji.XQActivity;
import com.bratarel.yaoyouji.XQInitActivity;
import com.bratarel.yaoyouji.XQUpdateActivity;

import hc.x.AppManager;
import hc.x.TestSupport;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TestSupport.MemoryHost.class, TestSupport.TrafficHost.class })
public class GameScreenTest {
	private XQUpdateActivity update;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		XQInitActivity init = Robolectric.buildActivity(XQInitActivity.class).setup().get();
		// XQInitActivity starts the next screen asynchronously, so the test waits for that intent
		// before building the update activity from it.
		until(() -> shadowOf(init).peekNextStartedActivity() != null);
		update = Robolectric.buildActivity(XQUpdateActivity.class, shadowOf(init).getNextStartedActivity()).setup().get();
		// Discards the start that XQUpdateActivity makes on its own.
		shadowOf(update).getNextStartedActivity();
	}

	@Test
	public void loginLogFromTheGameIsPosted() throws Exception {
		// The fixed port 8080 is where the game's login log arrives in this setup.
		try (TestSupport.Server server = new TestSupport.Server(8080)) {
			XQActivity game = Robolectric.buildActivity(XQActivity.class).setup().get();
			Message message = new Message();
			Bundle data = new Bundle();
			data.putString("action", "loginLog");
			data.putString("para", "u1001");
			message.setData(data);
			// A "loginLog" action, with para as the uid, reaches the server as one form POST;
			// model=robolectric is the device model Robolectric reports.
			game.dbHandler.sendMessage(message);
			until(() -> server.requests.size() == 1);
			String post = server.requests.get(0);
			assertTrue(post, post.startsWith("POST /NYControl/servlet/LoginLog "));
			for (String field : new String[] { "uid=u1001", "platform=quick", "serverId=2797", "version=1.0", "model=robolectric" }) {
				assertTrue(post, post.contains(field));
			}
			// Logout sends nothing: after 300 ms of pumping, the server still holds only the login
			// request.
			game.doActionFromGame("logout", "u1001");
			AndroidHost.pump(300);
			assertEquals(1, server.requests.size());
		}
	}

	@Test
	public void overlayShowsMemoryThenTrafficAndFollowsDrag() throws Exception {
		ShadowProcess.setPid(4242);
		// The overlay is switched on before the activity is built.
		AppManager.getAppManager().setShowMemotyInfo(true);
		TestSupport.TrafficHost.tx = 1536;
		TestSupport.TrafficHost.rx = 512;
		ActivityController<XQActivity> controller = Robolectric.buildActivity(XQActivity.class).setup();
		GameAcitivity game = controller.get();
		Button button = game.mFloatView;
		// The first text is memory: 153600 kB from MemoryHost divided by 1024 gives 150M.
		until(() -> "150M".equals(button.getText().toString()));
		// A click switches to traffic. U is tx, 1536 B = 1.50 KB; D is rx, 512 B, which is below 1
		// KB and so shown in bytes.
		button.performClick();
		until(() -> "U=1.50 KB;D=512.0 B".equals(button.getText().toString()));
		long now = SystemClock.uptimeMillis();
		// A move to (300, 500) centres the layout on the touch point, with y raised a further 40.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300, 500, 0));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) game.mFloatLayout.getLayoutParams();
		assertEquals(300 - game.mFloatLayout.getWidth() / 2, params.x);
		assertEquals(500 - game.mFloatLayout.getHeight() / 2 - 40, params.y);
		controller.destroy();
		// Destroying the activity removes the overlay from its window.
		assertNull(game.mFloatLayout.getParent());
	}

	@Test
	public void dbInitStopsAtTheFirstFailedCheck() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// The original network info is kept so that the next step can restore it.
		shadowOf(cm).setActiveNetworkInfo(null);
		update.dbInit();
		// With no active network, dbInit starts nothing.
		assertNull(shadowOf(update).getNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(network);
		// A read-only card also stops dbInit.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		update.dbInit();
		assertNull(shadowOf(update).getNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		update.dbInit();
		// With storage mounted, dbInit creates the game directory and starts XQActivity.
		assertTrue(new File(AppManager.getAppManager().getSettingInfo().getGameDir()).isDirectory());
		assertEquals(XQActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());

		XQUpdateActivity noStorage = Robolectric.buildActivity(NoStorage.class).setup().get();
		// Drains this activity's own launch first, so the null below comes from dbInit.
		shadowOf(noStorage).getNextStartedActivity();
		noStorage.dbInit();
		assertNull(shadowOf(noStorage).getNextStartedActivity());
	}

	/** Android gives no external files dir while storage is unavailable. */
	public static class NoStorage extends XQUpdateActivity {
		@Override
		public File getExternalFilesDir(String type) {
			return null;
		}
	}

	@Test
	public void dialogsShowAndClose() throws Exception {
		boolean[] clicked = new boolean[2];
		// alert takes its listener first, and the positive button runs it.
		update.alert((d, w) -> clicked[0] = true, "title", "message", "OK");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("message", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// confirm's second listener is run by the negative button; the first listener is null
		// here.
		update.confirm(null, (d, w) -> clicked[1] = true, "提示", "short", "重试", "退出");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("重试", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AndroidHost.pump(0);
		assertTrue(clicked[0] && clicked[1]);

		update.showLoading("loading");
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		update.hideLoading();
		assertFalse(loading.isShowing());

		update.showCopyProgress(100);
		update.updateCopyProgress(40);
		// The copy bar is shown with a maximum of 100 and set to 40.
		assertEquals(40, update.copyProgress.getProgress());
		update.finishCopyProgress();
		assertFalse(update.copyProgress.isShowing());

		ShadowProcess.setPid(4242);
		// endGame ends the process, which the shadowed pid lets the test see.
		update.endGame();
		assertTrue(ShadowProcess.wasKilled(4242));
	}
}
