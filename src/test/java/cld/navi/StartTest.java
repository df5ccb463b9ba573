/*
 * Starts the launcher activity through EngineHost, prints the content views, the map card path,
 * the version reported to Bugly and what the engine received, and then finishes it while checking
 * that the engine thread ends. The printed lines are output only; the asserts cover the init flag
 * and state, the position service start and the thread's end. The second test launches with
 * permissions but no map card and expects the missing-map dialog, whose positive button finishes
 * the activity.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cld.navi.c3525.mainframe.NaviMainActivity;
import cld.navi.c3525.mainframe.R;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command of the README: the launcher activity started as a user starts
 * it, printing what shows, then finished.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsWithCardAndStops() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		MainView view = (MainView) activity.findViewById(R.id.fittable1024x600view);
		HandwriteView handwrite = (HandwriteView) activity.findViewById(R.id.fittable1024x600viewhw);
		// These lines are printed for whoever runs the start command and are not asserted.
		System.out.println("content: " + view.getClass().getName() + " " + view.getScreenWidth() + "x"
				+ view.getScreenHeight() + " + " + handwrite.getClass().getName());
		System.out.println("map card: " + NaviPath.getDefaultInstance().getNaviOneCardPath());
		System.out.println("engine version (as handed to Bugly): " + CrashReport.getAppChannel());
		System.out.println("engine got: " + EngineHost.engineLog());
		assertTrue(MainActivity.mIsInitOK);
		assertEquals(MainActivity.NaviState.inited, MainActivity.mNaviState);

		// The first service started at launch targets the position service package.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("cld.navi.position.frame", service.getPackage());
		System.out.println("position service started: " + service);

		// Finishing must send MSG_ID_EXIT_NAVI to the engine; the join then waits up to two
		// seconds, and a thread still alive after that fails the test.
		activity.finish();
		assertTrue(activity.isFinishing());
		EngineHost.awaitMessage(MainActivity.MSG_ID_EXIT_NAVI);
		activity.mMainThread.join(2000);
		System.out.println("finished; engine thread alive: " + activity.mMainThread.isAlive());
		assertFalse(activity.mMainThread.isAlive());
	}

	@Test
	public void withoutCardTheMissingMapDialogFinishes() {
		// Permissions are granted but no card is made, so the launch finds no map card and shows
		// the dialog instead of starting the engine.
		EngineHost.grantPermissions();
		NaviMainActivity activity = EngineHost.launch().get();
		assertFalse(MainActivity.mIsCardExist);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work that the button click posted, which is what
		// finishes the activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
