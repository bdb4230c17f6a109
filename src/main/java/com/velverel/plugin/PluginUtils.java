/*
 * Keeps the one PluginUtils instance that links plugins to the game. onCreate stores the activity
 * and GL view, loadPlugin creates and caches plugins by class name, and the activity's lifecycle
 * and result calls are passed on to them. onPluginResultAsync hands a plugin's result to native
 * onPluginResult on the GL thread, so onCreate must have run before any plugin reports.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import java.util.HashMap;

public class PluginUtils {
	private static PluginUtils mInstance = null;
	private Activity mMainActivity;
	private Cocos2dxGLSurfaceView mGLSurfaceView;
	// Plugins by class name, each made once. Request codes in use, with the plugin that gets their results.
	private HashMap<String, InterfacePlugin> mPlugins = new HashMap<String, InterfacePlugin>();
	private SparseArray<InterfacePlugin> mRequestCodes = new SparseArray<InterfacePlugin>();

	/**
	 * Native side of plugin results; Java reaches it only through onPluginResultAsync.
	 */
	static public native void onPluginResult(int requestCode, int ret, String msg);

	public static PluginUtils getInstance() {
		if (mInstance == null) {
			mInstance = new PluginUtils();
		}
		return mInstance;
	}

	public void onCreate(Activity activity, Cocos2dxGLSurfaceView view, Bundle savedInstanceState) {
		mMainActivity = activity;
		mGLSurfaceView = view;
	}

	public Activity getMainActivity() {
		return mMainActivity;
	}

	// classPath is a class name with "/" or "." separators, as the game passes it.
	public static InterfacePlugin loadPlugin(String classPath) {
		// "com/velverel/plugin/PluginShare" and "com.velverel.plugin.PluginShare" map to one key,
		// so both return the same instance.
		String className = classPath.replace('/', '.');
		HashMap<String, InterfacePlugin> plugins = getInstance().mPlugins;
		InterfacePlugin plugin = plugins.get(className);
		if (plugin == null) {
			try {
				// Needs a public no-argument constructor. On any failure the error is logged, null
				// is returned and nothing is cached, so a later call tries again.
				plugin = (InterfacePlugin) Class.forName(className).newInstance();
				plugins.put(className, plugin);
			} catch (Exception e) {
				Log.e("PluginUtils", "loadPlugin " + className, e);
			}
		}
		return plugin;
	}

	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifecycle, Bundle savedInstanceState) {
		// Only plugins loaded so far get lifecycle events.
		for (InterfacePlugin plugin : mPlugins.values()) {
			plugin.onLifeCycle(lifecycle, savedInstanceState);
		}
	}

	public int registerRequestCode(InterfacePlugin plugin, int code) {
		// Moves up to the next free code: with 30 taken, asking for 30 gives 31. The caller must
		// use the returned code, not the one it asked for.
		while (mRequestCodes.get(code) != null) {
			code++;
		}
		mRequestCodes.put(code, plugin);
		return code;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		InterfacePlugin plugin = mRequestCodes.get(requestCode);
		if (plugin == null) {
			return false;
		}
		// The code is removed before dispatch, so each registered code delivers one result and a
		// second call for it returns false.
		mRequestCodes.remove(requestCode);
		plugin.onActivityResult(requestCode, resultCode, data);
		return true;
	}

	public static void onPluginResultAsync(final int requestCode, final int ret, final String msg) {
		// queueEvent runs the Runnable on the GL render thread.
		getInstance().mGLSurfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				onPluginResult(requestCode, ret, msg);
			}
		});
	}
}
