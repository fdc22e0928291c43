/*
 * Posts, replaces and cancels the plug-in's notification and reads it back through Robolectric's
 * notification manager shadow. The first post is checked field by field, the second must take over
 * id 0, and CancelNotification must remove it.
 */
package com.quavelin.androidplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationPluginTest extends PluginTestCase {
	@Test
	public void PostsReplacesAndCancelsNotificationZero() {
		NotificationManager manager = (NotificationManager)m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);

		NotificationPlugin.TriggerNotification("Walk done", "1000 steps", m_activity);

		// TriggerNotification posts under id 0.
		Notification posted = notifications.getNotification(0);
		assertEquals("Walk done", shadowOf(posted).getContentTitle());
		assertEquals("1000 steps", shadowOf(posted).getContentText());
		assertEquals(R.drawable.notif_icon, posted.getSmallIcon().getResId());
		// The sound must be set, and the vibrate and auto-cancel bits are masked out of defaults
		// and flags.
		assertNotNull(posted.sound);
		assertEquals(Notification.DEFAULT_VIBRATE, posted.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals(Notification.FLAG_AUTO_CANCEL, posted.flags & Notification.FLAG_AUTO_CANCEL);
		// The tap intent brings back the game's activity, cleared to the top, rather than starting
		// a new one.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(m_activity.getClass().getName(), tap.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
		// A channel of importance none would block it from API 26 on.
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(posted.getChannelId()).getImportance());

		NotificationPlugin.TriggerNotification("New record", "2000 steps", m_activity);

		// Still one notification: the second post replaced the first under id 0.
		assertEquals(1, notifications.size());
		assertEquals("New record", shadowOf(notifications.getNotification(0)).getContentTitle());

		// Cancelling leaves nothing under id 0.
		NotificationPlugin.CancelNotification();

		assertNull(notifications.getNotification(0));
	}
}
