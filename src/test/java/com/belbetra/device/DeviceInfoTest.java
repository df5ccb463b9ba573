/*
 * Reads device and network information through CldPhoneManager and CldPhoneNet, using the
 * application context that CldBase received at start. The test walks operator codes to provider
 * numbers, the device-id fallbacks, a restart of CldPhoneManager with the phone permission, screen
 * and system info, cell location, display size under a comma decimal locale, current time, Wi-Fi
 * signal and APN-based network types. Some static state, the default locale and the reflected
 * telephony field, is changed on the way; only the locale is put back.
 */
package com.belbetra.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.belbetra.base.CldBase;
import com.belbetra.utils.CldSerializer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Device info, read through the context that the app's start handed to CldBase. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void deviceInfoFromTheAppContext() throws Exception {
		// CldBase must hold the very Application instance Robolectric created.
		Context ctx = CldBase.getAppContext();
		assertTrue(ctx == RuntimeEnvironment.getApplication());
		TelephonyManager telephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

		// Paired by index with providers: 46000, 46002 and 46007 give 1, 46001 gives 2, 46003 and
		// 46099 give 3, and 46011, 31026 and an empty code give 0.
		String[] operators = { "46000", "46002", "46007", "46001", "46003", "46099", "46011", "31026", "" };
		int[] providers = { 1, 1, 1, 2, 3, 3, 0, 0, 0 };
		for (int i = 0; i < operators.length; i++) {
			shadowOf(telephony).setSimOperator(operators[i]);
			assertEquals(operators[i], providers[i], CldPhoneManager.getServiceProvider());
		}

		// no device id (the phone permission was not granted at the start): the card serial, else the Wi-Fi MAC
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("AC:DE:48:00:11:22");
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf(info).setSSID("car");
		shadowOf(info).setRssi(-72);
		shadowOf(wifi).setConnectionInfo(info);
		File serial = new File("/sys/block/mmcblk0/device/serial");
		String card = serial.canRead() ? Files.readString(serial.toPath()).trim() : "";
		// The expected value depends on the host: the trimmed SD card serial from sysfs when it
		// can be read, otherwise the Wi-Fi MAC with each colon turned into 'Z'.
		assertEquals(card.isEmpty() ? "ACZDEZ48Z00Z11Z22" : card, CldPhoneManager.getImei());

		// a new start that may read the device id takes it, spaces removed
		Field started = CldPhoneManager.class.getDeclaredField("mTelephonyManager");
		// Clearing the static field with reflection makes init set up again; with the permission
		// now granted it takes the device id, "86 0123" becoming "860123".
		started.setAccessible(true);
		started.set(null, null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(telephony).setDeviceId("86 0123");
		CldPhoneManager.init();
		assertEquals("860123", CldPhoneManager.getImei());

		byte[] system = new byte[12];
		// Twelve bytes hold three ints, screen width, screen height and the SDK level, at offsets
		// 0, 4 and 8; eleven bytes give -1.
		assertEquals(0, CldPhoneManager.getSystemInfo(system));
		assertEquals(CldPhoneManager.getScreenWidth(), CldSerializer.byte2int(system, 0));
		assertEquals(CldPhoneManager.getScreenHeight(), CldSerializer.byte2int(system, 4));
		assertEquals(Build.VERSION.SDK_INT, CldSerializer.byte2int(system, 8));
		assertEquals(-1, CldPhoneManager.getSystemInfo(new byte[11]));

		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4120, 52013);
		shadowOf(telephony).setCellLocation(cell);
		assertEquals(52013, CldPhoneManager.getCID());
		assertEquals(4120, CldPhoneManager.getLAC());
		// a comma as the locale's decimal separator
		Locale locale = Locale.getDefault();
		// Under the German locale numbers are formatted with a decimal comma, and getDisplaySize
		// must still give a positive size; the finally block puts the old locale back for later
		// tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertTrue(CldPhoneManager.getDisplaySize(Robolectric.buildActivity(Activity.class).setup().get()) > 0);
		} finally {
			Locale.setDefault(locale);
		}
		int[] time = new int[8];
		// Six fields are filled and returned, and time[6] keeps its initial 0.
		assertEquals(6, CldPhoneManager.getCurrentTime(time));
		assertEquals(0, time[6]);

		// the network side
		wifi.setWifiEnabled(true);
		assertEquals("\"car\"", CldPhoneNet.getWifiSsid());
		assertEquals(50, CldPhoneNet.getWifiRssi());
		shadowOf(info).setRssi(-100);
		assertEquals(0, CldPhoneNet.getWifiRssi());
		shadowOf(info).setRssi(-40);
		assertEquals(100, CldPhoneNet.getWifiRssi());
		wifi.setWifiEnabled(false);
		assertEquals(0, CldPhoneNet.getWifiRssi());

		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is marked disconnected so the type comes from the mobile APN: upper-case "CMNET"
		// still gives 2G, "epc.tmobile.net" gives 2G, and "vodafone" or a blank name gives
		// unknown.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		String[] apns = { "internet", "CMNET", "3gnet", "ctc", "4gnet", "cmwap", "epc.tmobile.net", "vodafone", " " };
		int[] types = { CldPhoneNet.NET_TYPE_ETHERNET, CldPhoneNet.NET_TYPE_2G, CldPhoneNet.NET_TYPE_3G,
				CldPhoneNet.NET_TYPE_3G, CldPhoneNet.NET_TYPE_4G, CldPhoneNet.NET_TYPE_WAP, CldPhoneNet.NET_TYPE_2G,
				CldPhoneNet.NET_TYPE_UNKNOWN, CldPhoneNet.NET_TYPE_UNKNOWN };
		for (int i = 0; i < apns.length; i++) {
			shadowOf(mobile).setExtraInfo(apns[i]);
			assertEquals(apns[i], types[i], CldPhoneNet.getNetworkType());
		}
		// isWap returns 1 for the WAP type, and with no active network isNetConnected is false.
		assertEquals(1, CldPhoneNet.isWap(CldPhoneNet.NET_TYPE_WAP));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(CldPhoneNet.isNetConnected());
	}
}
