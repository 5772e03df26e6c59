/*
 * A mutable settings bag. gameDir and gameResDir stay null until resetSettingPaths runs. The paths
 * are computed once from the names current at that call, so a later setGameDocName leaves them
 * unchanged until the next reset. The other values are kept as given.
 */
package hc.x.pojo;

import android.os.Build;

import java.io.File;

/**
 * The game's settings: names that XQInitActivity sets, the server URLs, and the paths that
 * resetSettingPaths derives from them. Both dirs end with a separator, since callers append names.
 */
public class SettingInfo {
	/**
	 * Defaults to "" rather than null, so a reset before the names are set still produces a path,
	 * e.g. base "/x" gives "/x//".
	 */
	private String gameDocName = "";
	private String gameResDirName = "";
	private String soFileName;
	private String soLibName;
	private String logFileName;
	private String upLoadFileUrl;
	private String beginUnzipCBUrl;
	private String finishUnzipCBUrl;
	private String controlHostUrl;
	private String controlLoginLogAPI = "servlet/LoginLog";
	private String fileListName = "filelist.json";
	/**
	 * The member of the file list JSON that is named by fileListName.
	 */
	private String fileListNameMember = "files";
	/**
	 * The test puts crash logs under gameDir/log and finds the archive at gameDir/log.zip.
	 */
	private String logDirName = "log";
	private String logZipName = "log.zip";
	private String gameDir;
	private String gameResDir;

	public void resetSettingPaths(String base) {
		// Example: base ".../gdGameData", gameDocName "b11sghxlm" and gameResDirName "Resource"
		// give gameDir ".../gdGameData/b11sghxlm/" and gameResDir
		// ".../gdGameData/b11sghxlm/Resource/", the directories the test checks.
		gameDir = base + File.separator + gameDocName + File.separator;
		gameResDir = gameDir + gameResDirName + File.separator;
	}

	public String getGameDir() {
		return gameDir;
	}

	public String getGameResDir() {
		return gameResDir;
	}

	public String getMODEL() {
		// Read from Build.MODEL on each call and never stored; under Robolectric it reports the
		// mobile=robolectric seen in the test.
		return Build.MODEL;
	}

	public void setGameDocName(String gameDocName) {
		this.gameDocName = gameDocName;
	}

	public void setGameResDirName(String gameResDirName) {
		this.gameResDirName = gameResDirName;
	}

	public void setSoFileName(String soFileName) {
		this.soFileName = soFileName;
	}

	public void setSoLibName(String soLibName) {
		this.soLibName = soLibName;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public void setUpLoadFileUrl(String upLoadFileUrl) {
		this.upLoadFileUrl = upLoadFileUrl;
	}

	public String getBeginUnzipCBUrl() {
		return beginUnzipCBUrl;
	}

	public void setBeginUnzipCBUrl(String beginUnzipCBUrl) {
		this.beginUnzipCBUrl = beginUnzipCBUrl;
	}

	public String getFinishUnzipCBUrl() {
		return finishUnzipCBUrl;
	}

	public void setFinishUnzipCBUrl(String finishUnzipCBUrl) {
		this.finishUnzipCBUrl = finishUnzipCBUrl;
	}

	public String getControlHostUrl() {
		return controlHostUrl;
	}

	public void setControlHostUrl(String controlHostUrl) {
		this.controlHostUrl = controlHostUrl;
	}

	public String getControlLoginLogAPI() {
		return controlLoginLogAPI;
	}

	public String getFileListName() {
		return fileListName;
	}

	public String getFileListNameMember() {
		return fileListNameMember;
	}

	public String getLogDirName() {
		return logDirName;
	}

	public String getLogZipName() {
		return logZipName;
	}
}
