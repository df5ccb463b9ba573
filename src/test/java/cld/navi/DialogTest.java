/*
 * Drives the dialogs that the engine opens through popupDialog. Each button answer must reach the
 * engine log as msg=-1, with the answer in p1. As these calls use it, a first argument of 0 gives
 * an alert and 1 gives a progress dialog. A second argument of 0 gives one button and 1 gives
 * positive and negative buttons.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import cld.navi.c3525.mainframe.NaviMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Engine dialogs answer through messageDialogCallback (logged by the engine as msg=-1). */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {

	/**
	 * Clicks a button of the newest dialog, then runs the main looper so the click handler and the
	 * answer to the engine are processed before the test goes on.
	 */
	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogsAnswerTheEngine() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		ShadowLog.clear();

		assertEquals(0, activity.popupDialog(0, 0, "Note", "Route ready"));
		AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(message.isShowing());
		assertEquals("Route ready", shadowOf(message).getMessage());
		// With a single button, positive answers p1=1; in the two-button case below, positive
		// answers 0 and negative answers 1.
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(message.isShowing());
		EngineHost.awaitLine("msg=-1 p1=1");

		ShadowLog.clear();
		activity.popupDialog(0, 1, "GPS", "Open the GPS settings?");
		click(DialogInterface.BUTTON_POSITIVE);
		EngineHost.awaitLine("msg=-1 p1=0");
		ShadowLog.clear();
		activity.popupDialog(0, 1, "GPS", "Open the GPS settings?");
		click(DialogInterface.BUTTON_NEGATIVE);
		EngineHost.awaitLine("msg=-1 p1=1");

		// the engine, from its thread, replaces a message with a progress dialog
		activity.popupDialog(0, 0, "Note", "Shown before the progress");
		// The progress dialog is requested from another thread. Idling the looper afterwards lets
		// the work posted to the main thread run, and that work replaces dialog 0 with dialog 1.
		Thread engine = new Thread(() -> activity.popupDialog(1, 0, "Wait", "Planning"));
		engine.start();
		engine.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getDialogById(0));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(progress.isShowing());
		// Closing an id that has no dialog returns -1 and leaves the progress dialog registered
		// under id 1. Closing id 1 returns 0, and the dialog is gone only after the looper runs.
		assertEquals(-1, activity.closeDialog(2));
		assertEquals(progress, shadowOf(activity).getDialogById(1));
		assertEquals(0, activity.closeDialog(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getDialogById(1));
	}
}
