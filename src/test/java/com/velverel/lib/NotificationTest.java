/*
 * Checks the local notification queue in local_notification.xml: posts are stored so the earliest
 * fires first, each fired alarm shows its notification and schedules the next, and clearing drops
 * the alarms, the shown notifications and the stored entries.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationTest extends TestHost {
	private SharedPreferences prefs() {
		return activity.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	// The alarm goes off; the notification it shows has the id num.
	private Notification fire(int num) {
		// Exactly one alarm must be pending before each firing, since setAlarm keeps only one.
		ShadowAlarmManager alarms = alarms();
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Idling delivers the broadcast, so onReceive has posted the notification before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(num);
	}

	@Test
	public void earliestFiresFirstThenTheNext() throws Exception {
		start(true);
		// Posted out of order with first arguments 300, 100 and 200; the stored list runs from
		// latest to earliest, n0 a, n1 c, n2 b, and the alarm is set for b.
		VelverelActivity.postNotification(300, "a");
		VelverelActivity.postNotification(100, "b");
		VelverelActivity.postNotification(200, "c");
		assertEquals(3, prefs().getInt("n", 0));
		String b = prefs().getString("n2", null);
		assertTrue(prefs().getString("n0", null).endsWith("\ta") && prefs().getString("n1", null).endsWith("\tc") && b.endsWith("\tb"));
		assertEquals(Long.parseLong(b.split("\t")[0]), alarms().peekNextScheduledAlarm().triggerAtTime);

		String[] contents = { "b", "c", "a" };
		// Each firing posts notification num, and the receiver gives the next alarm num + 1, so
		// the ids run 0, 1, 2 in time order.
		for (int num = 0; num < 3; num++) {
			Notification notification = fire(num);
			assertEquals(contents[num], notification.extras.getString(Notification.EXTRA_TEXT));
			// The title is the app label, and a tap opens VelverelActivity.
			assertEquals("Velverel", notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals(VelverelActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		// After the last firing the count is 0 and no alarm is set.
		assertEquals(0, prefs().getInt("n", -1));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void clearCancelsEverything() throws Exception {
		start(true);
		VelverelActivity.postNotification(100, "a");
		VelverelActivity.postNotification(200, "b");
		// One notification is shown and one alarm is pending when clear runs.
		fire(0);
		VelverelActivity.clearLocalNotification();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		assertFalse(prefs().contains("n") || prefs().contains("n0"));
	}
}
