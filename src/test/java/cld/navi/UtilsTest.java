/*
 * Checks NaviDebug's file log, the NaviUtils helpers and the crash-report values set up when the
 * activity starts. The log test turns the common log flag on and off around three writes and
 * expects one file holding only the line written while the flag was on. The utility test covers
 * wildcard file search, filling an int array with the current time, MD5 and the device UID, the
 * memory threshold, and the Bugly channel, version and user id.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import cld.navi.c3525.mainframe.NaviMainActivity;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug log, the utilities and the crash report set up at the start. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void debugLogWritesOnlyWhileTheFlagIsOn() throws Exception {
		EngineHost.start();
		File logDir = new File(Environment.getExternalStorageDirectory(), "NaviUserInfo/LOG");

		// With the flag off, LOG_OUT still returns 0 but writes nothing, so the LOG directory is
		// not even created.
		assertEquals(0, NaviDebug.LOG_OUT("hidden", true));
		assertTrue(!logDir.exists());
		// Flag 2 turns file output on and flag 1 turns it off again, so "after off" must not
		// appear.
		NaviDebug.setCommonLogFlag(2);
		assertEquals(0, NaviDebug.LOG_OUT("route planned", true));
		NaviDebug.setCommonLogFlag(1);
		NaviDebug.LOG_OUT("after off", true);

		File[] logs = logDir.listFiles();
		assertEquals(1, logs.length);
		// The name is log_out_ followed by an eight-digit and a six-digit time stamp; each line is
		// [hh:mm:ss], four spaces, the message and CRLF.
		assertTrue(logs[0].getName().matches("log_out_\\d{8}_\\d{6}\\.txt"));
		String text = Files.readString(logs[0].toPath());
		assertTrue(text.matches("\\[\\d\\d:\\d\\d:\\d\\d\\]    route planned\r\n"));
	}

	@Test
	public void utilitiesAndCrashReport() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		NaviUtils utils = EngineHost.field(activity, "mNaviUtils");

		File dir = new File(Environment.getExternalStorageDirectory(), "NaviOne");
		new File(dir, "nvdd_01.ndz").createNewFile();
		new File(dir, "nvdd_02.ndz").createNewFile();
		new File(dir, "nvdd_x").mkdir();
		// Results are collected in a set because the order in which the two files come back is not
		// fixed.
		Set<String> found = new HashSet<String>();
		found.add(utils.findFirstFile(dir + "/nvdd_*.ndz"));
		found.add(utils.findNextFile(dir + "/nvdd_*.ndz"));
		assertEquals(Set.of("nvdd_01.ndz", "nvdd_02.ndz"), found);
		// After both matches a further findNextFile gives null, as does a pattern with no match or
		// a plain directory path.
		assertNull(utils.findNextFile(dir + "/nvdd_*.ndz"));
		assertNull(utils.findFirstFile(dir + "/*.cld"));
		assertNull(utils.findFirstFile(dir.getPath()));

		int[] date = new int[8];
		// The array is filled with as many fields as it has room for, up to 8, and that count is
		// returned: 8, then 3 for int[3], and -1 for null.
		assertEquals(8, NaviUtils.getCurrentTime(date));
		assertTrue(date[0] >= 2024 && date[1] >= 1 && date[1] <= 12);
		assertEquals(3, NaviUtils.getCurrentTime(new int[3]));
		assertEquals(-1, NaviUtils.getCurrentTime(null));

		// The digest is upper-case hex of the MD5 of "abc".
		assertEquals("900150983CD24FB0D6963F7D28E17F72", NaviUtils.MD5("abc"));
		// The UID is the MD5 of the device-info JSON, whose first key is "mac".
		assertEquals(NaviUtils.MD5(NaviUtils.getDeviceInfo(activity)), NaviUtils.getUID(activity));
		assertTrue(NaviUtils.getDeviceInfo(activity).startsWith("{\"mac\":"));

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// A threshold of 64 MiB, 67,108,864 bytes, must come back unchanged.
		memory.threshold = 64L << 20;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(64L << 20, utils.displayThresholdMemory());

		// Bugly was set up in onCreate with the engine's version and the manifest's Revision
		assertEquals("engine-stand-in-1.0", CrashReport.getAppChannel());
		assertEquals("engine-stand-in-1.0+r1", CrashReport.getAppVer());
		// The user id given to Bugly is the same UID.
		assertEquals(NaviUtils.getUID(activity), CrashReport.getUserId());
	}
}
