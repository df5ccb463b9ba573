/*
 * Drives the phone side of the started app through Robolectric's telephony, connectivity and Wi-Fi
 * shadows and checks what NaviPhone and NaviAudio report back. Call-state changes are pushed into
 * the shadow TelephonyManager, and the test reads the effects on the dialling flag, the main
 * player, the started call intent and the message the engine receives. The APN table test switches
 * only the mobile network's extra info and checks the type that each name yields. The device test
 * sets its identifiers before EngineHost.start, so the values are in place when the phone object
 * reads them, and then reads them back through byte buffers.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import cld.navi.c3525.mainframe.NaviMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Call states, dialling, network and device buffers. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

	/**
	 * new String decodes with the platform charset, and trim also strips the zero bytes left in a
	 * buffer's unused tail because '\0' sorts below ' ', so a 32-byte buffer holding "860001"
	 * compares equal to "860001".
	 */
	private static String text(byte[] buffer) {
		return new String(buffer).trim();
	}

	@Test
	public void callsStopVoiceAndDialling() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		NaviAudio audio = EngineHost.field(activity, "mNaviAudio");
		MediaPlayer main = EngineHost.field(audio, "mMainMediaPlayer");
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The main player is put into STARTED first so that the isPlaying check after ringing
		// shows the call stopped it; a player that never started would pass that check anyway.
		shadowOf(main).setState(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED);

		// Ringing alone must set the dialling flag and stop the main player; the number passed
		// with the state plays no part in these checks.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		assertTrue(audio.mDallingCallBack.getDallingState());
		assertFalse(main.isPlaying());
		// Returning to idle must clear the dialling flag, so voice can play again after the call.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertFalse(audio.mDallingCallBack.getDallingState());

		NaviPhone phone = EngineHost.field(activity, "mNaviPhone");
		// The number is put into a tel: URI unchanged and started as ACTION_CALL, which the shadow
		// application records as the next started activity.
		phone.onCallPhone("4008800");
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008800", call.getDataString());
		// the hang-up of the navigation-center call is reported to the engine
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "4008800");
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		// Off-hook followed by idle is what counts as the end of the call placed above; the result
		// reaches the engine asynchronously, so the test waits for it on the user-controller
		// message id.
		assertEquals(EngineHost.ints(8, NaviPhone.WM_USER_PHONESTATUS_CALLDISCONNECTED),
				EngineHost.awaitMessage(MainActivity.MSG_ID_USER_CONTROLLER));
	}

	@Test
	public void networkTypeFromApnNames() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		NaviPhone phone = EngineHost.field(activity, "mNaviPhone");
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is marked disconnected so that getNetworkType has to classify by the mobile
		// network and its extra info, which holds the APN name.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);

		// Paired by index with types: " CMNET " shows that surrounding spaces and letter case are
		// ignored, an unknown name gives NT_OTHER, and an empty extra info gives NT_WIFI.
		String[] apns = { "cmwap", " CMNET ", "uninet", "3gwap", "ctc", "ctwap", "internet", "other", "" };
		int[] types = { NaviPhone.NT_GPRS_WAP, NaviPhone.NT_GPRS_NET, NaviPhone.NT_UNI_NET, NaviPhone.NT_UNI_3G_WAP,
				NaviPhone.NT_CT_NET, NaviPhone.NT_CT_WAP, NaviPhone.NT_ETHERNET, NaviPhone.NT_OTHER, NaviPhone.NT_WIFI };
		for (int i = 0; i < apns.length; i++) {
			shadowOf(mobile).setExtraInfo(apns[i]);
			assertEquals(apns[i], types[i], phone.getNetworkType());
		}
		// With no mobile network info at all the type is NT_UNKNOWN.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(NaviPhone.NT_UNKNOWN, phone.getNetworkType());
	}

	@Test
	public void deviceBuffersAndWifi() throws Exception {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The space in "86 0001" lets the test show that getImeiNum drops spaces before copying.
		shadowOf(telephony).setDeviceId("86 0001");
		shadowOf(telephony).setSubscriberId("460001234");
		shadowOf(telephony).setSimSerialNumber("8986 00");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4120, 52013);
		shadowOf(telephony).setCellLocation(cell);
		NaviMainActivity activity = EngineHost.start();
		NaviPhone phone = EngineHost.field(activity, "mNaviPhone");

		byte[] buffer = new byte[32];
		// Each getter returns 0 on success and copies the value as bytes; a fresh buffer each time
		// keeps bytes from an earlier value out of the comparison.
		assertEquals(0, phone.getImeiNum(buffer));
		assertEquals("860001", text(buffer));
		buffer = new byte[32];
		assertEquals(0, phone.getImsi(buffer));
		assertEquals("460001234", text(buffer));
		buffer = new byte[32];
		assertEquals(0, phone.getSimSerialNumber(buffer));
		assertEquals("898600", text(buffer));
		// A three-byte buffer gets only the first three characters, "860", so the copy is bounded
		// by the buffer length.
		byte[] small = new byte[3];
		phone.getImeiNum(small);
		assertEquals("860", text(small));
		assertEquals(52013, phone.getGsmCid());
		assertEquals(4120, phone.getGsmLac());

		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// Seventeen bytes exactly fit a colon-separated MAC such as "00:00:00:00:00:00".
		buffer = new byte[17];
		// Without connection info the call returns 0 and writes the all-zero MAC, and the SSID
		// reads "UNKNOWN".
		assertEquals(0, phone.getMacAddress(buffer));
		assertEquals("00:00:00:00:00:00", text(buffer));
		assertEquals("UNKNOWN", phone.getWifiSsid());
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf(info).setMacAddress("AC:DE:48:00:11:22");
		shadowOf(info).setSSID("car");
		shadowOf(info).setRssi(-72);
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		// With Wi-Fi enabled and connection info present the call returns 1 and copies the real
		// MAC; the SSID keeps its surrounding quotes.
		assertEquals(1, phone.getMacAddress(buffer));
		assertEquals("AC:DE:48:00:11:22", text(buffer));
		assertEquals("\"car\"", phone.getWifiSsid());
		// The RSSI is mapped onto 0 to 100: -72 gives 50, a strong -30 is capped at 100 and a weak
		// -120 is held at 0.
		assertEquals(50, phone.getWifiRssi());
		shadowOf(info).setRssi(-30);
		assertEquals(100, phone.getWifiRssi());
		shadowOf(info).setRssi(-120);
		assertEquals(0, phone.getWifiRssi());
	}
}
