/*
 * Share plugin: func 1 opens the chooser over a plain-text send intent built from the command's
 * title and content, then reports result 0. Any other func does nothing and reports nothing.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

// Func 1 shares a text through the system's share sheet.
public class PluginShare implements InterfacePlugin {
	@Override
	public int getPluginFunc() {
		return 2;
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android Share Plugin; Platform:Android";
	}

	@Override
	public void changeConfigs(JSONObject param) {
	}

	@Override
	public void setDebugMode(boolean bEnable) {
	}

	@Override
	public void sendCommand(int requestCode, int func, JSONObject param) {
		if (func == 1) {
			try {
				// optString gives an empty title when the key is missing, but getString throws
				// when content is missing, which turns into result 4 with a reason.
				String title = param.optString("title");
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TEXT, param.getString("content"));
				PluginUtils.getInstance().getMainActivity().startActivity(Intent.createChooser(intent, title));
				// Success is reported as soon as the chooser is started, not when the user picks
				// an app or finishes sharing.
				PluginUtils.onPluginResultAsync(requestCode, 0, null);
			} catch (JSONException e) {
				e.printStackTrace();
				PluginUtils.onPluginResultAsync(requestCode, 4, "{\"reason\":\"JSON format error\"}");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifecycle, Bundle savedInstanceState) {
	}
}
