/*
 * Tracks device position through both the GPS and network providers and turns each pair of
 * consecutive fixes into a distance in meters and an elapsed time in seconds for PedometerPlugin.
 * Start registers two listeners, Stop removes them, and SetAccuracy restarts both when the
 * distance filter changes during tracking. Both listeners share m_lastLocation, so fixes from
 * either provider are chained together. Status and failures go as text to the Unity object
 * GameController through its LogNativeMessage method.
 */
package com.quavelin.androidplugins;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class LocationObserver {
	public static final String TAG = "[LocationObserver]";
	private LocationManager m_locationManager;

	/**
	 * Each provider gets its own instance, and Stop removes each one by reference, so these must
	 * be the instances registered in Start.
	 */
	private LocationListener m_locationListener = null;
	private LocationListener m_networkListener = null;

	/**
	 * Holds the previous fix from either provider. It is null until the first fix after Start and
	 * is cleared again by Stop.
	 */
	private Location m_lastLocation = null;

	/**
	 * Minimum time between updates in milliseconds, passed as minTime to requestLocationUpdates.
	 */
	private static final int MIN_LOCATION_UPDATE_INTERVAL = 1000;
	private float m_gpsAccuracyInMeters = 10.0f;
	/**
	 * Minimum movement in meters between updates. A value of 0 lets every fix through, limited
	 * only by the time interval.
	 */
	private int m_gpsDistanceFilter = 0;

	private class LocationListener implements android.location.LocationListener {
		public void onLocationChanged(Location location) {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "LocationListener:onLocationChanged: " + location);
			// The first fix has nothing to measure against, so it is only stored.
			if (m_lastLocation == null) {
				m_lastLocation = location;
			}
			else {
				// Gives the straight-line distance in meters. Fix times are in milliseconds, so
				// their difference is converted to seconds below.
				double totalDistance = location.distanceTo(m_lastLocation);
				long totalTimeInterval = location.getTime() - m_lastLocation.getTime();

				// Example: a fix 3.2 m from the previous one and taken 2500 ms after it reports
				// OnLocationUpdated(3.2, 2.5).
				PedometerPlugin.GetInstance().OnLocationUpdated(totalDistance, totalTimeInterval / 1000d);
				m_lastLocation = location;
			}
		}
		public void onProviderDisabled(String provider) {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "[WARNING] LocationListener: providerDisabled: " + provider);
		}
		public void onProviderEnabled(String provider) {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "LocationListener: providerEnabled: " + provider);
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "LocationListener: statusChanged" + provider);
		}
	}

	/**
	 * Stores the GPS accuracy and sets the distance filter for location updates.
	 * Restarts the updates if the distance filter changed while a location is being tracked.
	 * @param accuracyInMeters GPS accuracy in meters.
	 * @param distanceFilter Minimum distance between updates; negative values become 1.
	 */
	public void SetAccuracy(int accuracyInMeters, int distanceFilter) {
		m_gpsAccuracyInMeters = accuracyInMeters;

		boolean restart = false;

		// Example: SetAccuracy(5, -3) stores a filter of 1.
		if (distanceFilter < 0) { distanceFilter = 1; }

		// A restart happens only once a fix has arrived. If no fix has come in yet, the new filter
		// takes effect on the next Start.
		if (m_lastLocation != null && distanceFilter != m_gpsDistanceFilter) {
			restart = true;
		}

		m_gpsDistanceFilter = distanceFilter;

		if (restart) {
			// Stop then Start re-registers both providers with the new filter and begins a new fix
			// chain.
			Stop();
			Start();
		}
	}

	public void Start() {
		UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "LocationObserver.Start");

		// Stop removes only the listeners held in the fields, so call Stop before calling Start
		// again.
		m_locationManager = (LocationManager)UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);

		m_locationListener = new LocationListener();
		m_networkListener = new LocationListener();	

		m_lastLocation = null;

		// Each provider is requested in its own try block, so a missing permission or an absent
		// provider on one still leaves the other registered.
		try {
			m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_LOCATION_UPDATE_INTERVAL, m_gpsDistanceFilter, m_locationListener);
		}
		catch (SecurityException ex) {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "[WARNING] Fail to request location update from GPS_PROVIDER: " + ex);
		}
		catch (IllegalArgumentException ex) {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "[WARNING] GPS_PROVIDER Provider does not exist: " + ex);
		}

		try {
			m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_LOCATION_UPDATE_INTERVAL, m_gpsDistanceFilter, m_networkListener);
		}
		catch (SecurityException ex) {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "[WARNING] fail to request location update from NETWORK_PROVIDER: " + ex);
		}
		catch (IllegalArgumentException ex) {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "[WARNING] NETWORK_PROVIDER Provider does not exist: " + ex);
		}
	}

	public void Stop() {
		m_lastLocation = null;
		UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "LocationObserver.Stop");
		// This step is skipped when Start has never run.
		if (m_locationManager != null) {
			try {
				m_locationManager.removeUpdates(m_locationListener);
				m_locationManager.removeUpdates(m_networkListener);
			} 
			catch (SecurityException ex) {
				UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "[WARNING] Failed to remove location listners: " + ex);
			}
		}
	}

	/**
	 * Prefers the GPS fix and falls back to the network one. Returns null when neither has a fix
	 * or the lookup throws. Needs m_locationManager to have been set by Start.
	 */
	private Location GetLastKnownLocation() {
		Location result = null;
		try {
			result = m_locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (result == null) {
				//try to retrieve the location from the NETWORK_PROVIDER
				result = m_locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} 
		catch (SecurityException ex) {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "Failed to request initial location: " + ex);
		} 
		catch (IllegalArgumentException ex) {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "Provider does not exist: " + ex);
		}
		return result;
	}
}
