/*
 * Drives the pedometer service through its accelerometer and step-detector paths and checks the
 * counter, callbacks of 0 and the service's lifecycle. StartCounting picks the sensor and returns
 * the mode, 1 for the accelerometer and 2 for the step detector. Events then reach the service's
 * listener, and starts and stops of the service are read from the activity's shadow.
 */
package com.quavelin.androidplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PedometerTest extends PluginTestCase {
	/**
	 * Earth's gravity in m/s², put on one axis of an accelerometer sample.
	 */
	private static final float GRAVITY = 9.8f;

	private void Steps(int count) {
		// One step-detector event per step; that sensor reports 1.0 for each step.
		for (int i = 0; i < count; i++)
			SensorEvent(1.0f);
	}

	private void AssertServiceStopped() {
		Intent stopped = shadowOf(m_activity).getNextStoppedService();
		assertEquals(PedometerService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void StartCountingRunsTheServiceInTheForegroundOnTheAccelerometer() {
		assertEquals(1, StartCounting(false));

		assertEquals(0, PedometerPlugin.GetStepCounter());
		PedometerService service = m_service.get();
		// 1112 is the id the service's foreground notification is posted under.
		assertEquals(1112, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(SensorManager()).hasListener(service, SensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
		assertEquals(1, shadowOf(LocationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, shadowOf(LocationManager()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
	}

	@Test
	public void AnAccelerometerTurnPastTheThresholdCountsAStepTimesTheMultiplier() {
		PedometerPlugin.ConfigAccelPedometer(1200, 50, 1.5f, 0f);
		PedometerPlugin.SetGPSMultiplierAndSpeed(2, 0, 0, 1000, 15, 10, 0);
		StartCounting(false);

		SensorEvent(0, 0, GRAVITY);
		// A tilt with gravity still on z counts nothing; moving gravity onto y counts one step,
		// times the multiplier 2.
		SensorEvent(0, 6, GRAVITY);
		assertEquals(0, PedometerPlugin.GetStepCounter());

		SensorEvent(0, GRAVITY, -2);
		assertEquals(2, PedometerPlugin.GetStepCounter());
	}

	@Test
	public void AccelerometerStepsCloserThanTheMinimumIntervalAreIgnored() throws Exception {
		PedometerPlugin.ConfigAccelPedometer(1200, 50, 1.5f, 0.5f);
		StartCounting(false);
		// 600 ms is longer than the 0.5 s minimum interval; of the two quick turns that follow,
		// only one counts.
		Thread.sleep(600);

		SensorEvent(0, 0, GRAVITY);
		SensorEvent(0, GRAVITY, 0);
		SensorEvent(0, 0, GRAVITY);
		SensorEvent(0, GRAVITY, 0);

		assertEquals(1, PedometerPlugin.GetStepCounter());
	}

	@Test
	public void EachStepDetectorEventCountsTimesTheMultiplier() {
		PedometerPlugin.SetGPSMultiplierAndSpeed(1.5f, 0, 0, 1000, 15, 10, 0);
		assertEquals(2, StartCounting(true));
		assertTrue(shadowOf(SensorManager()).hasListener(m_service.get(), SensorManager().getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)));

		Steps(3);

		// Three steps times 1.5 is 4.5, kept as 4.
		assertEquals(4, PedometerPlugin.GetStepCounter());
	}

	@Test
	public void ReachingTheStepTargetCallsBackZero() {
		PedometerPlugin.SetStepToCallback(2);
		StartCounting(true);

		Steps(1);
		assertEquals(Collections.emptyList(), m_callbacks);

		Steps(1);
		assertEquals(Arrays.asList(0), m_callbacks);
	}

	@Test
	public void EachInstantCallsBackZeroAndAnInstantOutOfOrderIsIgnored() throws Exception {
		StartCounting(true);

		// The 0 added after 1 is out of order and dropped, so instants 1 and 2 bring two callbacks
		// of 0, none of them within the first 500 ms.
		PedometerPlugin.AddInstantToCallback(1);
		PedometerPlugin.AddInstantToCallback(0);
		PedometerPlugin.AddInstantToCallback(2);
		Thread.sleep(500);
		assertEquals(Collections.emptyList(), m_callbacks);

		AwaitCallbacks(2, 3000);
		assertEquals(Arrays.asList(0, 0), m_callbacks);
	}

	@Test
	public void MaxInactivityOnTheAccelerometerStopsCountingAndCallsBackZero() throws Exception {
		PedometerPlugin.ConfigAccelPedometer(1, 50, 1.5f, 0f);
		StartCounting(false);
		// The 1.1 s wait passes the maximum inactivity of 1, so the next sample ends the count:
		// callback 0, counter -1 and the service stopped.
		Thread.sleep(1100);

		SensorEvent(0, 0, GRAVITY);

		assertEquals(Arrays.asList(0), m_callbacks);
		assertEquals(-1, PedometerPlugin.GetStepCounter());
		AssertServiceStopped();
	}

	@Test
	public void StopEndsTheServiceForGoodAndNegatesTheCounterOnce() {
		StartCounting(true);
		Steps(2);

		PedometerPlugin.StopCountingSteps();
		assertEquals(-2, PedometerPlugin.GetStepCounter());
		AssertServiceStopped();

		// A second stop and a later step both leave the negated count at -2.
		PedometerPlugin.StopCountingSteps();
		Steps(1);
		assertEquals(-2, PedometerPlugin.GetStepCounter());

		m_service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// After a definitive stop, destroying the service does not start it again.
		assertNull(shadowOf(m_activity).getNextStartedService());
	}

	@Test
	public void AServiceDestroyedWithoutAStopIsStartedAgain() {
		StartCounting(true);

		// Without a stop, the destroyed service asks to be started again.
		m_service.destroy();
		shadowOf(Looper.getMainLooper()).idle();

		Intent restarted = shadowOf(m_activity).getNextStartedService();
		assertEquals(PedometerService.class.getName(), restarted.getComponent().getClassName());
	}
}
