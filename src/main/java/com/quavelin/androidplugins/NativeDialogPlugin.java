package com.quavelin.androidplugins;

import android.app.Fragment;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
* Helper class used for creating a NativeDialog object
*/
public class NativeDialogPlugin extends Fragment {

	public static final String TAG = "[NativeDialogPlugin]";

	private static NativeDialogPlugin s_instance = null;

	/**
	 * Get the plugin fragment, adding it to the current activity on first use
	 * @return The NativeDialogPlugin instance
	 */
	private static NativeDialogPlugin GetInstance() {
		// Created and added to the activity once; later calls reuse the same fragment.
		if (s_instance == null) {
			s_instance = new NativeDialogPlugin();
			UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(s_instance, TAG).commit();
		}
		return s_instance;
	}

	public static void Show(String title, String message, String buttonTitle, String negativeButtonTitle, String returnGameObjectName) {
		NativeDialog dialogFragment = NativeDialog.Create(title, message, buttonTitle, negativeButtonTitle, returnGameObjectName);
		// The dialog is tagged with its title in the fragment manager.
		dialogFragment.show(GetInstance().getFragmentManager(), title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the fragment behind s_instance is not destroyed on configuration changes.
		setRetainInstance(true);
	}
}
