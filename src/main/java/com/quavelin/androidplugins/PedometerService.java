/*
 * Counts steps in a sticky foreground service, using the hardware step detector when the device
 * reports one and otherwise comparing successive accelerometer vectors, and passes each step and
 * each inactivity timeout to PedometerPlugin. Static fields hold the running instance and a chain
 * of timers: ScheduleTimerCallbacks arms the first delay from an array of instants, and each timer
 * task fires the plugin callback and schedules the gap to the next instant until a negative entry
 * ends the chain. onStartCommand publishes the instance and registers the sensor once; onDestroy
 * unregisters, cancels the timers and, unless a definitive stop was set, broadcasts a restart
 * action.
 */
package com.quavelin.androidplugins;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class PedometerService extends Service implements SensorEventListener {
	/**
	 * Set in onStartCommand and cleared in onDestroy or by a definitive stop; scheduling and timer
	 * tasks do nothing while it is null.
	 */
	private static PedometerService s_currentInstance = null;
	private static Timer s_timer;
	private static TimerTask s_timerTask;
	/**
	 * Millisecond instants read until the first negative entry; the first is a delay from
	 * scheduling, and each later one is turned into a gap by subtracting the one before it.
	 */
	private static int[] s_instantsToCallback;
	/**
	 * Index of the next entry to schedule, one past the instant whose timer is pending.
	 */
	private static int s_nextInstantToCallback;
	/**
	 * Status logging backs off from this value, doubling after each log up to the maximum below.
	 */
	private static int s_baseServiceStatusLogInterval = 15 * 1000; // ms
	private static int s_maxServiceStatusLogInterval = 30 * 60 * 1000; // ms
	private static boolean s_isDefinitiveStop = false;
	
	public static final String TAG = "[PedometerPlugin]";
	static public PedometerService GetCurrentInstance () { return s_currentInstance; }
	
	// Accel based step detection state variables:
	
	private float m_prevAccelX = 0.0f, m_prevAccelY = 0.0f, m_prevAccelZ = 0.0f;
	private SensorManager m_sensorManager = null;
	private Sensor m_sensor = null;
	
	/**
	 * Accelerometer readings are ignored until the minimum step interval has passed since this
	 * time, and inactivity is measured from it.
	 */
	private long m_lastStepTime = 0;
	private long m_lastServiceStatusLogTime = 0;
	/**
	 * With the doubling in onSensorChanged this runs 15000, 30000, 60000 ms and so on, capped at
	 * 1800000 ms.
	 */
	private long m_serviceStatusLogInterval = s_baseServiceStatusLogInterval; // ms
			
	/**
	 * 
	 * SetDefinitiveStop
	 * When set this will make this service not relaunch itself again
	 * when onDestroy method is called.
	 * 
	 * @param isDefinitiveStop 
	 * 
	 */
	static public void SetDefinitiveStop(boolean isDefinitiveStop) {
		// onDestroy reads this to decide whether to broadcast a restart.
		s_isDefinitiveStop = isDefinitiveStop;
		if (isDefinitiveStop) {
			// Clearing the instance makes pending timer tasks and later ScheduleTimerCallbacks
			// calls do nothing.
			s_currentInstance = null;
		}
	}

	/**
	 * As a static synchronized method this locks PedometerService.class, the same lock the timer
	 * task takes.
	 */
	static synchronized public void ScheduleTimerCallbacks(int[] instantsToCallback) {
		if (s_currentInstance != null) {
			
			s_instantsToCallback = instantsToCallback;
			s_nextInstantToCallback = 0;
			
			// Cancelling any earlier timer and task drops a chain still pending, so a single chain
			// runs.
			if (s_timer != null) {
				if (s_timerTask != null) {
					s_timerTask.cancel();
					s_timerTask = null;
				}
				s_timer.cancel();
				s_timer = null;
			}
			
			s_timer = new Timer();
			s_timerTask = s_currentInstance.new CallbackOnInstantsToCallbackTask();
			
			// A negative first entry leaves the new timer empty. For {1000, 3000, -1} the task
			// fires at 1000 ms, then 2000 ms later, then the -1 ends the chain.
			if (s_instantsToCallback[s_nextInstantToCallback] >= 0)
				s_timer.schedule(s_timerTask, s_instantsToCallback[s_nextInstantToCallback++]);
		}
	}

	private class CallbackOnInstantsToCallbackTask extends TimerTask {
		@Override
		public void run () {
			// ScheduleTimerCallbacks holds the same lock, so it never resets the state mid-run.
			synchronized (PedometerService.class) {
				if (s_currentInstance != null) {
				
					PedometerPlugin.GetInstance().OnInstantSetToCallbackReached();
				
					// The index already points past the instant that just fired, so this entry is
					// the next one and index minus one is the current one.
					if (s_instantsToCallback[s_nextInstantToCallback] >= 0) {
						// For {1000, 3000, -1} with the index at 1 this gives 3000 - 1000 = 2000
						// ms.
						int nextInstantDelta =
								s_instantsToCallback[s_nextInstantToCallback] -
								s_instantsToCallback[s_nextInstantToCallback - 1];
											
						++s_nextInstantToCallback;
					
						// java.util.Timer allows cancel from inside its own task; the running task
						// finishes, and a new Timer carries the next delay.
						if (s_timerTask != null) {
							s_timerTask.cancel();
							s_timerTask = null;
						}
					
						if (s_timer != null) {
							s_timer.cancel();
							s_timer = null;
						}
					
						s_timer = new Timer();
						s_timerTask = new CallbackOnInstantsToCallbackTask();
						s_timer.schedule(s_timerTask, nextInstantDelta);
					}
				}
			}
		}
	}
	
	// Service lifecycle overrides
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// Published on every start command so the static scheduling methods find the instance.
		s_currentInstance = this;
		
		UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "PedometerService.onStartCommand");
				
		// With the last log time at 15000 rather than a clock time, the first accelerometer
		// reading that passes the step gate logs a status message.
		m_lastServiceStatusLogTime = s_baseServiceStatusLogInterval;
		m_lastStepTime = System.currentTimeMillis();
		
		// Repeat start commands reach the same instance; this check keeps sensor registration, the
		// foreground notification and OnPedometerServiceStart to the first one.
		if (m_sensorManager == null) {
	
			s_isDefinitiveStop = false;
			
			m_sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			
			if (IsStepDetectorSensorAvailable()) {
				m_sensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
				m_sensorManager.registerListener(this, m_sensor, SensorManager.SENSOR_DELAY_NORMAL);
				UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "Using the Step Detector Sensor Pedometer.");
			}
			else{
				m_sensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				// registerListener takes a sampling period in microseconds, so a rate of 50 per
				// second gives 1000000 / 50 = 20000.
				m_sensorManager.registerListener(this, m_sensor, 1000000 / PedometerPlugin.GetInstance().GetAccelSamplingRate());
				UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "Using the Accelerometer based Pedometer.");
			}
			
			Notification mainNotification =
					NotificationPlugin.GetInstance()._TriggerNotification(1112, "Silent Streets", "Detecting your steps", true, this);
			// If startForeground throws, the error is sent to Unity and the service keeps running
			// without foreground status.
			try{
				startForeground(1112, mainNotification);
			}
			catch(Exception e) {
				UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", e.toString());
			}
			
			PedometerPlugin.GetInstance().OnPedometerServiceStart();
		}
		
		// START_STICKY asks the system to recreate the service after it is killed, calling
		// onStartCommand again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		PedometerPlugin.GetInstance().OnPedometerServiceDestroy();
		
		UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "PedometerService.onDestroy");
		
		// Relies on onStartCommand having created the sensor manager.
		m_sensorManager.unregisterListener(this);
		
		NotificationPlugin.GetInstance()._CancelNotification(1112);
		
		if (s_timer != null) {
			s_timer.cancel();
			s_timer = null;
			s_timerTask = null;
		}
		
		// Without a definitive stop the service broadcasts the RestartPedometer action so it can
		// be started again.
		if (!s_isDefinitiveStop) {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "PedometerService.onDestroy: Set RestartPedometer");
			Intent broadcastIntent = new Intent("com.quavelin.androidplugins.RestartPedometer");
			sendBroadcast(broadcastIntent);
		}
		
		s_currentInstance = null;
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public PedometerService() {
		super();
	}
	
	// Step detection from the step detector sensor or the accelerometer
	@Override
	public void onSensorChanged(SensorEvent event) {
					
		if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
			// Each value in a step detector event stands for one step, so the array length is the
			// count.
			int numSteps = event.values.length;
			PedometerPlugin.GetInstance().OnStepDetected(numSteps);
		}
		else {
			long curTime = System.currentTimeMillis();
			
			// Only process accel reads if we can count a new step:
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && curTime - m_lastStepTime >= PedometerPlugin.GetInstance().GetMinStepInterval()) {
				
				float freebodyAccelX = event.values[0];
				float freebodyAccelY = event.values[1];
				float freebodyAccelZ = event.values[2];
				
				float dotMagnitude = m_prevAccelX * freebodyAccelX + m_prevAccelY * freebodyAccelY + m_prevAccelZ * freebodyAccelZ;
				float modMagnitude = (float)Math.abs(
							Math.sqrt(
									m_prevAccelX * m_prevAccelX + m_prevAccelY * m_prevAccelY + m_prevAccelZ * m_prevAccelZ));
				modMagnitude *= (float)Math.abs(
							Math.sqrt(
									freebodyAccelX * freebodyAccelX + freebodyAccelY * freebodyAccelY + freebodyAccelZ * freebodyAccelZ));
				
				// Product of magnitudes over the dot product is 1 / cos of the angle between
				// vectors: same direction gives 1, 60 degrees gives 2, opposite directions give a
				// negative value, and a zeroed previous vector gives 0 / 0 = NaN, which fails the
				// comparison.
				float threshold =  modMagnitude / dotMagnitude;
										
				if (threshold >= PedometerPlugin.GetInstance().GetStepThreshold()) {
					// Zeroing makes the next reading produce NaN, so it becomes the new reference
					// instead of counting a step.
					m_prevAccelX = 0.0f;
					m_prevAccelY = 0.0f;
					m_prevAccelZ = 0.0f;
					
					m_lastStepTime = System.currentTimeMillis();
					UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "PedometerService: **** STEP DETECTED ****");
					
					PedometerPlugin.GetInstance().OnStepDetected(1);
				}
				else{
					m_prevAccelX = freebodyAccelX;
					m_prevAccelY = freebodyAccelY;
					m_prevAccelZ = freebodyAccelZ;
				}
				
				if (curTime - m_lastServiceStatusLogTime > m_serviceStatusLogInterval) {
					UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "PedometerService.onSensorChanged");
					m_lastServiceStatusLogTime = curTime;
					
					m_serviceStatusLogInterval *= 2;
					
					if (m_serviceStatusLogInterval > s_maxServiceStatusLogInterval)
						m_serviceStatusLogInterval = s_maxServiceStatusLogInterval;
				}
				
				long timeSinceLastStep = curTime - m_lastStepTime;
				// Checked only on accelerometer readings that pass the step gate, and repeated on
				// each of them until a step resets the time.
				if (timeSinceLastStep > PedometerPlugin.GetInstance().GetMaxAllowedInactivity()) {
					UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "PedometerService: ---- MAX INACTIVITY REACHED ----");
					PedometerPlugin.GetInstance().OnMaxAllowedInactivity();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged (Sensor sensor, int accuracy) {
	}
	
	/**
	 * 
	 * IsStepDetectorSensorAvailable
	 * 
	 * Reports whether the device, running API level 19 or later, has the
	 * "android.hardware.sensor.stepdetector" system feature.
	 * 
	 * @return boolean
	 * 
	 */
	static public boolean IsStepDetectorSensorAvailable() {
	    boolean available = false;
	    
	    final int currentapiVersion = Build.VERSION.SDK_INT;
		
		// Returns false when there is no current Unity activity or its package manager is null,
		// whatever the device supports.
		Context ctx = UnityPlayer.currentActivity;
		if (ctx != null) {
			PackageManager packageManager = ctx.getPackageManager();
			if (packageManager != null && (currentapiVersion >= Build.VERSION_CODES.KITKAT)) {
				available = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
			}
		}
		
	    return available;
	}
}
