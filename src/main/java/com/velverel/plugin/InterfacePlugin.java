/*
 * Contract every plugin implements, so PluginUtils can create it by class name, pass it configs
 * and commands from the game, and forward activity results and lifecycle events to it.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public interface InterfacePlugin {
	enum ActivityLifeCycle { Start, Resume, Pause, Stop, Save, Destroy }

	int getPluginFunc();

	String getPluginInfo();

	void changeConfigs(JSONObject param);

	void setDebugMode(boolean bEnable);

	void sendCommand(int requestCode, int func, JSONObject param);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onLifeCycle(ActivityLifeCycle lifecycle, Bundle savedInstanceState);
}
