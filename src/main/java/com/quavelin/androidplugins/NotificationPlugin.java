/*
 * Posts and cancels a local notification for the Unity activity through one retained fragment
 * attached to that activity. TriggerNotification and CancelNotification both use notification id
 * 0, so a new notification replaces the one shown and cancelling removes it. _TriggerNotification
 * builds through CreateNotifBuilder, which registers a channel on API 26 and above. It posts
 * ringing, vibrating notifications itself but returns the silent pedometer variant unposted for
 * the caller to use.
 */
package com.quavelin.androidplugins;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import com.unity3d.player.UnityPlayer;

public class NotificationPlugin extends Fragment {

	public static final String TAG = "[NotificationPlugin]";

	/**
	 * Lazily created by GetInstance and never reset here.
	 */
	private static NotificationPlugin s_instance = null;

	public static void TriggerNotification(String title, String contextMessage, Context applicationContext) {
		GetInstance()._TriggerNotification(0, title, contextMessage, false, applicationContext);
	}

	public static void CancelNotification() {
		GetInstance()._CancelNotification(0);
	}

	// Returns the plugin fragment, adding it to the current activity on first use
	public static NotificationPlugin GetInstance() {
		if (s_instance == null) {
			s_instance = new NotificationPlugin();
			// The transaction commit is scheduled rather than immediate, so the fragment may not
			// be attached yet when this returns. The methods here use UnityPlayer.currentActivity
			// rather than the fragment's own activity.
			UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(s_instance, TAG).commit();
		}
		return s_instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment instance across activity recreation, such as on rotation.
		setRetainInstance(true);
	}

	@TargetApi(26)
	private Notification.Builder CreateNotifBuilder(String contentTitle, String contentText, int smallIconId, 
													PendingIntent contentIntent, Context applicationContext) 
	{
		Notification.Builder druidsBuilder;
		
		// From API 26 on, a notification must name a channel. Creating the same channel id again
		// on each call is accepted by the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			String channelName = "SilentStreets Background Service";
			String id = createNotificationChannel("ss_service", channelName, applicationContext);

			druidsBuilder =  new Notification.Builder(UnityPlayer.currentActivity, id);
		} else {
			druidsBuilder = new Notification.Builder(UnityPlayer.currentActivity);
		}

		druidsBuilder.
			setContentTitle(contentTitle).
			setContentText(contentText).
			setSmallIcon(smallIconId).
			setContentIntent(contentIntent);		
		
		return druidsBuilder;
	}

	public Notification _TriggerNotification(int notifId, String contentTitle, String contentText, 
		boolean pedometerNotif, Context applicationContext) 
	{
		UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "_TriggerNotification");
		Notification druidsNotification;

		Notification.Builder druidsBuilder;
		
		//Intent to launch unity player
		Intent intent = new Intent(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getClass());
		// Tapping the notification brings the running Unity activity to the front instead of
		// stacking a new instance of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent contentIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, 0, intent, 0);

		//Sound for the notification

		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		int smallIcon = R.drawable.notif_icon;
		
		UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "_TriggerNotification - sound. icon, intent set");
		
		druidsBuilder = CreateNotifBuilder(contentTitle, contentText, smallIcon, contentIntent, applicationContext);

		UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "_TriggerNotification - notif builder created");

		// Pedometer notifications stay after a tap and make no sound. The others ring and
		// disappear when tapped.
		if (pedometerNotif) {
			druidsBuilder.setAutoCancel(false);
		}
		else {
			//Set it to ring
			druidsBuilder.setSound(sound);
			druidsBuilder.setAutoCancel(true);
		}
		
		druidsNotification = druidsBuilder.build();
		

		UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "_TriggerNotification - built notification");
		if (pedometerNotif) {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "_TriggerNotification - returnin pedometer notification");
		}
		else {
			//Vibrate the device
			druidsNotification.defaults |= Notification.DEFAULT_VIBRATE; 		   
		
			NotificationManager druidsNotificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

			// Posting with an id that is already shown replaces that notification.
			druidsNotificationManager.notify(notifId, druidsNotification);

			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "_TriggerNotification - notify complete");
			// Posted notifications return null, so only the pedometer path hands the caller a
			// Notification.
			druidsNotification = null;
		}
			
		return druidsNotification;		
	}

	/**
	 * Cancelling an id that is not currently shown does nothing.
	 */
	public void _CancelNotification(int notifId) {
		NotificationManager druidsNotificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

		druidsNotificationManager.cancel(notifId);
	}

	@RequiresApi(26)
	private String createNotificationChannel (String id, String channelName, Context ApplicationContext) 
	{
		NotificationChannel chan = new NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_DEFAULT);
		chan.setLightColor(Color.BLUE);
		// Private visibility shows the notification on a secure lock screen but hides its content
		// there.
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);		

		NotificationManager service = (NotificationManager) ApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

		service.createNotificationChannel(chan);
		// The given id is returned unchanged, so the caller can pass it to Notification.Builder.
		return id;
	}
}
