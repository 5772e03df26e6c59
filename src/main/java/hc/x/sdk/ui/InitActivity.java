/*
 * Installs the game's bundled resources from the APK assets into external storage when the stored
 * copies are missing or older, showing a spinning loader and a percentage while it copies.
 * initGame resets the setting paths and calls initRes, which compares version numbers in
 * version.json and version2.json in assets against the copies under getGameResDir(). When both
 * stored copies are at least as new, it goes straight to enterUpdateActivity; otherwise
 * readyForCopy checks free space, reports the start to a remote URL, loads the file list and
 * copies its entries in order. Each copy step runs on a new thread started from the previous
 * step's callback, all sharing the fileIndex cursor. After the last entry, finishCopyCallBack
 * reports completion and calls enterUpdateActivity.
 */
package hc.x.sdk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import hc.x.AppManager;
import hc.x.api.CopyFileListener;
import hc.x.api.NetCallbackListener;
import hc.x.ndk.api.DBJNIInterface;
import hc.x.tools.DBLog;
import hc.x.tools.FileTools;
import hc.x.tools.JsonTools;
import hc.x.tools.NetTools;
import hc.x.tools.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply initSetting; the lifecycle methods tie the DB wake lock to the resumed state.
 */
public abstract class InitActivity extends BaseActivity {

	/**
	 * Ordered asset paths from the file list; a directory entry must come before the entries under
	 * it, because copyRes2SD creates directories with mkdir, which makes only the last path level.
	 */
	private ArrayList<String> assetsFilesList = new ArrayList<String>();
	/**
	 * Cursor into assetsFilesList shared by every copy thread and callback; each step advances it
	 * by exactly one.
	 */
	private int fileIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context appContext = this.getApplicationContext();
		// The layout and view ids are looked up by name in the running package, so the host app
		// must ship an activity_init layout with loading and percentage views.
		this.setContentView(appContext.getResources().getIdentifier(
				"activity_init", "layout", appContext.getPackageName()));

