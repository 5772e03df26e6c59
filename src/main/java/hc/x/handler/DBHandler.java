package hc.x.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import hc.x.api.DBSDKImpl;

/**
 * Hands each message's "action" and "para" to the game screen on the main thread, so that the
 * game's thread can send actions to it.
 */
public class DBHandler extends Handler {
	private final DBSDKImpl sdkImpl;

	public DBHandler(DBSDKImpl sdkImpl) {
		super(Looper.getMainLooper());
		this.sdkImpl = sdkImpl;
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		sdkImpl.doActionFromGame(data.getString("action"), data.getString("para"));
	}
}
