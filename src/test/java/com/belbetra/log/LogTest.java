/*
 * Checks CldLog's formatted lines and size-based rotation in the app cache directory, then the
 * crash handler's trace path and its monitor service, which is expected to copy the app's own
 * error lines and native crash lines from a logcat stream into the trace file. The service test
 * runs on real time: it appends to the file named by CLD_LOGCAT_FILE, sleeps, polls the trace file
 * in 50 ms steps for up to 5 s, and finally kills the logcat process through reflection to see it
 * started again.
 */
package com.belbetra.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CldLog to logcat and file, the crash handler and the monitor service's trace file. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

	private static String read(File file) throws Exception {
		// A missing file reads as "", so the polling loops can call this before the file has been
		// created.
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	@Test
	public void logFileAndRotation() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		dir.mkdirs();
		File log = new File(dir, "cld.txt");
		CldLog.setLogFileName(log.getPath());
		CldLog.f("NAV", "route ready");
		// the caller's class and line come from a stack depth that ART has and the JVM has not
		assertTrue(read(log), read(log).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[NAV:\\w+\\]route ready @.+\r\n"));

		// past 200 KB the file moves to the first free number and a new one starts
		Files.write(log.toPath(), new byte[201 * 1024]);
		// The file is now 201 KB, over the 200 KB limit, so this write is expected to rotate it
		// before appending.
		CldLog.logToFile(log.getPath(), "after rotation");
		assertEquals(201 * 1024, new File(dir, "cld.txt0").length());
		assertTrue(read(log).endsWith("after rotation\r\n"));
		// with all ten numbers taken they shift down and the full file becomes number 9
		for (int i = 1; i < 10; i++) {
			// cld.txt0 already exists from the first rotation, so after this loop all ten numbers
			// 0 to 9 are taken.
			Files.writeString(new File(dir, "cld.txt" + i).toPath(), "old " + i);
		}
		Files.write(log.toPath(), new byte[201 * 1024]);
		CldLog.logToFile(log.getPath(), "again");
		// The old cld.txt0 (the first 201 KB file) is expected to be dropped, each of 1 to 9 moves
		// down one, and the full current file becomes 9.
		assertEquals("old 1", read(new File(dir, "cld.txt0")));
		assertEquals("old 9", read(new File(dir, "cld.txt8")));
		assertEquals(201 * 1024, new File(dir, "cld.txt9").length());
		assertFalse(CldLog.logToFile(log.getPath(), new byte[0], 0, true));

		// A path whose directory the test never creates; the line is expected to land in
		// cldlog.txt at the external storage root instead.
		CldLog.setLogFileName("/sdcard/null/cldlog.txt");
		CldLog.f("fallback");
		assertTrue(read(new File(Environment.getExternalStorageDirectory(), "cldlog.txt")).contains("fallback"));
	}

	@Test
	public void monitorServiceTracesTheAppsLines() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		CldCrashHandler handler = CldCrashHandler.getInstance();
		handler.init(app, "/mnt/null/logtrace.cr");
		// The same fallback for the trace file: its name is kept and the directory becomes
		// external storage.
		assertEquals(Environment.getExternalStorageDirectory() + "/logtrace.cr", CldCrashHandler.getTraceLogFile());
		app.getCacheDir().mkdirs();
		File trace = new File(app.getCacheDir(), "logtrace.cr");
		handler.init(app, trace.getPath());
		handler.start();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CldAppMonitorService.class.getName(), started.getComponent().getClassName());

		// Pid 4321 matches the pid in the logcat lines below, which is how the service is expected
		// to tell the app's lines from others.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 4321, null);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
		CldAppMonitorService service = Robolectric.buildService(CldAppMonitorService.class).create().get();
		// Waits up to 100 × 50 ms = 5 s for the header the service writes first.
		for (int i = 0; i < 100 && !read(trace).contains("trace info for " + app.getPackageName()); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(1500);

		File logcat = new File(System.getenv("CLD_LOGCAT_FILE"));
		// Kept: the app's E line and the I/DEBUG crash line from pid 77; dropped: the E line of
		// pid 999 and the app's own D line.
		Files.writeString(logcat.toPath(), "12-12 10:00:00.000 E/Navi    ( 4321): route failed\n"
				+ "12-12 10:00:00.001 E/Other   (  999): not ours\n"
				+ "12-12 10:00:00.002 D/Navi    ( 4321): debug is dropped\n"
				+ "12-12 10:00:00.003 I/DEBUG   (   77): *** native crash ***\n", StandardOpenOption.APPEND);
		Thread.sleep(2500);
		Files.writeString(logcat.toPath(), "12-12 10:00:03.000 E/Navi    ( 4321): later\n", StandardOpenOption.APPEND);
		for (int i = 0; i < 100 && !read(trace).contains("native crash"); i++) {
			Thread.sleep(50);
		}
		String text = read(trace);
		// Lines are expected to be copied verbatim, with CRLF line ends in the trace file.
		assertTrue(text, text.contains("E/Navi    ( 4321): route failed\r\n"));
		assertTrue(text, text.contains("I/DEBUG   (   77): *** native crash ***\r\n"));
		assertFalse(text.contains("not ours"));
		assertFalse(text.contains("debug is dropped"));

		// logcat exits by itself (its output ends): it is started again and later lines still reach the trace file
		Field logProcess = CldAppMonitorService.class.getDeclaredField("mLogProcess");
		logProcess.setAccessible(true);
		Process ended = (Process) logProcess.get(service);
		// Killing the process ends its output, which is the case where the service is expected to
		// start logcat again.
		ended.toHandle().destroy();
		// Waits until the field holds a new Process, neither null nor the destroyed one.
		for (int i = 0; i < 100 && (logProcess.get(service) == null || logProcess.get(service) == ended); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(500);
		Files.writeString(logcat.toPath(), "12-12 10:00:09.000 E/Navi    ( 4321): after restart\n", StandardOpenOption.APPEND);
		Thread.sleep(2500);
		Files.writeString(logcat.toPath(), "12-12 10:00:12.000 E/Navi    ( 4321): flush\n", StandardOpenOption.APPEND);
		for (int i = 0; i < 100 && !read(trace).contains("after restart"); i++) {
			Thread.sleep(50);
		}
		assertTrue(read(trace).contains("E/Navi    ( 4321): after restart\r\n"));
	}
}
