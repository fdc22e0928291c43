/*
 * Declares a single callback that receives a step count as an int.
 */
package com.quavelin.androidplugins;

public interface PedometerCallback {
	public void OnPedometerCalledUnityBack(int numSteps);
}
