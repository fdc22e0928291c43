/*
 * Feeds GPS fixes to the running service through the PluginTestCase helpers and checks the steps,
 * speed and callbacks of 1 they give. Every test sets multiplier 1 and the [0.5, 3] m/s limits
 * through ConfigGPS before it starts counting, and the timer cases wait on real time.
 */
package com.quavelin.androidplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class GpsTest extends PluginTestCase {
	@Before
	public void TargetOutOfReach() {
		// Keeps the step-target callback of 0 out of reach, so m_callbacks holds only GPS
		// callbacks.
		PedometerPlugin.SetStepToCallback(100000);
	}

	/**
	 * Multiplier 1, speed limits [0.5, 3] m/s, no distance filter.
	 */
	private void ConfigGPS(float stepsPerMetre, float reviewSecs) {
		PedometerPlugin.SetGPSMultiplierAndSpeed(1, stepsPerMetre, 0.5f, 3, reviewSecs, 10, 0);
	}

	private float RequestedDistanceFilter() {
		return shadowOf(LocationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters();
	}

	@Test
	public void FixesAddStepsPerMetreAndAReviewOutsideTheLimitsCallsBackOne() {
		ConfigGPS(2, 1);
		StartCounting(true);

		Fix(0, 0);
		double walked = Fix(1.8, 2);
		assertEquals((int)(2 * walked), PedometerPlugin.GetStepCounter());
		assertEquals(walked / 2, PedometerPlugin.GetGPSSpeed(), 1e-4);
		assertEquals(Collections.emptyList(), m_callbacks);

		// 0.4 m in 2 s is 0.2 m/s, under 0.5, so the review calls back 1, yet the steps still
		// count.
		double crept = Fix(0.4, 4);
		assertEquals(crept / 2, PedometerPlugin.GetGPSSpeed(), 1e-4);
		assertEquals(Arrays.asList(1), m_callbacks);
		assertEquals((int)(2 * (walked + crept)), PedometerPlugin.GetStepCounter());
	}

	@Test
	public void SpeedChangesOverHalfAMetrePerSecondSquaredAreClamped() {
		ConfigGPS(10, 1);
		StartCounting(true);

		Fix(0, 0);
		// 10 m in 2 s would be 5 m/s but is held to 1.0 m/s, so only 2 m count: 20 steps at 10 per
		// metre.
		Fix(10, 2);
		assertEquals(1.0f, PedometerPlugin.GetGPSSpeed(), 0);
		assertEquals(20, PedometerPlugin.GetStepCounter());

		Fix(0, 3);
		assertEquals(25, PedometerPlugin.GetStepCounter());
	}

	@Test
	public void TheSpeedIsTheAverageOverTheReviewWindow() {
		ConfigGPS(0, 3);
		StartCounting(true);

		Fix(0, 0);
		// With 0 steps per metre only the speed moves: it stays 1.5 m/s up to the fix at 3 s, and
		// at 4 s it is 1.2 m over 4 s, 0.3 m/s.
		double walked = Fix(0.4, 1) + Fix(0.2, 2) + Fix(0.4, 3);
		assertEquals(1.5f, PedometerPlugin.GetGPSSpeed(), 0);

		walked += Fix(0.2, 4);
		assertEquals(walked / 4, PedometerPlugin.GetGPSSpeed(), 1e-4);
	}

	@Test
	public void AFixWithNoElapsedTimeIsDiscarded() {
		ConfigGPS(1, 1);
		StartCounting(true);

		Fix(0, 5);
		// This fix has the same time as the last one, so it adds no steps and leaves the speed at
		// 1.5 m/s.
		Fix(5, 5);

		assertEquals(0, PedometerPlugin.GetStepCounter());
		assertEquals(1.5f, PedometerPlugin.GetGPSSpeed(), 0);
	}

	@Test
	public void ANewDistanceFilterRestartsTheUpdatesOnlyWhileAFixIsHeld() {
		ConfigGPS(1, 1);
		StartCounting(true);

		// With no fix held yet, the 7 m filter leaves the request at 0.
		PedometerPlugin.SetGPSMultiplierAndSpeed(1, 1, 0.5f, 3, 1, 10, 7);
		assertEquals(0, RequestedDistanceFilter(), 0);

		Fix(0, 0);
		PedometerPlugin.SetGPSMultiplierAndSpeed(1, 1, 0.5f, 3, 1, 10, 5);
		assertEquals(5, RequestedDistanceFilter(), 0);

		Fix(6, 2);
		assertEquals(0, PedometerPlugin.GetStepCounter());
	}

	@Test
	public void NoFixWithinTheReviewIntervalSetsATokenSpeedAndCallsBackOne() throws Exception {
		ConfigGPS(0, 1);
		StartCounting(true);

		// With no fix inside the 1 s review, the watchdog calls back 1 within the 2.5 s wait.
		AwaitCallbacks(1, 2500);

		assertEquals(Arrays.asList(1), m_callbacks);
		assertEquals(0.001f, PedometerPlugin.GetGPSSpeed(), 0);
	}

	@Test
	public void AfterAFixTheWatchdogWaitsFourReviewIntervals() throws Exception {
		ConfigGPS(0, 1);
		StartCounting(true);

		Fix(0, 0);
		double walked = Fix(1.6, 2);
		// 1.5 s is under four 1 s intervals, so there is no callback yet and the speed is kept.
		Thread.sleep(1500);

		assertEquals(Collections.emptyList(), m_callbacks);
		assertEquals(walked / 2, PedometerPlugin.GetGPSSpeed(), 1e-4);
	}
}
