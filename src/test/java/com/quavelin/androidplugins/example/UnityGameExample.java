package com.quavelin.androidplugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quavelin.androidplugins.NativeDialogPlugin;
import com.quavelin.androidplugins.NotificationPlugin;
import com.quavelin.androidplugins.PedometerCallback;
import com.quavelin.androidplugins.PedometerPlugin;
import com.quavelin.androidplugins.PedometerService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does Unity's part in one short walk: the game's activity, its callback and its calls to the
 * plug-in. Robolectric stands for Android, and this class also does the system's part that
 * Robolectric leaves out: it builds the started service and feeds it sensor samples and fixes.
 * Run it on its own with: mvn -B -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	private static void Idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void PlayOneWalk() throws Exception {
		// What Unity's player sets before any script runs
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

		// The game script's Java proxy for the callback
		PedometerPlugin.SetPedometerCallback(new PedometerCallback() {
			@Override
			public void OnPedometerCalledUnityBack(int numSteps) {
				System.out.println("Callback to the game: " + numSteps);
			}
		});

		NativeDialogPlugin.Show("Ready?", "Your walk starts now.", "Go", "Later", "Menu");
		Idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();

		NotificationPlugin.TriggerNotification("Walk", "Counting your steps", game);
		NotificationPlugin.CancelNotification();

		// The device has an accelerometer and no step detector
		SensorManager sensors = (SensorManager)game.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);

		PedometerPlugin.ConfigAccelPedometer(1200, 50, 1.5f, 0f);
		PedometerPlugin.SetGPSMultiplierAndSpeed(1, 1.3f, 0.5f, 3, 1, 10, 0);
		PedometerPlugin.SetStepToCallback(5);
		System.out.println("StartCountingSteps: " + PedometerPlugin.StartCountingSteps());

		// The system starts the service that the plug-in asked for
		Intent started = shadowOf(game).getNextStartedService();
		ServiceController<PedometerService> service = Robolectric.buildService(PedometerService.class, started).create().startCommand(0, 1);
		PedometerPlugin.AddInstantToCallback(1);

		float[][] samples = { { 0, 0, 9.8f }, { 0, 9.8f, 0 }, { 0, 0, 9.8f }, { 0, 9.8f, 0 } };
		for (float[] sample : samples)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(sample).build());
		System.out.println("Steps from the accelerometer: " + PedometerPlugin.GetStepCounter());

		// Three GPS fixes two seconds apart, 1.6 m north each time
		LocationManager locations = (LocationManager)game.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(i * 1.6 / 110574.0);
			fix.setTime(i * 2000L);
			fix.setElapsedRealtimeNanos(i * 2000000000L);
			shadowOf(locations).simulateLocation(fix);
			Idle();
		}
		System.out.println("Steps with the GPS: " + PedometerPlugin.GetStepCounter() + ", GPS speed: " + PedometerPlugin.GetGPSSpeed() + " m/s");

		// The instant set one second after the start
		Thread.sleep(1200);

		PedometerPlugin.StopCountingSteps();
		service.destroy();
		System.out.println("Step counter after the stop: " + PedometerPlugin.GetStepCounter());

		System.out.println("Messages sent to Unity:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
			System.out.println("  " + item.msg);
	}
}
