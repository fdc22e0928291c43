// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine brings at run time.
// It holds only what the plug-in uses: the game's activity, and messages to Unity objects, which it
// logs under the tag "Unity" instead of delivering them to a scene.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + ": " + message);
	}
}
