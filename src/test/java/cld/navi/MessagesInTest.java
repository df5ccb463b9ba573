/*
 * Sends the broadcasts that other apps use to reach the navigation and checks the engine messages
 * they become. Text travels as UTF-16 big-endian bytes after little-endian ints: the total length,
 * then the text's byte length. Some broadcasts start NaviMainActivity first, and no thread named
 * navi_tnc may still run at the end.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cld.navi.c3525.mainframe.NaviMainActivity;
import cld.navi.c3525.mainframe.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Messages from other apps reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class MessagesInTest {

	/**
	 * Hex of the text in UTF-16BE, two bytes per char; for example "K5" gives 004b0035.
	 */
	private static String utf16(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_16BE)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * Runs the main looper first so that a start posted by a receiver has happened; returns null
	 * when nothing was started.
	 */
	private static String startedClass(ShadowApplication app) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = app.getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void smsAndTncMessagesStartNaviThenReachTheEngine() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		String sms = "CLDLOC:116.39,39.91";
		activity.sendBroadcast(new Intent("android.NaviOne.InteractiveReceiver").putExtra("CLDLOC", sms));
		assertEquals(NaviMainActivity.class.getName(), startedClass(app));
		// The 19-char SMS takes 38 bytes, so the header reads 46 then 38, followed by the text.
		assertEquals(EngineHost.ints(8 + sms.length() * 2, sms.length() * 2) + utf16(sms),
				EngineHost.awaitMessage(MainActivity.MSG_ID_TNC_SMS));

		activity.sendBroadcast(new Intent("android.NaviOne.CldStdTncReceiver").putExtra("CLDTNC", "TNC1"));
		// The same layout for "TNC1": 8 bytes of text and 16 in all, with the app thread id in p1
		// and 0 in p2.
		EngineHost.awaitLine("msg=16 p1=" + activity.mNaviMsgWrapper.getAppThreadId() + " p2=0 extra="
				+ EngineHost.ints(16, 8) + utf16("TNC1"));

		activity.sendBroadcast(new Intent("android.NaviOne.InteractiveReceiver").putExtra("LUCHANG_X", 116390000L)
				.putExtra("LUCHANG_Y", 39910000L));
		// The two long extras reach the engine as two ints after a 12-byte length.
		assertEquals(EngineHost.ints(12, 116390000, 39910000), EngineHost.awaitMessage(MainActivity.MSG_ID_TNC_XY));

		activity.sendBroadcast(new Intent("android.NaviOne.InteractiveReceiver").putExtra("LUCHANG_PLAY", 1L)
				.putExtra("LUCHANG_KCODE_STR", "K5"));
		// The play value 1 comes first, then the byte length 4 of "K5" and its text, 16 bytes in
		// all.
		assertEquals(EngineHost.ints(16, 1, 4) + utf16("K5"), EngineHost.awaitMessage(MainActivity.MSG_ID_TNC_KCODE));

		// an empty SMS text reaches the engine as an empty body
		activity.sendBroadcast(new Intent("android.NaviOne.InteractiveReceiver").putExtra("CLDLOC", ""));
		// An empty text gives only the two header ints: 8 bytes in all, with a text length of 0.
		EngineHost.awaitLine("msg=16 p1=" + activity.mNaviMsgWrapper.getAppThreadId() + " p2=0 extra=" + EngineHost.ints(8, 0));
		// a broadcast without text starts nothing, and the timers of the sent messages have ended
		activity.sendBroadcast(new Intent("android.NaviOne.CldStdTncReceiver"));
		shadowOf(Looper.getMainLooper()).idle();
		// Polls for up to about two seconds for every navi_tnc thread to end.
		for (int i = 0; i < 100 && timerThreads() > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, timerThreads());
	}

	private static long timerThreads() {
		// Counts live threads with this name among all threads the JVM reports.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("navi_tnc")).count();
	}

	@Test
	public void lightStatusAutoStartAndTncResults() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Takes any start already queued, so later checks see only new starts.
		startedClass(app);

		activity.sendBroadcast(new Intent("android.NaviOne.CldStdLightReceiver").putExtra("CLDLIGHT", "MODE_NIGHT"));
		// MODE_NIGHT arrives as the two ints 2 and 1 in a 12-byte message.
		assertEquals(EngineHost.ints(12, 2, 1), EngineHost.awaitMessage(MainActivity.MSG_ID_COMMON_MES_EVENT));

		activity.sendBroadcast(new Intent("CLD.NAVI.MSG.CALL_CUSTOMER_SERVICE").putExtra("MSG_ID_CALL_CUSTOMER_SERVICE_RESULT", 3));
		// The call result 3 follows a 0 in the message.
		assertEquals(EngineHost.ints(12, 0, 3), EngineHost.awaitMessage(MainActivity.MSG_ID_TNC_RET_MES_EVENT));
		activity.sendBroadcast(new Intent("CLD.NAVI.MSG.NOTIFY_SERVICE_CONNECTED"));
		EngineHost.awaitLine("msg=100 p1=" + activity.mNaviMsgWrapper.getAppThreadId() + " p2=0 extra=" + EngineHost.ints(12, 1, 1));

		// HIDE while in front goes home; APPEAR while hidden starts the navigation through auto start
		activity.sendBroadcast(new Intent("android.NaviOne.ActivityStatus").putExtra("CMD", "HIDE"));
		// HIDE is answered with a start of the home screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		((MainView) activity.findViewById(R.id.fittable1024x600view)).onPause();
		// Pausing the main view beforehand puts the navigation in the hidden state that APPEAR is
		// checked against.
		activity.sendBroadcast(new Intent("android.NaviOne.ActivityStatus").putExtra("CMD", "APPEAR"));
		assertEquals(NaviMainActivity.class.getName(), startedClass(app));

		// A Stop command through the auto start receiver starts no activity.
		activity.sendBroadcast(new Intent("android.NaviOne.AutoStartReceiver").putExtra("CMD", "Stop"));
		assertNull(startedClass(app));
	}
}