		// A full turn about the view's centre; with repeat count 1 it plays twice (2 s) before
		// onAnimationEnd restarts it, so the spinner keeps turning.
		RotateAnimation mRotate = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotate.setInterpolator(new LinearInterpolator());
		mRotate.setRepeatCount(1);
		mRotate.setFillAfter(true);
		mRotate.setDuration(1000);
		mRotate.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				Context appContext = getApplicationContext();
				View loading = findViewById(appContext.getResources()
						.getIdentifier("loading", "id",
								appContext.getPackageName()));
				loading.startAnimation(animation);
			}
		});
		View loading = findViewById(appContext.getResources().getIdentifier(
				"loading", "id", appContext.getPackageName()));
		loading.startAnimation(mRotate);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppManager.getAppManager().releaseDBWakeLock();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Acquired here and released in both onPause and onDestroy, so the lock is held only while
		// this screen is in front.
		AppManager.getAppManager().acquireDBWakeLock();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().releaseDBWakeLock();
	}

	/**
	 * Hook for subclasses; initGame always passes false.
	 */
	abstract public void initSetting(boolean isNormal);

	public void initGame() {
		// The paths are reset before initRes, which reads version files under getGameResDir().
		initSetting(false);
		File resDir = this.getExternalFilesDir("gdGameData");
		// No external files dir while storage is unavailable: nothing can be installed.
		if (resDir == null) {
			return;
		}
		String applicationdirectory = resDir.getAbsolutePath();
		AppManager.getAppManager().getSettingInfo().resetSettingPaths(applicationdirectory);
		initRes();

	}

	/**
	 * A missing or unreadable version file counts as 0. Example: assets version.json 5, no
	 * version2.json (0), and SD copies 5 and 0 give 5<=5 and 0<=0, so the copy is skipped; if the
	 * SD copy of version.json is missing, 5>0 starts a copy.
	 */
	private void initRes() {
			int localVersion1 = this.getResVersionInAssets(true);
			int localVersion2 = this.getResVersionInAssets(false);
			int InSDVersion1 = this.getResVersionInSDCard(false);
			int InSDVersion2 = this.getResVersionInSDCard(true);
			DBLog.e("getResVersionInAssets" + localVersion1 +"+" + localVersion2
					+ "getResVersionInSDCard()" + InSDVersion1 + "+" + InSDVersion2 );
			if(localVersion1<=InSDVersion1&&localVersion2<=InSDVersion2){
				this.enterUpdateActivity();
			} else {
				readyForCopy();
			}

	}

	/**
	 * The install counts as small when the assets have no version2.json; this picks the
	 * "1001"/"1002" or "1003"/"1004" codes in the reports.
	 */
	private Boolean isSmall() {
		return !FileTools.existsFileInAssest(getAssets(), "version2.json");
	}
	/**
	 * true reads version.json, false reads version2.json; the result is 0 when the file is absent,
	 * has no version key or fails to read or parse.
	 */
	private int getResVersionInAssets(Boolean small) {
		String fn1 = "version.json";
		String fn2 = "version2.json";
		String fn = small?fn1:fn2;
		int res = 0;
		if(FileTools.existsFileInAssest(getAssets(), fn)){
			try {
				InputStream inputStream = getAssets().open(fn);
				JSONObject jsonObject = JsonTools.inputStream2Json(inputStream);
				if (jsonObject != null) {
					String version = jsonObject.getString("version");
					if (version != null && !"".equals(version)) {
						res = Integer.parseInt(version);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return res;
	}
	@Deprecated
	private int getResVersionInAssets() {
		String fn1 = "version.json";
		String fn2 = "version2.json";
		String realfn = null;
		int res = 0;
		if(FileTools.existsFileInAssest(getAssets(), fn2)){
			realfn = fn2;
		} else if (FileTools.existsFileInAssest(getAssets(), fn1)){
			realfn = fn1;
		}

		if(realfn != null){
			try {
				InputStream inputStream = getAssets().open(realfn);
				JSONObject jsonObject = JsonTools.inputStream2Json(inputStream);
				if (jsonObject != null) {
					String version = jsonObject.getString("version");
					if (version != null && !"".equals(version)) {
						res = Integer.parseInt(version);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return res;
	}
	/**
	 * Total byte size from the asset version file, the denominator of the progress percentage.
	 */
	long resSizeInAssets = 0;
	/**
	 * Prefers version2.json and falls back to version.json, reading its "size" field; the result
	 * is also stored in resSizeInAssets for the progress display.
	 */
	private long getResSizeInAssets() {
		String filename1 = "version.json";
		String filename2 = "version2.json";
		String filename = filename1;
		if(FileTools.existsFileInAssest(getAssets(), filename2)){
			filename = filename2;
		}
		long res = 0;
		if(FileTools.existsFileInAssest(getAssets(), filename)){
			try {
				InputStream inputStream = getAssets().open(filename);
				JSONObject jsonObject = JsonTools.inputStream2Json(inputStream);
				if (jsonObject != null) {
					String version = jsonObject.getString("size");
					if (version != null && !"".equals(version)) {
						res = Long.parseLong(version);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		this.resSizeInAssets = res;
		return res;
	}
	private void readyForCopy() {
		String filename = "version.json";
		// When version.json is absent from assets, this method does nothing further.
		if(FileTools.existsFileInAssest(getAssets(), filename)){
			// Bytes are converted to whole megabytes with integer division: 104857600 gives 100,
			// while anything under 1048576 gives 0 and passes the space check.
			int resSize = (int) (this.getResSizeInAssets() / 1024 / 1024);
			if (resSize > FileTools.getAvailaleSize()) {
				// The dialog is given the shortfall, getResSizeInAssets() in megabytes minus
				// FileTools.getAvailaleSize().
				showDiskpaceNoEnough(resSize - FileTools.getAvailaleSize());
			} else {
				String filepath = AppManager.getAppManager().getSettingInfo().getGameResDir();
				// An empty .nomedia file in the resource dir is created before copying; the code
				// concatenates it straight onto getGameResDir(), which therefore has to end with a
				// separator.
				String nomedia = AppManager.getAppManager().getSettingInfo().getGameResDir()+".nomedia";
				File nomediaFile = new File(nomedia);
				File gamefloder = new File(filepath);
				if (!gamefloder.exists()) {
					gamefloder.mkdirs();
				}
				if (!nomediaFile.exists()) {
					try {
						nomediaFile.createNewFile();

					} catch (IOException e) {
						DBLog.e("创建nomediaFile失败 2");
					}
				}
				// The start report is fire-and-forget; a failure is only printed and copying still
				// begins.
				try {
					sendBeginUnzipAction2Duan();
				} catch (Exception e) {
					e.printStackTrace();
				}
				getAssetsFilesListMain();
			}
		}
	}
	/**
	 * Mirrors getResVersionInAssets with the flag reversed: true reads version2.json, false reads
	 * version.json, here from the copy under getGameResDir().
	 */
	private int getResVersionInSDCard(boolean big) {
		String filename1 = "version.json";
		String filename2 = "version2.json";
		String filename = filename1;
		if(big){
			filename = filename2;
		}
		filename = AppManager.getAppManager().getSettingInfo().getGameResDir()+filename;
		File f = new File(filename);
		int res1 = 0;
		if(f.exists()){
			try {
				InputStream inputStream = new FileInputStream(f);
				JSONObject jsonObject = JsonTools.inputStream2Json(inputStream);
				if (jsonObject != null) {
					String version = jsonObject.getString("version");
					if (version != null && !"".equals(version)) {
						res1 = Integer.parseInt(version);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res1;
	}
	private void sendBeginUnzipAction2Duan() throws Exception{
		// The reported version joins the two asset versions with a dot, e.g. 5 and 7 give "5.7",
		// and 5 with no version2.json gives "5.0".
		String ver = "" + this.getResVersionInAssets(true);
		if(isSmall()){
			ver += ".0";
		}else{
			ver += ("." + this.getResVersionInAssets(false));
		}
		String urlp = AppManager.getAppManager().getSettingInfo().getBeginUnzipCBUrl();
		// The URL pattern from settings is filled with the event code, the model, "android" and
		// the version, in that order.
		String urlString = String.format(urlp, isSmall() ? "1001" : "1003", AppManager.getAppManager()
				.getSettingInfo().getMODEL(), "android", ver);

		NetTools.defaultHttpGetAsy(urlString, new NetCallbackListener<String>()
		{
			@Override
			public void onFinish(String paremt) {
				DBLog.e("sendBeginUnzipAction2Duan finish");
			}

			@Override
			public void onCreate(String paremt) {
			}

			@Override
			public void onError(String paremt) {
				DBLog.e("sendBeginUnzipAction2Duan onError");
			}
		});
	}
	private void sendFinishUnzipAction2Duan() throws Exception{
		String ver = "" + this.getResVersionInAssets(true);
		if(isSmall()){
			ver += (".0");
		}else{
			ver += ( "." + this.getResVersionInAssets(false));
		}

		String urlp = AppManager.getAppManager().getSettingInfo().getFinishUnzipCBUrl();
		String urlString = String.format(urlp, isSmall() ? "1002" : "1004", AppManager.getAppManager()
				.getSettingInfo().getMODEL(), "android", ver);
		// The finish report also appends the value from DBJNIInterface.getTelephonyIMEI(), then
		// strips all whitespace from the whole URL.
		urlString += DBJNIInterface.getTelephonyIMEI();
		urlString = urlString.replaceAll("\\s*", "");
		NetTools.defaultHttpGetAsy(urlString, new NetCallbackListener<String>()
		{
			@Override
			public void onFinish(String paremt) {
				DBLog.e("sendFinishUnzipAction2Duan finish");
			}

			@Override
			public void onCreate(String paremt) {
			}

			@Override
			public void onError(String paremt) {
				DBLog.e("sendFinishUnzipAction2Duan onError");
			}
		});
	}
	/**
	 * Called from a copy thread after the last entry, so only the label update is posted to the UI
	 * thread; the report and enterUpdateActivity run on the calling thread.
	 */
	private void finishCopyCallBack() {
		finishCopyProgress();
		InitActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context appContext = InitActivity.this
						.getApplicationContext();
				TextView percentage = (TextView) findViewById(appContext
						.getResources().getIdentifier("percentage", "id",
								appContext.getPackageName()));
				if (percentage != null) {
					percentage.setText("100%");
				}
			}
		});
		try {
			sendFinishUnzipAction2Duan();
		} catch (Exception e) {
			e.printStackTrace();
		}
		enterUpdateActivity();
	}
	/**
	 * Bytes copied so far across all files, summed from the update callbacks.
	 */
	long copySize = 0;
	/**
	 * Failed copy attempts counted across the whole install, not per file; it is never reset.
	 */
	int errorCount = 0;
	/**
	 * The directory test and every retry read assetsFilesList at fileIndex rather than fileName,
	 * so callers must pass the entry at the current index.
	 */
	private void copyRes2SD(final String fileName) {
		Thread thread = new Thread() {
			@Override
			public void run() {

				AssetManager asset = getAssets();
				String filePathInSD = AppManager.getAppManager()
						.getSettingInfo().getGameResDir() + fileName;

				// the next entry lies under this one, so this entry is a directory
				if ((fileIndex + 1 < assetsFilesList.size())
						&& assetsFilesList.get(fileIndex + 1).startsWith(
								assetsFilesList.get(fileIndex) + "/")) {
					File dir = new File(filePathInSD);
					if (!dir.exists()) {
						// mkdir makes only the last level, relying on parent entries having been
						// handled earlier in the list.
						dir.mkdir();
					}
					fileIndex++;
					if (fileIndex < assetsFilesList.size()) {
						String filename = assetsFilesList.get(fileIndex);
						DBLog.v(fileIndex+"");
						copyRes2SD(filename);
					} else {
						finishCopyCallBack();
					}
				} else {
					// A path that is not an openable asset file is treated as an empty directory
					// in the else branch below.
					if (FileTools.existsFileInAssest(asset, fileName)) {
						InputStream inputStream;
						try {
							inputStream = asset.open(fileName);
							FileTools.copyFile(inputStream, filePathInSD,
									new CopyFileListener<String>() {
										@Override
										public void onCreate(int max,
												String paremt) {
										}

										@Override
										public void onError(String error) {
											// Up to 15 failures retry the same entry with a
											// progress toast; the 16th shows a failure toast,
											// relaunches the app's launch intent with CLEAR_TOP
											// and ends the process.
											errorCount++;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (errorCount > 15) {
														Toast.makeText(
																getApplicationContext(),
																"初始化失败请重启游戏！",
																Toast.LENGTH_SHORT)
																.show();
														Intent i;
														i = getBaseContext().getPackageManager()
																.getLaunchIntentForPackage(
																		getBaseContext().getPackageName());
														i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														startActivity(i);
														Cocos2dxHelper.terminateProcess();

													} else {
														Toast.makeText(
																getApplicationContext(),
																"初始化失败（+"
																		+ errorCount
																		+ "次），正在重新尝试。请稍后...",
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											});
											if (errorCount <= 15) {
												String filename = assetsFilesList
														.get(fileIndex);
												copyRes2SD(filename);
											}

										}

										@Override
										public void update(long size,
												String paremt) {
												// update may run on a copy thread while the posted
												// Runnable reads copySize later on the UI thread.
												copySize = copySize + size;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Context appContext = InitActivity.this
															.getApplicationContext();
													TextView percentage = (TextView) findViewById(appContext
															.getResources()
															.getIdentifier(
																	"percentage",
																	"id",
																	appContext
																			.getPackageName()));
													if (percentage != null) {
														DBLog.e("resSizeInAssets:"+resSizeInAssets);
														DBLog.e("copyedSize"+(size));
														// The running copySize against resSizeInAssets;
														// 52428800 of 104857600 gives 50. When
														// resSizeInAssets is 0, a positive copySize gives
														// infinity, which shows as 100%.
														double per = ((double) copySize * 100.0)/(double)resSizeInAssets;
														DBLog.e(""+per);
														// Values just under 100 are rounded up so the label
														// reaches 100%: 99.4 shows 100%, while exactly 99.0
														// shows 99%.
														per= per >99.0?100.0f:per;
														percentage.setText((int) per
																+ "%");
													}

												}
											});
										}

										@Override
										public void onFinish(String paremt) {
											DBLog.e("" + paremt);
											DBLog.e("" + fileIndex);
											// Advancing only in onFinish keeps the cursor on a
											// failed entry so onError can retry it.
											fileIndex++;
											if (fileIndex < assetsFilesList
													.size()) {
												String filename = assetsFilesList
														.get(fileIndex);
												copyRes2SD(filename);
											} else {
												finishCopyCallBack();
											}

										}
									});
							
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						DBLog.e(" a empty dir");
						File dir = new File(filePathInSD);
						if (!dir.exists()) {
							dir.mkdir();
						}
						fileIndex++;
						if (fileIndex < assetsFilesList.size()) {
							DBLog.e(fileIndex+"");
							String filename = assetsFilesList.get(fileIndex);
							copyRes2SD(filename);
						} else {
							finishCopyCallBack();
						}
					}
				}

			}
		};
		thread.start();

	}

	public void enterUpdateActivity() {
		checkIsCrashed();
		AppManager.getAppManager().acquireWakeLock();
	}

	/**
	 * The shortfall is formatted with %1$s from a double, so 30 MB shows as "30.0".
	 */
	private void showDiskpaceNoEnough(double i) {

		String message = "存储设备空间不足（SD卡内存不足，请在SD卡中为游戏预留足够的资源空间。）本次安装大约还需要%1$s M磁盘空间！";
		message = String.format(message, i);
		this.confirm(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retry re-runs the whole version comparison, not only the space check.
				initRes();
			}

		}, new endGameOnClickListener(), "提示", message,
				"重试", "退出");
	}
	/**
	 * The file list is read off the UI thread from the asset named by getFileListName, taking the
	 * JSON array under getFileListNameMember; the first copy is then posted back to the UI thread
	 * at the current fileIndex.
	 */
	private void getAssetsFilesListMain(){
		new Thread() {
			@Override
			public void run() {
				AssetManager am = InitActivity.this.getAssets();
				try {
					InputStream ip = am.open(AppManager.getAppManager()
							.getSettingInfo().getFileListName());
					JSONObject jsonObject = JsonTools.inputStream2Json(ip);
					if (jsonObject != null) {
						JSONArray server = null;
						try {
							server = jsonObject.getJSONArray(AppManager
									.getAppManager().getSettingInfo()
									.getFileListNameMember());
							int serverC = server.length();
							for (int i = 0; i < serverC; i++) {
								DBLog.v(Integer.toString(i));
								assetsFilesList.add(server
										.getString(i));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				InitActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String filename = assetsFilesList.get(fileIndex);
						copyRes2SD(filename);
					}
				});
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are consumed so the user cannot leave this screen while resources are
		// being installed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	 /**
	  * When the "crash" flag is "1" and the log directory holds a .dmp file, every file listed
	  * there is zipped to getGameDir() plus getLogZipName(), and the log directory is then
	  * deleted. The return value is false on every path.
	  */
	 public  boolean checkIsCrashed(){
		 boolean v = false;
		 SharedPreferences settings = this.getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
		 String crashed = settings.getString("crash", "");
		 String logFileName = AppManager.getAppManager().getSettingInfo().getLogDirName();
		 String logFilePath = AppManager.getAppManager().getSettingInfo()
		 .getGameDir() + logFileName + File.separatorChar;
		 // "1" means the game crashed last time
		 if (crashed != null && "1".equals(crashed)) {
		  if (checkHasDmp(logFilePath)) {
			  try{
		    ArrayList<File> fs = FileTools.refreshFileList(logFilePath);
		    String logFile = AppManager.getAppManager().getSettingInfo()
		      .getLogFileName();
		    String logFileZip = AppManager.getAppManager()
		      .getSettingInfo().getLogZipName();
		    String ff = AppManager.getAppManager().getSettingInfo()
		      .getGameDir() + logFileZip;
		    // Any failure while zipping or deleting is caught and printed, and the log directory
		    // stays in place when the zip step throws.
		    ZipUtils.zipFiles(fs, new File(ff));
					
		    DBLog.e("zipFile" + ff);
		    File f = new File(logFilePath);
		    if (f.exists()) {
		     FileTools.delete(f);
		    }
			 }catch(Exception e){
				 e.printStackTrace();
			 }
		  }
		  
		 }
		 return v;
		}
	 /**
	  * Returns true if any file listed by FileTools.refreshFileList has a name ending in ".dmp",
	  * and false for a null list.
	  */
	 public  boolean checkHasDmp(String path){
		 boolean v = false;
		 ArrayList<File> fs = FileTools.refreshFileList(path);
		 if(fs==null){
		  return v;
		 }
		 for(int i=0;i<fs.size();i++){
		  File f1 = fs.get(i);
		  String filename = f1.getName();
		  if(filename.endsWith(".dmp")){
		   DBLog.e(filename);
		   v = true;
		  }
		 }
		 return v;
		}
}
