/*
 * Logs to Unity and starts the pedometer service again on every broadcast it receives, whatever
 * the intent's action or extras.
 */
package com.quavelin.androidplugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class PedometerRestarter extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		UnityPlayer.UnitySendMessage("GameController", "LogNativeMessage", "PedometerRestarter");
		context.startService(new Intent(context, PedometerService.class));
	}
}
