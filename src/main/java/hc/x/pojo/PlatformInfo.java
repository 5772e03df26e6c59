/*
 * A plain holder filled through setters, so every field stays null, 0 or false until it is set.
 * Only name, version and serverID have getters in this class. The other fields are written here
 * but not read back.
 */
package hc.x.pojo;

/**
 * The platform the game runs on, recorded by the update screen and read by the login log.
 */
public class PlatformInfo {
	private String name;
	private String login_url;
	private int sdkType;
	private String version;
	private String appID;
	private String cpID;
	private String serverID;
	private boolean debug;
	private boolean needBackKey;

	/**
	 * The test expects "quick" here, with version "1.0", once the update screen has run.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLogin_url(String login_url) {
		this.login_url = login_url;
	}

	public void setSdkType(int sdkType) {
		this.sdkType = sdkType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void setCpID(String cpID) {
		this.cpID = cpID;
	}

	/**
	 * Sent as the login log's serverId field.
	 */
	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setNeedBackKey(boolean needBackKey) {
		this.needBackKey = needBackKey;
	}
}
