/*
 * Checks the update offer for the position service: when the card holds an APK whose versionCode
 * is higher than the installed package's, or no package is installed, a dialog is shown, and OK
 * restarts the navigation and opens the APK for install. Each test builds a real manifest-only APK
 * with the aapt tool, so aapt must be on the path together with the framework resource file named
 * below. needUpPosition posts its work to the main looper, so checkUpdate idles the looper before
 * the dialog is looked for.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cld.navi.c3525.mainframe.NaviMainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A newer position service APK on the card is offered for install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/** Packages a manifest-only APK of the position service with aapt. */
	private static void positionServiceApk(File apk, int versionCode) throws Exception {
		// The manifest is written next to the APK, packaged by aapt against the framework
		// resources, and deleted after a zero exit code; inheritIO sends aapt's output to the test
		// output.
		File manifest = new File(apk.getParentFile(), "AndroidManifest.xml");
		Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"cld.navi.position.frame\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		manifest.delete();
	}

	private static void checkUpdate(NaviMainActivity activity) {
		activity.needUpPosition();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerApkShowsTheDialogAndOkInstalls() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		// A versionCode of 2 with nothing installed counts as newer.
		File apk = new File(EngineHost.makeCard(), "position.apk");
		positionServiceApk(apk, 2);

		checkUpdate(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Started activities are read back in start order: the navigation activity first, then the
		// install intent.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// the navigation is brought up again through the auto start receiver, after the install
		assertEquals(NaviMainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install intent's data path is the APK's path on the card.
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void olderOrNoApkShowsNothing() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		// A fresh card with no APK must show no dialog.
		checkUpdate(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The installed package has versionCode 5 and the APK only 3, so no dialog;
		// applicationInfo is filled in with the package name for installPackage.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "cld.navi.position.frame";
		installed.versionCode = 5;
		installed.applicationInfo = new android.content.pm.ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		shadowOf(activity.getPackageManager()).installPackage(installed);
		positionServiceApk(new File(EngineHost.makeCard(), "position.apk"), 3);
		checkUpdate(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// a data path that is a plain file holds no APK
		assertFalse(new UpdateApk(activity).CheckUpdate(new File(EngineHost.makeCard(), "data1.ndz").getPath()));
	}
}
