/*
 * Passes the context straight to Cocos2dxGLSurfaceView and adds no behaviour of its own.
 */
package hc.x.sdk.ui;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's GL view.
 */
public class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {
	public LuaGLSurfaceView(Context context) {
		super(context);
	}
}
