/*
 * Alert dialog fragment whose text and buttons come from its arguments bundle and whose button
 * taps are reported to a named Unity game object. Create packs the strings into the arguments,
 * onCreateDialog reads them back to build the dialog, and each click routes the pressed button's
 * title through OnDialogReturn.
 */
package com.quavelin.androidplugins;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativeDialog extends DialogFragment {

	private static final String TAG = "[NativeDialog]";
	private static final String CALLBACK_NAME = "OnDialogReturn";

	/**
	 * Keys for the dialog arguments
	 */
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String BUTTON_TITLE = "button_title";
	private static final String NEGATIVE_BUTTON_TITLE = "negative_button_title";
	private static final String RETURN_GAME_OBJECT_NAME = "return_game_object_name";

	public static NativeDialog Create(String title, 
			String message, 
			String buttonTitle,
			String negativeButtonTitle,
			String returnGameObjectName) {

		Log.i(TAG, "Create(" + "`" + title + "`, `" + message + "`, `" + buttonTitle + "`, `" + negativeButtonTitle + "`, `" + returnGameObjectName + "`)");
		// The text goes into the arguments rather than fields so the fragment framework can
		// restore it when it recreates the dialog.
		NativeDialog ret = new NativeDialog();
		Bundle args = new Bundle(4);
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putString(BUTTON_TITLE, buttonTitle);
		args.putString(NEGATIVE_BUTTON_TITLE, negativeButtonTitle);
		args.putString(RETURN_GAME_OBJECT_NAME, returnGameObjectName);
		ret.setArguments(args);
		return ret;
	}

	/**
	 * Creates a Dialog object
	 * @param savedInstanceState Bundle object containing saved state data
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.i(TAG, TAG + " onCreateDialog: " + getArguments().getString(TITLE));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Here to avoid final problems in anonymous classes
		builder.setTitle(getArguments().getString(TITLE));
		builder.setMessage(getArguments().getString(MESSAGE));

		final String buttonTitle = getArguments().getString(BUTTON_TITLE);
		final String negativeButtonTitle = getArguments().getString(NEGATIVE_BUTTON_TITLE);
		final String returnGameObjectName = getArguments().getString(RETURN_GAME_OBJECT_NAME);

		// The positive button is always added, even when its title is null or empty.
		builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// With a null or empty object name the dialog still closes on tap, but the tap is
				// not reported.
				if (returnGameObjectName != null && returnGameObjectName.length() > 0) {
					OnDialogReturn(buttonTitle, returnGameObjectName);
				}
			}
		});

		// The negative button appears only when its title is non-empty.
		if (negativeButtonTitle != null && negativeButtonTitle.length() > 0) {
			builder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					if (returnGameObjectName != null && returnGameObjectName.length() > 0) {
						OnDialogReturn(negativeButtonTitle, returnGameObjectName);
					}
				}
			});
		}

		return builder.create();
	}

	/**
	 * Example: after Create("Quit?", "Sure?", "Yes", "No", "Menu"), a tap on No sends "No" to the
	 * OnDialogReturn method of the Unity object Menu. The receiver therefore tells the buttons
	 * apart only by their titles.
	 */
	public void OnDialogReturn(String buttonTitle, String returnGameObjectName) {
		Log.i(TAG, " OnDialogReturn(" + "`" + buttonTitle + "`, `" + returnGameObjectName + "`)");
		UnityPlayer.UnitySendMessage(returnGameObjectName, CALLBACK_NAME, buttonTitle);
	}
}
