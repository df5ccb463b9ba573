package cld.navi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import cld.navi.c3525.mainframe.NaviMainActivity;
import cld.navi.c3525.mainframe.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of a start: a map card on external storage, the permissions granted, the
 * launcher activity set up and its surface made ready, so that the engine thread runs.
 */
public class EngineHost {

	public static File makeCard() throws IOException {
		// Without the mounted state the card directory would not count as present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File naviOne = new File(Environment.getExternalStorageDirectory(), "NaviOne");
		new File(naviOne, "NaviResFile").mkdirs();
		new File(naviOne, "data1.ndz").createNewFile();
		// CardRemovedTest deletes this file to trigger the card monitor.
		new File(naviOne, "NaviResFile/NaviConfig.dll").createNewFile();
		return naviOne;
	}

	public static void grantPermissions() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Sets the activity up; Bugly's exit-on-exception handler is taken out again. */
	public static ActivityController<NaviMainActivity> launch() {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		ActivityController<NaviMainActivity> controller = Robolectric.buildActivity(NaviMainActivity.class).setup();
		Thread.setDefaultUncaughtExceptionHandler(handler);
		return controller;
	}

	/** Starts a card, the activity and its engine thread; returns once INIT and RESUME reached the engine. */
	public static NaviMainActivity start() throws Exception {
		makeCard();
		grantPermissions();
		NaviMainActivity activity = launch().get();
		MainView view = (MainView) activity.findViewById(R.id.fittable1024x600view);
		// A 1024x600 surface change is what lets the engine thread run. Nothing is awaited before
		// it.
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 1024, 600);
		// awaitMessage searches the whole log, so this does not check that INIT came before
		// RESUME.
		awaitMessage(MainActivity.MSG_ID_INIT_NAVI);
		awaitMessage(MainActivity.MSG_ID_RESUME_NAVI);
		return activity;
	}

	/** A field of one of the app's objects, read as the engine reads it through JNI. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws ReflectiveOperationException {
		// Only one level is looked through. For a direct subclass of MainActivity, such as
		// NaviMainActivity, the field is looked up in MainActivity. Any other owner is searched in
		// its own class only.
		Field field = owner.getClass().getSuperclass() == MainActivity.class
				? MainActivity.class.getDeclaredField(name) : owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/** The broadcasts sent with this action, oldest first. */
	public static List<Intent> broadcasts(String action) {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				sent.add(intent);
			}
		}
		return sent;
	}

	/** The engine stand-in's log: one line per message, fix and satellite status. */
	public static List<String> engineLog() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CldNaviEngine")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** The hex payloads of the engine messages with this id, oldest first. */
	public static List<String> messages(int msgId) {
		List<String> payloads = new ArrayList<String>();
		for (String line : engineLog()) {
			if (line.startsWith("msg=" + msgId + " ")) {
				// 6 is the length of "extra=", so the payload is the rest of the line.
				payloads.add(line.substring(line.indexOf("extra=") + 6));
			}
		}
		return payloads;
	}

	/** Waits up to 15 s for the engine to get a message with this id; returns its latest payload. */
	public static String awaitMessage(int msgId) throws InterruptedException {
		// The trailing space keeps id 1 from matching lines for 10 or 11.
		return awaitLine("msg=" + msgId + " ");
	}

	public static String awaitLine(String prefix) throws InterruptedException {
		// 1500 rounds with a 10 ms sleep each come to about 15 s, plus the time spent idling.
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String found = null;
			// The last match wins, so a repeated message returns its newest line.
			for (String line : engineLog()) {
				if (line.startsWith(prefix)) {
					found = line;
				}
			}
			if (found != null) {
				// A matching line without a payload is returned whole.
				return found.contains("extra=") ? found.substring(found.indexOf("extra=") + 6) : found;
			}
			Thread.sleep(10);
		}
		// Fails with the whole engine log to show what did arrive.
		assertTrue("the engine never got " + prefix + " in " + engineLog(), false);
		return null;
	}

	/** The payload layout of NaviUtils.int2byte: each int low byte first, as hex. */
	public static String ints(int... values) {
		StringBuilder hex = new StringBuilder();
		for (int value : values) {
			for (int i = 0; i < 4; i++) {
				// Masking after an arithmetic shift gives two hex digits per byte, even for
				// negatives. ints(24) is "18000000", and ints(-1) is "ffffffff".
				hex.append(String.format("%02x", (value >> (8 * i)) & 0xff));
			}
		}
		return hex.toString();
	}
}
