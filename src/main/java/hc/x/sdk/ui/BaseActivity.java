/*
 * Base activity that gives subclasses dialog helpers and a storage setup sequence ending in the
 * abstract initGame. onCreate registers the activity as current with AppManager and calls initGame
 * at once. dbInit first points the settings at the external files directory. It then checks
 * network, storage state and the game directory in that order, and calls initGame only if all
 * three pass. The inner listeners let a dialog button either kill the process or rerun dbInit.
 */
package hc.x.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;

import hc.x.AppManager;
import hc.x.tools.FileTools;
import hc.x.tools.NetTools;

import java.io.File;

public abstract class BaseActivity extends Activity {
	private PowerManager.WakeLock mWakeLock;

	private ProgressDialog progressDialog;
	public ProgressDialog copyProgress;

	private final String LOCK_TAG = "DBLOCKED";

	/**
	 * Each call builds a new dialog and overwrites the field, so hideLoading dismisses only the
	 * latest one.
	 */
	public void showLoading(String msg) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Clearing the field after dismiss makes repeated calls do nothing.
	 */
	public void hideLoading() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void alert(OnClickListener action, String title, String msg, String button) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton(button, action).show();
	}

	public void confirm(OnClickListener actionPositiveButton, OnClickListener actionNegativeButton, String title, String msg,
			String positiveBtnStr, String negativeBtnStr) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton(positiveBtnStr, actionPositiveButton)
				.setNegativeButton(negativeBtnStr, actionNegativeButton).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().setCurActivity(this);
		initGame();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Paths are reset before any check, so the settings point at the new directory even when a
	 * later check stops the sequence.
	 */
	protected void dbInit() {

		File mPath = getExternalFilesDir("gdGameData");
		// No external files dir while storage is unavailable: stop as the storage check would.
		if (mPath == null) {
			return;
		}
		String strPath = mPath.getAbsolutePath();
		AppManager.getAppManager().getSettingInfo().resetSettingPaths(strPath);

		if (!checkIsNetWorking()) {
			return;
		}

		if (!checkExternalStorageState()) {
			return;
		}

		if (!checkGameResDir()) {
			return;
		}

		initGame();
	}

	protected boolean checkIsNetWorking() {
		return NetTools.isNetAvailable(this);
	}

	/**
	 * Returns false if a mkdir fails. File.mkdir creates only the last path segment, so a missing
	 * parent also gives false. The second pass re-reads the game directory from settings and tries
	 * again only when the first pass succeeded and the directory is still missing.
	 */
	protected boolean checkGameResDir() {

		boolean makeDirFlag = true;
		File dbResDir = new File(AppManager.getAppManager().getSettingInfo().getGameDir());
		if (!dbResDir.exists()) {
			makeDirFlag = dbResDir.mkdir();
		}

		dbResDir = new File(AppManager.getAppManager().getSettingInfo().getGameDir());
		if (makeDirFlag && !dbResDir.exists()) {
			makeDirFlag = dbResDir.mkdir();
		}

		return makeDirFlag;
	}

	/**
	 * States 0 and 2 both count as unusable; any other value from FileTools passes.
	 */
	protected boolean checkExternalStorageState() {

		int externalStorageState = FileTools.getExternalStorageState();

		if (externalStorageState == 0) {
			return false;
		} else if (externalStorageState == 2) {
			return false;
		}

		return true;
	}

	public void showCopyProgress(int max) {

		copyProgress = new ProgressDialog(this);

		copyProgress.setTitle("正在准备数据");
		copyProgress.setMessage("请稍候...");

		copyProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		copyProgress.setCancelable(false);

		copyProgress.show();
		// Values passed to updateCopyProgress are measured against this maximum.
		copyProgress.setMax(max);

	}

	public void updateCopyProgress(long value) {
		if (copyProgress != null) {
			// The long is narrowed to int, so values above Integer.MAX_VALUE wrap around.
			copyProgress.setProgress((int) value);
		}
	}

	public void finishCopyProgress() {

		if (copyProgress != null) {
			copyProgress.dismiss();
		}
	}

	public void endGame() {
		// Killing the own process ends it at once, without further lifecycle callbacks such as
		// onDestroy.
		Process.killProcess(Process.myPid());
	}

	class endGameOnClickListener implements OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			endGame();
		}
	}

	class reTryDBInitOnClickListener implements OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dbInit();
		}
	}

	public abstract void initGame();
}
