/*
 * Hosts the Cocos2d-x game as an Android activity and gives the native side a set of static
 * helpers. On creation it reads assets/channel.txt and fills a shared static JSON object with
 * device, locale and channel details. It then adds a device id (after a phone-state permission
 * request on Android 6 and later) and, from a background thread, an advertising id; getDeviceInfo
 * returns that JSON as a string. Lifecycle events and activity results go to PluginUtils. The
 * static helpers open URLs, copy text, send mail, keep a time-ordered list of local notifications,
 * report network type and show dialogs; most of them reach the activity through the static field
 * me.
 */
package com.velverel.lib;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelverelActivity extends Cocos2dxActivity implements DialogInterface.OnClickListener {
	/**
	 * Channel code and script version parsed from channel.txt by readChannelInfo; they stay 0 when
	 * the file or key is absent.
	 */
	static private int mChannelCode;
	static private int mScriptVersion;
	static private VelverelActivity me = null;
	static private int notifyNum = 0;
	static private int deleteNum = 0;
	static private String mDeviceId = null;
	/**
	 * Stays null unless channel.txt has an obbCheck line, in which case it is copied into
	 * mDeviceInfo.
	 */
	static private String mObbCheck = null;
	/**
	 * Static, so it outlives any one activity; a later put on the same key replaces the earlier
	 * value. Writes from setDeviceId and the adId thread, and reads in getDeviceInfo, all hold the
	 * class lock.
	 */
	static private JSONObject mDeviceInfo = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The static methods below all act on me, the latest instance. onDestroy clears it only
		// while it is still that instance.
		me = this;
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);
		String country = Locale.getDefault().getCountry();
		PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo info = getApplicationInfo();
		// Must run before the puts below, since they copy mChannelCode, mScriptVersion and
		// mObbCheck.
		readChannelInfo();

		try {
			mDeviceInfo.put("platform", "android");
			mDeviceInfo.put("channelId", "android");
			mDeviceInfo.put("country", country);
			mDeviceInfo.put("language",  Locale.getDefault().getLanguage() + "_" + country);
			mDeviceInfo.put("model", Build.MODEL);
			mDeviceInfo.put("version", Build.VERSION.SDK_INT);
			mDeviceInfo.put("name", pm.getApplicationLabel(info).toString());
			mDeviceInfo.put("channelCode", mChannelCode);
			mDeviceInfo.put("scriptVersion", mScriptVersion);
			if (mObbCheck != null) {
				mDeviceInfo.put("obbCheck", mObbCheck);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


		// On Android 6 and later without READ_PHONE_STATE, the id is set later from the permission
		// callback (request code 10), so deviceId is missing from mDeviceInfo until then;
		// otherwise it is set at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			StaticUtil.requestPermission(this, new String[]{
					Manifest.permission.READ_PHONE_STATE
			}, 10, new StaticUtil.ZbPermissionCallback() {
				@Override
				public void permissionSuccess(int requestCode) {
					if (requestCode == 10) {
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// When the telephony id is null, StaticUtil.getDeviceId is used instead; a
						// null from that too is replaced by a UUID in setDeviceId.
						String deviceId = tm.getDeviceId();
						if (deviceId == null) {
							deviceId = StaticUtil.getDeviceId(VelverelActivity.this);
						}
						setDeviceId(deviceId, country);
						Log.e("BdCoz2Activity", "permission Success");
					}
				}

				@Override
				public void permissionFail(int requestCode) {
					if (requestCode == 10) {
						String deviceId = StaticUtil.getDeviceId(VelverelActivity.this);
						setDeviceId(deviceId, country);
						Log.e("BdCoz2Activity", "permission Fail");
					}
				}
			});
		} else {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			if (deviceId == null) {
				deviceId = StaticUtil.getDeviceId(this);
			}
			setDeviceId(deviceId, country);
		}
		// Started after the device id step, but the background thread may finish in either order
		// relative to a pending permission callback.
		getAdId();

		// Plugins get the creation bundle last, after the device info is built.
		PluginUtils.getInstance().onCreate(this, Cocos2dxGLSurfaceView.getInstance(), savedInstanceState);
	}

	private void setDeviceId(String deviceId, String country) {
		// Fallback order overall: telephony id, then StaticUtil.getDeviceId, then
		// StaticUtil.getUUID.
		mDeviceId = deviceId == null ? StaticUtil.getUUID(this) : deviceId;

		Log.e("VelverelActivity", "onCreate");
		// The lock is the class's, as for getDeviceInfo and the adId thread.
		synchronized (VelverelActivity.class) {
			try {
				mDeviceInfo.put("deviceId", mDeviceId);
				if (mObbCheck != null) {
					mDeviceInfo.put("obbCheck", mObbCheck);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Log.e("mDeviceInfo", mDeviceInfo.toString());
		}
	}

	/**
	 * Returns null until setDeviceId has run, which can be after a permission dialog.
	 */
	public static String getDeviceId_2() {
		return mDeviceId;
	}

	/**
	 * Static synchronized locks VelverelActivity.class, the same monitor as the blocks in
	 * setDeviceId and getAdId, so the returned string is a consistent snapshot; adId appears only
	 * once its thread has finished.
	 */
	public static synchronized String getDeviceInfo() {
		Log.e("VelverelActivity", "getDeviceInfo" + mDeviceInfo.toString());
		return mDeviceInfo.toString();
	}

	@Override
	protected void onDestroy()
	{
		if (me == this) {
			me = null;
		}
		super.onDestroy();
		// Plugins hear of each lifecycle event after the framework call; only onSaveInstanceState
		// passes a bundle they can write into.
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Resume, null);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Pause, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Stop, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Start, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Save, outState);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView()
	{
			return new LuaGLSurfaceView(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Plugins get the result first; the default handling runs only when none of them reports
		// it as handled.
		if (!PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Implemented in native code through JNI.
	 */
	static public native void sendEvent(int e1, int e2, String event);

	static public native void alertCallback(int buttonIndex);

	static public void openURL(String url) {
		if (url.startsWith("share://")) {
			InterfacePlugin pluginShare = PluginUtils.loadPlugin("com/velverel/plugin/PluginShare");
			String strParams = url.substring(8);
			try {
				JSONObject params = new JSONObject(strParams);
				pluginShare.sendCommand(2, 1, params);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// The exact string "notification" is ignored.
			if (!url.equals("notification")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				PackageManager packageManager = me.getPackageManager();
				if (url.contains("https://www.facebook.com/profile.php?id=")) {
					String urlFb = "fb://page/" + url.split("=")[1];
					intent.setData(Uri.parse(urlFb));
					List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (list.size() == 0) {
						intent.setData(Uri.parse(url));
					}
				} else {
					intent.setData(Uri.parse(url));
				}
				List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
				// Nothing can handle the URI, so the call returns without any feedback.
				if (list.size() == 0) return;
				try {
					me.startActivity(intent);
				} catch (Exception exception) {
				}
			}
		}
	}

	static public void pasteBoardString(final String content) {
		me.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// API 11 and later use ClipData; older devices fall back to the legacy text
				// ClipboardManager.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipData cd = ClipData.newPlainText("label", content);
					ClipboardManager cmb = (ClipboardManager) me.getSystemService(CLIPBOARD_SERVICE);
			    	cmb.setPrimaryClip(cd);
				} else {
					android.text.ClipboardManager cmb = (android.text.ClipboardManager) me.getSystemService(CLIPBOARD_SERVICE);
					cmb.setText(content);  
				}
			}
		});
	}

	static public void sendEmail(String receiver, String title, String content) {
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a mailto: URI matches only mail apps; without one, the
		// ActivityNotFoundException is only printed.
		mailIntent.setData(Uri.parse("mailto:" + receiver));
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		mailIntent.putExtra(Intent.EXTRA_TEXT, content);
		try {
			me.startActivity(mailIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	static public void postNotification(int interval, String content) {
		if (me != null) {
			// Entries are stored as n0..n(count-1), each "millis\tcontent", ordered from latest to
			// soonest, with the count under key n.
			SharedPreferences pref = me.getSharedPreferences("local_notification.xml", MODE_PRIVATE);
			int NotifyNum = pref.getInt("n", 0);

			long when = System.currentTimeMillis() + interval * 1000L;

			int i = 0;
			// Finds the first stored entry earlier than the new time. E.g. stored 300, 200 and
			// when 250 gives i = 1; when 100 gives i = 2, the end.
			for (i = 0; i < NotifyNum; i++) {
				String notify = pref.getString("n" + i, null);

				if (notify == null || notify.length() < 10) {
					// invalid notify, notifies num not correct
					return;
				}

				long ntime = Long.parseLong(notify.split("\t")[0]);

				if (ntime < when) break;
			}

			Editor editor = pref.edit();

			// Shifts entries i..count-1 up by one to open slot i, working from the top down so
			// none is overwritten before it is copied.
			for (int j = NotifyNum; j > i; j--) {
				editor.putString("n" + j, pref.getString("n" + (j - 1), null));
			}
			editor.putString("n" + i, when + "\t" + content);
			editor.putInt("n", NotifyNum + 1);
			editor.putString("localClass", me.getClass().getName());
			editor.commit();

			// Only an insert at the end, the new soonest entry, schedules an alarm here.
			if (i == NotifyNum) {
				LocalNotificationReceiver.setAlarm(me, when, content, me.getClass().getName(), 0);
			}
		}
	}

	private void getAdId() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on its own thread; on any failure the trace is printed and adId is
					// simply never added.
					AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(me);
					String advertisingId = adInfo.getId();
					synchronized (VelverelActivity.class) {
						mDeviceInfo.put("adId", advertisingId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	static public void clearLocalNotification() {
		if (me != null) {
			AlarmManager am = (AlarmManager) me.getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(me, LocalNotificationReceiver.class);
			intent.setAction("lib.action.notify");
			// cancel matches a PendingIntent with the same receiver, action and request code 0,
			// regardless of extras.
			PendingIntent p = PendingIntent.getBroadcast(me, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(p);
			NotificationManager mNotificationManager = (NotificationManager) me.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
			SharedPreferences pref = me.getSharedPreferences("local_notification.xml", MODE_PRIVATE);
			int NotifyNum = pref.getInt("n", 0);
			Editor editor = pref.edit();
			// Removes every stored entry and the count, leaving the list empty for the next
			// postNotification.
			for (int i = 0; i < NotifyNum; i++) {
				editor.remove("n" + i);
			}
			editor.remove("n");
			editor.commit();
		}
	}

	// 0: no network, 1: mobile, 2: wifi, 3: other
	static public int checkNetworkState() {
		// ret only leaves 0 when there is an active network; any type other than mobile or wifi,
		// such as ethernet, gives 3.
		int ret = 0;
		ConnectivityManager conn = (ConnectivityManager) me.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = conn.getActiveNetworkInfo();
		if (ni == null) {
			ret = 0;
		} else {
			int ntype = ni.getType();
			if (ntype == ConnectivityManager.TYPE_MOBILE) {
				ret = 1;
			} else if (ntype == ConnectivityManager.TYPE_WIFI) {
				ret = 2;
			} else {
				ret = 3;
			}
		}
		return ret;
	}
	static public void showAlert(String title, String content, int button1, String button1Text, int button2, String button2Text) {
		new CSAlertView(me, title, content, button1, button1Text, button2, button2Text);
	}

	static public void showWebView(final String title, final String url, final String closeUrl) {
		if (me != null) {
			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CSWebView csw = new CSWebView(me, title, url, closeUrl);
					csw.show();
				}
			});
		}
	}

	static public void showAlertJson(String jsonString) {
		if (me != null) {
			try {
				// Expects title and buttons, plus either list (shown as selectable items) or msg;
				// a missing key throws JSONException, which is printed and no dialog is shown.
				JSONObject jsonObj = new JSONObject(jsonString);

				String title = jsonObj.getString("title");
				JSONArray buttons = jsonObj.getJSONArray("buttons");

				final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(me);
				alertBuilder.setTitle(title);
				if (jsonObj.has("list")) {
					JSONArray selects = jsonObj.getJSONArray("list");
					int size = selects.length();
					String[] items = new String[size];
					for (int i = 0; i < size; i++) {
						items[i] = selects.getString(i);
					}
					alertBuilder.setItems(items, me);
				} else {
					String message = jsonObj.getString("msg");
					alertBuilder.setMessage(message);
				}
				// Up to three buttons map to positive, negative and neutral; an empty buttons
				// array throws at getString(0).
				alertBuilder.setPositiveButton(buttons.getString(0), me);
				if (buttons.length() > 1) alertBuilder.setNegativeButton(buttons.getString(1), me);
				if (buttons.length() > 2) alertBuilder.setNeutralButton(buttons.getString(2), me);

				// The builder is filled on the calling thread, but the dialog is created and shown
				// on the UI thread.
				me.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog alert = alertBuilder.create();
						// With cancel and outside touch off, the dialog closes only through a
						// button or item, so a callback always follows.
						alert.setCancelable(false);
						alert.setCanceledOnTouchOutside(false);
						alert.show();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(DialogInterface  dialog, int which) {
		// which is the item index for a list, or the negative button constant for a button
		// (positive -1, negative -2, neutral -3), handed to native code on the GL thread.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				alertCallback(which);
			}
		});
	}

	// Reads "key:value" lines from assets/channel.txt
	public void readChannelInfo() {
		try
		{
			InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open("channel.txt"));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line="";
			String codeKey = "channelCode";
			String versionKey = "scriptVersion";
			String obbKey = "obbCheck";
			while((line = bufReader.readLine()) != null) {
				Log.e("channel", line);
				// E.g. "channelCode:12" gives 12; a value holding another colon keeps only its
				// first part, and a matching key with no colon throws, which stops reading the
				// rest of the file.
				String[] temp = line.split(":");
				if(codeKey.equals(temp[0])) {
					mChannelCode = Integer.parseInt(temp[1]);
					Log.e("channel", temp[0] + " " + Integer.parseInt(temp[1]));
				}
				if(versionKey.equals(temp[0])) {
					mScriptVersion = Integer.parseInt(temp[1]);
					Log.e("channel", temp[0] + " " + Integer.parseInt(temp[1]));
				}

				if(obbKey.equals(temp[0])) {
					mObbCheck = temp[1];
					Log.e("channel", temp[0] + " " + temp[1]);
				}

			}
			bufReader.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Every result is handed on to StaticUtil with this activity after the default handling.
		StaticUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

}
