/*
 * Calls the activity's engine-facing query and action methods directly and checks their return
 * codes, the buffers they fill, the intents they start and the broadcasts they send. Buffer
 * methods return the number of bytes written or -3 when the given size is too small. Broadcasts
 * are read back through EngineHost.broadcasts, and started activities through the shadow
 * application in the order they were started. File-list methods return JSON arrays of names, which
 * the test checks against files it creates in the parameter directory.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;

import cld.navi.c3525.mainframe.NaviMainActivity;

import com.belbetra.utils.CldPackage;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** What the engine asks of the app and has it do. */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {

	/**
	 * Returns the newest broadcast for the action and throws AssertionError naming the action when
	 * there is none, so a bare call, as for the customer-service call, is itself the check that
	 * the broadcast went out.
	 */
	private static Intent lastBroadcast(String action) {
		List<Intent> sent = EngineHost.broadcasts(action);
		if (sent.isEmpty()) {
			throw new AssertionError("no broadcast " + action);
		}
		return sent.get(sent.size() - 1);
	}

	@Test
	public void buffersAreFilledOrTooSmall() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		String card = Environment.getExternalStorageDirectory().getAbsolutePath();
		byte[] buffer = new byte[256];
		// The return value is the path length in bytes; a 4-byte buffer is too small for the path
		// and gives -3 without a partial copy being checked.
		assertEquals(card.length(), activity.getExternalStoragePath(buffer, buffer.length));
		assertEquals(card, new String(buffer, 0, card.length(), "ASCII"));
		assertEquals(-3, activity.getExternalStoragePath(new byte[4], 4));

		// The package name has 24 characters and a size of 23 is one short, giving -3; so the name
		// needs exactly its own length, with no room for a terminator.
		assertEquals(24, activity.getCurPackageName(buffer, buffer.length));
		assertEquals("cld.navi.c3525.mainframe", new String(buffer, 0, 24, "ASCII"));
		assertEquals(-3, activity.getCurPackageName(buffer, 23));

		// One byte is enough: '1' while the default shadow network is connected; size 0 gives -3,
		// and with no active network the byte becomes '0'.
		assertEquals(1, activity.getNetWorkState(buffer, 1));
		assertEquals('1', buffer[0]);
		assertEquals(-3, activity.fgGetNetWorkState(buffer, 0));
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(1, activity.fgGetNetWorkState(buffer, 1));
		assertEquals('0', buffer[0]);

		// The package manager's mutable PackageInfo is given a known signature, so
		// getCertificateMD5 must equal CldPackage.getDigest of the same bytes with MD5 and the
		// flag true.
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		assertEquals(CldPackage.getDigest(new byte[] { 1, 2, 3 }, "MD5", true), activity.getCertificateMD5());
	}

	@Test
	public void broadcastsIntentsAndLists() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		activity.StartHomeIntent();
		assertTrue(app.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// Each broadcast carries the value under its own extra key; the FM rate travels as a long.
		activity.sendDestNameBroadcast("Tiananmen");
		assertEquals("Tiananmen", lastBroadcast("android.NaviOne.DestName").getStringExtra("DestName"));
		activity.setFMRate(8750);
		assertEquals(8750L, lastBroadcast("android.NaviOne.FM").getLongExtra("Rate", 0));
		activity.fgTncOnCall();
		lastBroadcast("CLD.NAVI.MSG.CALL_CUSTOMER_SERVICE");
		activity.fgTncSendBindedNum("13800000000");
		assertEquals("13800000000", lastBroadcast("CLD.NAVI.MSG.BINDED_NUMBER").getStringExtra("MSG_ID_BIND_NUMBER"));
		activity.fgTncSendServiceNum("400800");
		assertEquals("400800", lastBroadcast("CLD.NAVI.MSG.CUSTOMER_SERVICE_NUMBER").getStringExtra("MSG_ID_CUSTOMER_SERVICE_NUMBER"));

		File dir = new File(activity.getParameterDirectory());
		// The parameter directory is NaviUserInfo on external storage and exists after the call.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "NaviUserInfo"), dir);
		assertTrue(dir.isDirectory());
		// "a.APK" shows that the extension match ignores case, and the directory "sub.apk" shows
		// that directories are left out; a directory that does not exist yields "[]".
		new File(dir, "a.APK").createNewFile();
		new File(dir, "gps1.log").createNewFile();
		new File(dir, "sub.apk").mkdir();
		assertEquals("[\"a.APK\"]", activity.getApkFileList(dir.getPath()));
		assertEquals("[\"gps1.log\"]", activity.getGpsLogFileList(dir.getPath()));
		assertEquals("[]", activity.getApkFileList(new File(dir, "none").getPath()));

		// Installing opens the file with ACTION_VIEW and the APK MIME type.
		activity.installApk(dir + "/a.APK");
		Intent install = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// The installed-app list is JSON holding each launcher class name, and startAppWithPackage
		// starts an activity in the given package.
		assertTrue(activity.getInstalledAppList().contains("\"className\":\"cld.navi.c3525.mainframe.NaviMainActivity\""));
		activity.startAppWithPackage(activity.getPackageName());
		assertEquals(activity.getPackageName(), app.getNextStartedActivity().getComponent().getPackageName());

		activity.saveDuidToPref(42);
		// The id is stored in the private "upservice" preferences under "duid", where the position
		// service reads it.
		assertEquals(42, activity.getSharedPreferences("upservice", Context.MODE_PRIVATE).getInt("duid", -1));
	}
}
