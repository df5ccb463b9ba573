/*
 * Checks that pause, resume and a configuration change reach the engine as messages. Finishing the
 * activity must send EXIT, end the engine thread and clear the handler's active flag. The
 * auto-exit broadcast must finish the activity.
 */
package cld.navi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;

import cld.navi.c3525.mainframe.NaviMainActivity;
import cld.navi.c3525.mainframe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The lifecycle reaches the engine, EXIT ends its loop, the auto-exit broadcast finishes. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	@Test
	public void lifecycleMessagesReachTheEngine() throws Exception {
		NaviMainActivity activity = EngineHost.start();

		ShadowLog.clear();
		activity.onPause();
		EngineHost.awaitMessage(MainActivity.MSG_ID_PAUSE_NAVI);
		activity.onResume();
		EngineHost.awaitMessage(MainActivity.MSG_ID_RESUME_NAVI);

		ShadowLog.clear();
		Configuration portrait = new Configuration(activity.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		// A change to portrait is answered with a resume message to the engine.
		activity.onConfigurationChanged(portrait);
		EngineHost.awaitMessage(MainActivity.MSG_ID_RESUME_NAVI);

		activity.finish();
		EngineHost.awaitMessage(MainActivity.MSG_ID_EXIT_NAVI);
		// Waits up to two seconds for the engine thread, which must have ended once EXIT was
		// handled.
		activity.mMainThread.join(2000);
		assertFalse(activity.mMainThread.isAlive());
		assertFalse(MainActivity.mHandler.mActive);
		// the engine thread's pbuffer surface is destroyed with its GL
		MainView view = (MainView) activity.findViewById(R.id.fittable1024x600view);
		assertNull(view.mEGLPbufSurface);
	}

	@Test
	public void autoExitBroadcastFinishes() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		// The broadcast alone finishes the activity, and the engine still gets EXIT.
		activity.sendBroadcast(new Intent("android.NaviOne.AutoExitReceiver"));
		EngineHost.awaitMessage(MainActivity.MSG_ID_EXIT_NAVI);
		assertTrue(activity.isFinishing());
	}
}
