/*
 * Handles the single scheduled alarm: onReceive builds a notification from the extras that
 * setAlarm put into the broadcast, posts it under id num, then pops the fired entry from the list
 * in the local_notification.xml prefs and schedules the next one. The list keeps its count under
 * "n" and entries "time\tcontent" under "n0" up to n(count-1), with the earliest at the highest
 * index. setAlarm cancels and resets one PendingIntent, so at most one alarm is pending through
 * it.
 */
package com.velverel.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

// Shows the notification whose alarm fired, then moves the alarm to the next pending one.
public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// num is both the notification id and the request code of the tap PendingIntent, so each
		// fired entry gets its own id and its own tap intent.
		int num = intent.getIntExtra("num", 0);
		Intent open = new Intent();
		// Tapping opens the activity class named by the extra, inside this app's package.
		open.setClassName(context, intent.getStringExtra("class"));
		Notification notification = new Notification.Builder(context)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("content"))
				.setSmallIcon(intent.getIntExtra("icon_share", 0))
				.setWhen(intent.getLongExtra("when", 0))
				.setContentIntent(PendingIntent.getActivity(context, num, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(num, notification);

		// The entry that fired is the earliest, so the last one. The one before it is next.
		SharedPreferences pref = context.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
		// Example: after three posts the count is 3; the fired entry n2 is removed, n becomes 2,
		// and n1 is set as the next alarm with num + 1.
		int NotifyNum = pref.getInt("n", 0);
		if (NotifyNum > 0) {
			NotifyNum--;
			pref.edit().remove("n" + NotifyNum).putInt("n", NotifyNum).commit();
			// When the list is now empty, no alarm is set again.
			if (NotifyNum > 0) {
				// Splits at the first tab only, so the content may itself contain tabs; next[0] is
				// the wall-clock trigger time that RTC_WAKEUP expects.
				String[] next = pref.getString("n" + (NotifyNum - 1), null).split("\t", 2);
				setAlarm(context, Long.parseLong(next[0]), next[1], pref.getString("localClass", null), num + 1);
			}
		}
	}

	// Keeps the single alarm on the entry due at time when, replacing the one set before.
	static void setAlarm(Context context, long when, String content, String className, int num) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.setAction("lib.action.notify");
		intent.putExtra("content", content);
		intent.putExtra("when", when);
		intent.putExtra("class", className);
		intent.putExtra("num", num);

		// If the package is not found, title and icon are left out of the extras, and onReceive
		// then reads null and 0 for them.
		try {
			PackageManager pm = context.getApplicationContext().getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
			intent.putExtra("title", (String) pm.getApplicationLabel(info));
			intent.putExtra("icon_share", info.icon);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Same action, component and request code 0 as in clearLocalNotification, so both
		// resolve to one PendingIntent. Extras do not affect matching, and
		// FLAG_UPDATE_CURRENT replaces them.
		PendingIntent p = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Cancelling first drops the earlier alarm on this PendingIntent before the new trigger
		// time is set.
		am.cancel(p);
		am.set(AlarmManager.RTC_WAKEUP, when, p);
	}
}
