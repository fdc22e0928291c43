/*
 * Shows the native alert through NativeDialogPlugin and clicks its buttons, checking which button
 * title reaches the return object as an OnDialogReturn message in the Unity log.
 */
package com.quavelin.androidplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NativeDialogTest extends PluginTestCase {
	private AlertDialog Show(String negativeButtonTitle, String returnGameObjectName) {
		NativeDialogPlugin.Show("Quit?", "Your walk is saved.", "Yes", negativeButtonTitle, returnGameObjectName);
		// Idling runs what the plug-in queued on the main looper, so the alert is shown before it
		// is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void Click(AlertDialog dialog, int whichButton) {
		dialog.getButton(whichButton).performClick();
		// Idling again lets the click's handler send its message and close the dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ShowsTheAlertAndSendsTheClickedTitle() {
		AlertDialog dialog = Show("No", "Menu");
		assertTrue(dialog.isShowing());
		assertEquals("Quit?", shadowOf(dialog).getTitle());
		assertEquals("Your walk is saved.", shadowOf(dialog).getMessage());

		Click(dialog, DialogInterface.BUTTON_NEGATIVE);

		// The stub UnityPlayer logs each message as object.method: text.
		assertTrue(UnityMessages().contains("Menu.OnDialogReturn: No"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void AnEmptyNegativeTitleLeavesOnlyThePositiveButton() {
		AlertDialog dialog = Show("", "Menu");
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		Click(dialog, DialogInterface.BUTTON_POSITIVE);

		assertTrue(UnityMessages().contains("Menu.OnDialogReturn: Yes"));
	}

	@Test
	public void AnEmptyReturnObjectNameSendsNothing() {
		// With an empty object name the click still closes the dialog but sends no message.
		AlertDialog dialog = Show("No", "");

		Click(dialog, DialogInterface.BUTTON_POSITIVE);

		assertFalse(dialog.isShowing());
		for (String message : UnityMessages())
			assertFalse(message, message.contains("OnDialogReturn"));
	}
}
