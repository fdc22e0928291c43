package com.quavelin.androidplugins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does Unity's part (the activity and the game's callback) and the system's part (the started
 * service, sensor events and location fixes) around the plug-in. The plug-in's singletons outlive a
 * test in Robolectric's sandbox, so each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {
	protected Activity m_activity;
	protected final List<Integer> m_callbacks = Collections.synchronizedList(new ArrayList<>());
	protected ServiceController<PedometerService> m_service;
	private Sensor m_sensor;
	private Location m_lastFix;
	private int m_fixCount = 0;

	@Before
	public void SetUpUnity() throws Exception {
		ResetStatics();
		m_activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = m_activity;
		shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		PedometerPlugin.SetPedometerCallback(m_callbacks::add);
	}

	@After
	public void StopTimers() throws Exception {
		((Timer)Get(PedometerPlugin.GetInstance(), "m_timer")).cancel();
		ResetStatics();
	}

	private static void ResetStatics() throws Exception {
		Timer timer = (Timer)Get(PedometerService.class, "s_timer");
		if (timer != null)
			timer.cancel();
		for (String name : new String[] { "s_currentInstance", "s_timer", "s_timerTask", "s_instantsToCallback" })
			Set(PedometerService.class, name, null);
		Set(PedometerService.class, "s_isDefinitiveStop", false);
		Set(PedometerPlugin.class, "s_instance", null);
		Set(NotificationPlugin.class, "s_instance", null);
		Set(NativeDialogPlugin.class, "s_instance", null);
	}

	private static Field Find(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object Get(Object owner, String name) throws Exception {
		return owner instanceof Class ? Find((Class<?>)owner, name).get(null) : Find(owner.getClass(), name).get(owner);
	}

	private static void Set(Class<?> type, String name, Object value) throws Exception {
		Find(type, name).set(null, value);
	}

	/**
	 * Starts counting as the game does, then builds the service the plug-in asked for, as the
	 * system would. Returns what StartCountingSteps returned.
	 */
	protected int StartCounting(boolean withStepDetector) {
		int sensorType = withStepDetector ? Sensor.TYPE_STEP_DETECTOR : Sensor.TYPE_ACCELEROMETER;
		m_sensor = ShadowSensor.newInstance(sensorType);
		shadowOf(SensorManager()).addSensor(m_sensor);
		shadowOf(m_activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, withStepDetector);

		int mode = PedometerPlugin.StartCountingSteps();
		Intent started = shadowOf(m_activity).getNextStartedService();
		m_service = Robolectric.buildService(PedometerService.class, started).create().startCommand(0, 1);
		return mode;
	}

	protected SensorManager SensorManager() {
		return (SensorManager)m_activity.getSystemService(Context.SENSOR_SERVICE);
	}

	protected LocationManager LocationManager() {
		return (LocationManager)m_activity.getSystemService(Context.LOCATION_SERVICE);
	}

	protected void SensorEvent(float... values) {
		shadowOf(SensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(m_sensor).setValues(values).build());
	}

	/**
	 * Sends a GPS fix metresNorth of the previous one, taken atSecs, and returns the distance
	 * between the two as Android measures it.
	 */
	protected double Fix(double metresNorth, double atSecs) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude((m_lastFix == null ? 0 : m_lastFix.getLatitude()) + metresNorth / 110574.0);
		fix.setTime((long)(atSecs * 1000));
		// Apart on the system's clock, so the location service passes each one on.
		fix.setElapsedRealtimeNanos(++m_fixCount * 1000000000L);
		shadowOf(LocationManager()).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		double distance = m_lastFix == null ? 0 : fix.distanceTo(m_lastFix);
		m_lastFix = fix;
		return distance;
	}

	protected List<String> UnityMessages() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
			messages.add(item.msg);
		return messages;
	}

	/**
	 * Waits for the plug-in's timers, which run on real time.
	 */
	protected void AwaitCallbacks(int count, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (m_callbacks.size() < count && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
	}
}
