package hc.x.sdk.ui;

import android.content.pm.PackageManager;

/**
 * The update screen: records the platform, then enters the game.
 */
public abstract class UpdateActivity extends BaseActivity {

	@Override
	public void initGame() {
		initPlatform();
		enterGame();
	}

	public abstract void initPlatform();

	public abstract void enterGame();

	/**
	 * The package's versionName, "" when it cannot be read.
	 */
	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
