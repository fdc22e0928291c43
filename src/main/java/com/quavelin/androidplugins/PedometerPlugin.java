/*
 * Counts steps for Unity through one retained, headless Fragment that Unity drives by static
 * calls. Steps come from the pedometer service through OnStepDetected, scaled by the multiplier,
 * and from location updates through OnLocationUpdated, as distance times steps per meter. Both
 * feed UpdateStepCounter, which calls Unity back once the target step number is reached. Location
 * updates also clamp acceleration, review average speed against configured limits and rearm a
 * Timer watchdog that fires when updates stop. A negative step counter means not counting:
 * _StartCountingSteps sets it to 0 and _StopCountingSteps negates it.
 */
package com.quavelin.androidplugins;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class PedometerPlugin extends Fragment
{
	/**
	 * Capacity of the instants array; once every slot is filled, further instants are silently not
	 * stored.
	 */
	public static final int MAX_N_OF_INSTANTS_TO_CALLBACK = 100;

    public static final String TAG = "[PedometerPlugin]";
	/**
	 * Created lazily by GetInstance and shared by every static entry point.
	 */
	private static PedometerPlugin s_instance = null;

	//Pedometer Config
    private boolean m_isUsingStepDetector = false;
	/**
	 * Milliseconds (20 minutes by default); ConfigAccelPedometer sets it from seconds.
	 */
	private int     m_maxAllowedInactivity = 20 * 60000;
	private int     m_accelSamplingRate = 30;
	private float   m_stepThreshold = 1.22f; // magnitude used to detect step
	private long    m_minStepInterval = 300; // in ms
    private int     m_accelMaxBatchDelay = 0;
    private int     m_stepDetectorMaxBatchDelay = 0;
    /**
     * Non-null only while a counting session started here is active, so several methods use it as
     * the session flag.
     */
    private Intent  m_serviceIntent;

    //Step Counter
    private float   m_stepCounter = -1;
	/**
	 * With the default of -1, every counter update made while counting already meets the target
	 * and triggers the callback.
	 */
	private int     m_finalStepNumber = -1;
	/**
	 * Millisecond offsets after start, where -1 marks an empty slot; _StartCountingSteps resets
	 * all slots to -1.
	 */
	private int[] m_timeInstantsToCallback = new int[MAX_N_OF_INSTANTS_TO_CALLBACK];
	private PedometerCallback m_pedometerCallback = null;

	//GPS Speed
    private float  m_gpsSpeed = 0.0f;
    /**
     * Meters summed from the possibly clamped location distances; _StartCountingSteps does not
     * reset it.
     */
    private float  m_gpsDistanceSinceStart = 0;
    private float  m_gpsStepCounterMultiplier = 1; // speed multiplier
    private float  m_gpsStepCounterSpeed = 0; // steps added per 1m walked
    private float  m_gpsConfigSpeedMinReviewInterval = 15; // min seconds between each speed review
    private float  m_gpsConfigMinSpeed = 0; // speed config
    private float  m_gpsConfigMaxSpeed = 1000; // speed config
    /**
     * Speed of the previous accepted update in m/s, the base for the acceleration clamp.
     */
    private double m_lastLocationSpeed = 0;
	/**
	 * Window accumulators for the periodic speed review, zeroed after each review.
	 */
	private double m_totalTimeIntervalSinceLastReview = 0, m_totalDistanceSinceLastReview = 0;
	private LocationObserver m_locationObserver = null;
	/**
	 * One Timer thread, with at most one pending watchdog tracked through m_timerTask.
	 */
	private Timer m_timer;
	private TimerTask m_timerTask;

	/***************************
	 **** UNITY INTERFACES *****
	 ***************************/

	public static int StartCountingSteps()
	{
		// Returns 1 for GPS-only mode or 2 when a step detector sensor is available.
		return PedometerPlugin.GetInstance()._StartCountingSteps();
	}

	public static void StopCountingSteps()
	{
		PedometerPlugin.GetInstance()._StopCountingSteps();
	}

	public static int GetStepCounter()
	{
		return PedometerPlugin.GetInstance()._GetStepCounter();
	}

	public static float GetGPSSpeed()
	{
		// The last reviewed average speed: 1.5 right after start and 0.001 after a watchdog
		// timeout.
		return PedometerPlugin.GetInstance().m_gpsSpeed;
	}

	// Config steps using accelerometer
    public static void ConfigAccelPedometer(int maxAllowedInactivityInSecs, int accelSamplingRate, float stepThreshold, float minStepInterval)
    {
    	// Seconds to milliseconds, for example 90 becomes 90000.
    	PedometerPlugin.GetInstance().m_maxAllowedInactivity = maxAllowedInactivityInSecs * 1000;
    	PedometerPlugin.GetInstance().m_accelSamplingRate = accelSamplingRate;
    	PedometerPlugin.GetInstance().m_stepThreshold = stepThreshold;
    	// Truncates to whole milliseconds, for example 0.35 s becomes 350.
    	PedometerPlugin.GetInstance().m_minStepInterval = (int)(minStepInterval * 1000);
    }

    // Config steps to be added for each location update (also allowing for speed limitation)
    public static void SetGPSMultiplierAndSpeed(float stepCounterMultiplier, float stepsToAddPerWalkedMeter, float configMinSpeed, float configMaxSpeed, float configSpeedMinReviewInterval, int accuracyInMeters, int distanceFilter)
    {
    	PedometerPlugin.GetInstance().m_gpsStepCounterMultiplier = stepCounterMultiplier;
    	PedometerPlugin.GetInstance().m_gpsStepCounterSpeed = stepsToAddPerWalkedMeter;
    	PedometerPlugin.GetInstance().m_gpsConfigMinSpeed = configMinSpeed;
    	PedometerPlugin.GetInstance().m_gpsConfigMaxSpeed = configMaxSpeed;
    	PedometerPlugin.GetInstance().m_gpsConfigSpeedMinReviewInterval = configSpeedMinReviewInterval;
        // The accuracy and distance filter are passed to the location observer.
        PedometerPlugin.GetInstance().m_locationObserver.SetAccuracy(accuracyInMeters, distanceFilter);

        UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "SetGPSMultiplierAndSpeed: " + stepCounterMultiplier + " " + stepsToAddPerWalkedMeter);
	}

	public static void SetPedometerCallback(PedometerCallback pedometerCallback)
	{
		PedometerPlugin.GetInstance()._SetPedometerCallback(pedometerCallback);
	}
	public static void SetStepToCallback(int stepNumber)
	{
		PedometerPlugin.GetInstance()._SetStepToCallback(stepNumber);
	}
	public static void AddInstantToCallback(int instantInSecsAfterStart)
	{
		PedometerPlugin.GetInstance()._AddInstantToCallback(instantInSecsAfterStart);
	}

	/**
	 * Runs through GetInstance, so the observer and timer exist before any configuration call uses
	 * them.
	 */
	public PedometerPlugin() 
	{
		m_locationObserver=new LocationObserver();
		m_timer=new Timer();
	}

	public int GetMaxAllowedInactivity() { return m_maxAllowedInactivity; }
    public int GetAccelSamplingRate() { return m_accelSamplingRate; }
    public float GetStepThreshold() { return m_stepThreshold; }
    public long GetMinStepInterval() { return m_minStepInterval; }
    public int GetAccelMaxBatchDelay() { return m_accelMaxBatchDelay; }
    public int GetStepDetectorMaxBatchDelay() { return m_stepDetectorMaxBatchDelay; }

	// Pedometer Service Interface (called from inside service)
    public void OnStepDetected(int nOfSteps)
    {
    	UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "OnStepDetected: " + nOfSteps);
		// Ignore detected steps while not counting
		if (m_stepCounter < 0)
			return;
		
    	// Counts can become fractional, for example 3 steps with a multiplier of 1.5 add 4.5.
    	float nOfNewSteps = nOfSteps * m_gpsStepCounterMultiplier;
    	UpdateStepCounter(m_stepCounter + nOfNewSteps);
    }
    public void OnMaxAllowedInactivity()
    {
    	UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "OnMaxAllowedInactivity calling Unity Back");
    	// When no session is active, it only logs and returns, without calling Unity back.
    	if (m_serviceIntent == null)
    	{
            UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "ERROR: Service running when it should be stopped!!");
			return;
		}

		// Stops first so that Unity, when called back, reads the already negated counter.
		_StopCountingSteps();
		this.m_pedometerCallback.OnPedometerCalledUnityBack(0);
	}
    public void OnInstantSetToCallbackReached()
    {
    	this.m_pedometerCallback.OnPedometerCalledUnityBack(0);
    }

	// GPS Observer Interface
	public void OnLocationUpdated(double distanceFromPreviousLocation, double intervalSinceLastUpdate)
	{
		// Discard updates without elapsed time
		if (intervalSinceLastUpdate <= 0)
		{
            UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "Location discarded: " + distanceFromPreviousLocation + "m " + intervalSinceLastUpdate + "s");
			return;
		}

		// Get speed to determine user acceleration in this location update
		double speed = distanceFromPreviousLocation / intervalSinceLastUpdate;
		// In m/s², relative to the previous accepted speed.
		double acceleration = (speed - m_lastLocationSpeed) / intervalSinceLastUpdate;

		// Limit acceleration as a cheat prevention
		if (Math.abs(acceleration) > 0.5f)
		{
            UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "Location to adjust: " + distanceFromPreviousLocation + "m in " + intervalSinceLastUpdate + "s | speed: " + speed);

			// Limits the speed change to 0.5 m/s per second: with a last speed of 1, 30 m in 5 s
			// gives speed 6 and acceleration 1, so speed becomes 3.5 and distance 17.5 m.
			if (acceleration > 0)
				speed = m_lastLocationSpeed + (0.5f * intervalSinceLastUpdate);
			else
				speed = m_lastLocationSpeed - (0.5f * intervalSinceLastUpdate);

			// A deceleration step can go below zero, so its magnitude is kept.
			speed = Math.abs(speed);
			distanceFromPreviousLocation = speed * intervalSinceLastUpdate;
		}

        m_gpsDistanceSinceStart += distanceFromPreviousLocation;
		// Log walked distance
        UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "Moved: " + distanceFromPreviousLocation + "m in " + intervalSinceLastUpdate + "s | speed: " + speed + " | total dist: " + m_gpsDistanceSinceStart);

		m_totalDistanceSinceLastReview += distanceFromPreviousLocation;
		m_totalTimeIntervalSinceLastReview += intervalSinceLastUpdate;

		// Review speed once every x seconds
		if (m_totalTimeIntervalSinceLastReview > m_gpsConfigSpeedMinReviewInterval)
		{
			// Average speed over the whole window, not the latest update.
			m_gpsSpeed = (float)(m_totalDistanceSinceLastReview / m_totalTimeIntervalSinceLastReview);
			if (m_gpsSpeed < m_gpsConfigMinSpeed ||
				m_gpsSpeed > m_gpsConfigMaxSpeed)
			{
                UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "Requested GPS Config for speed: " + m_gpsSpeed);
				// Code 1 tells Unity the speed left the configured range; code 0 is used for step
				// and timing events.
				m_pedometerCallback.OnPedometerCalledUnityBack(1);
			}
			else
			{
                UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "GPS speed of " + m_gpsSpeed + " (" + m_totalDistanceSinceLastReview + "m in " + m_totalTimeIntervalSinceLastReview + "s) with multiplier and speed of " + m_gpsStepCounterMultiplier + " and " + m_gpsStepCounterSpeed + " inside limits " + m_gpsConfigMinSpeed + " " + m_gpsConfigMaxSpeed);
			}

			m_totalDistanceSinceLastReview = 0;
			m_totalTimeIntervalSinceLastReview = 0;
		}

		// Update steps based on distance walked
        if (m_gpsStepCounterSpeed > 0 && m_stepCounter >= 0)
		{
			// For example, 1.3 steps per meter over 10 m adds 13 steps.
			float newSteps = m_gpsStepCounterSpeed * (float)distanceFromPreviousLocation;
			UpdateStepCounter(m_stepCounter + newSteps);
		}

		// Stores the clamped speed, so the next acceleration check builds on the adjusted value.
		m_lastLocationSpeed = speed;

		// Set minimum time to wait for new location update
		ScheduleNoLocationUpdateReceivedHandler((int)m_gpsConfigSpeedMinReviewInterval * 4);
	}

	// Pedometer Service Monitor
	public void OnPedometerServiceStart()
	{
        // Starts location tracking, with a first watchdog of one review interval; later updates
        // rearm it at four times the interval, which is cast to int before multiplying.
        m_locationObserver.Start();
		ScheduleNoLocationUpdateReceivedHandler((int)m_gpsConfigSpeedMinReviewInterval);
	}
	public void OnPedometerServiceDestroy()
	{
        m_locationObserver.Stop();
		// Cancels any pending watchdog so it cannot fire after the service is gone.
		if (m_timerTask != null)
		{
			m_timerTask.cancel();
			m_timerTask = null;
		}
	}

	public static PedometerPlugin GetInstance()
	{
		if (PedometerPlugin.s_instance == null)
		{
			PedometerPlugin.s_instance = new PedometerPlugin();
			// Attaches the fragment to Unity's activity so its lifecycle callbacks run; commit is
			// asynchronous.
			UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(PedometerPlugin.s_instance, PedometerPlugin.TAG).commit();
		} 
		return PedometerPlugin.s_instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance and its state across activity configuration changes.
		setRetainInstance(true);
	}


    /***********************
     **** MAIN HANDLER *****
     ***********************/

    private void UpdateStepCounter(float newStepCounter)
    {
		// Logs the value from before this update.
		UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "Step Counter Updated: " + m_stepCounter);

		m_stepCounter = newStepCounter;
		if (m_stepCounter >= m_finalStepNumber)
		{
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "Desired Step Reached!!");
			// Calls Unity back only while a session is active.
			if (m_serviceIntent != null)
				m_pedometerCallback.OnPedometerCalledUnityBack(0);
		}
    }

	// Step 0. Define handlers for no response
	private void ScheduleNoLocationUpdateReceivedHandler(int delayToCheckAndActInSecs)
	{
		// Cancels the previous task so that only one watchdog is ever pending.
		if (m_timerTask != null)
		{
			m_timerTask.cancel();
			m_timerTask = null;
		}

		// No watchdog is armed while not counting.
		if (m_stepCounter < 0)
			return;

		m_timerTask = new TimerTask()
		{
		  @Override
		  public void run()
		  {
			  // Runs on the Timer thread; counting may have stopped after scheduling.
			  if (m_stepCounter < 0)
				  return;
			  
			  // No location updates received within the given delay: treat it as cheating
			  UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "No location updates received for a long time, treating as cheating!! ");
			  // A near-zero speed triggers a callback only if it is outside the limits, for
			  // example when the minimum is 0.5; with the default minimum of 0 it does not.
			  m_gpsSpeed = 0.001f;
			  if (m_gpsSpeed < m_gpsConfigMinSpeed ||
				  m_gpsSpeed > m_gpsConfigMaxSpeed)
			      m_pedometerCallback.OnPedometerCalledUnityBack(1);
		  }
		};

	    // Seconds to milliseconds.
	    m_timer.schedule(m_timerTask, delayToCheckAndActInSecs * 1000);
	}

    // Step 1. Bring up the service for counting steps
    private int _StartCountingSteps()
    {
        // A new start first stops any running session.
        if (this.m_serviceIntent != null)
        {
            UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "_StartCountingSteps: Stopping previously started service.");
            _StopCountingSteps();
        }

        // Start counting from 0
		m_stepCounter = 0;
        // Provisional speed until the first review.
        m_gpsSpeed = 1.5f;
        m_lastLocationSpeed = 0;
        m_totalTimeIntervalSinceLastReview = 0;
        m_totalDistanceSinceLastReview = 0;
        for (int i = 0; i < this.m_timeInstantsToCallback.length; i++)
            this.m_timeInstantsToCallback[i] = -1;

		Context mainActivity = UnityPlayer.currentActivity;
        this.m_serviceIntent = new Intent(mainActivity, PedometerService.class);
		// Starts the service only when it is not already running.
		if (!isServiceRunning(PedometerService.class))
		{
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "_StartCountingSteps: Starting the service intent.");
			mainActivity.startService(this.m_serviceIntent);
		}
		else
		{
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "_StartCountingSteps: Service for the intent was already started.");
		}

		// Reports hybrid mode only when the service says a step detector sensor exists.
		m_isUsingStepDetector = PedometerService.IsStepDetectorSensorAvailable();

		// Return 1 if mode is gps mode only, 2 if hybrid is used because a step detector sensor is available
		return m_isUsingStepDetector ? 2 : 1;
    }

    // Step 2. Once desired number of steps is walked, plugin will callback to Unity so this can be called
    private void _StopCountingSteps()
    {
		// Negates the count so it reads as stopped: 57.5 becomes -57.5, and 0 becomes -1 so that
		// it is still negative. A value that is already negative is left as it is.
		if(m_stepCounter >= 0)
			m_stepCounter = m_stepCounter == 0 ? -1 : -m_stepCounter;

		if (this.m_serviceIntent != null)
        {
			UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "_StopCountingSteps: Service will be stopped.");
            // Sets the service's definitive-stop flag before stopping it.
            PedometerService.SetDefinitiveStop(true);
            UnityPlayer.currentActivity.stopService(this.m_serviceIntent);
            this.m_serviceIntent = null;
        }
    }

    // Step 3. Return the step counter (negated once counting has been stopped)
    private int _GetStepCounter()
    {
        // Truncates toward zero, so -57.5 returns -57.
        return (int)m_stepCounter;
    }



	// Pedometer Callback Listener
	private void _SetPedometerCallback(PedometerCallback pedometerCallback)
	{
		this.m_pedometerCallback = pedometerCallback;
	}

	// Update number of steps to be walked before calling OnPedometerCalledUnityBack
	private void _SetStepToCallback(int nOfSteps)
	{
		this.m_finalStepNumber = nOfSteps;
	}

    private void _AddInstantToCallback(int instantInSecsAfterStart)
    {
        // Seconds to milliseconds.
        instantInSecsAfterStart *= 1000;
        // i is kept after the loop; it is 0 only when the first slot was just filled, the only
        // case that hands the array to the service.
        int i = 0;
        // Stores into the first empty slot but returns early if a stored instant is later; for
        // example, with 10000 and 20000 stored, adding 15 s is dropped and adding 30 s goes into
        // slot 2.
        for (; i < this.m_timeInstantsToCallback.length; i++)
        {
            // Instants must be added in increasing order
            if (this.m_timeInstantsToCallback[i] > instantInSecsAfterStart)
                return;

            if (this.m_timeInstantsToCallback[i] < 0)
            {
                this.m_timeInstantsToCallback[i] = instantInSecsAfterStart;
                break;
            }
        }

        // Notify pedometer service to schedule instant callbacks if they were not scheduled
        if (i == 0)
            PedometerService.ScheduleTimerCallbacks(this.m_timeInstantsToCallback);
    }

    /********************
     **** AUX METHODS****
     ********************/
    private boolean isServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the running services by fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    @Override
    public void onDestroy()
    {
		// Stops the service if a session is still active when the fragment is destroyed.
		if (this.m_serviceIntent != null)
        {
            PedometerService.SetDefinitiveStop(true);
            UnityPlayer.currentActivity.stopService(this.m_serviceIntent);
        }

        super.onDestroy();
    }
}
