/*
 * Drives the location code under Robolectric by feeding Location fixes through the shadow
 * LocationManager with send() and checking, as strings in a Recorder, what reaches the listener.
 * send() advances the main looper clock by 2 s before each fix and idles the looper after it, so
 * callbacks have run before any assert. GeocoderShadow's static province and city decide what
 * address a network fix gets, so tests set or clear them before sending. Satellite status comes
 * from the GpsStatusShadow taken from the manager, and NMEA sentences go straight to the GPS
 * class's listener.
 */
package com.belbetra.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import cld.navi.GpsStatusShadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Hybrid location to an ICldLocationChangeListener. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GpsStatusShadow.class, GeocoderShadow.class })
public class LocationTest {

	/** Each fix as "type lat lon accuracy speed bearing", each satellite report as "sats" and its PRNs. */
	static class Recorder implements ICldLocationChangeListener {
		final List<String> events = new ArrayList<String>();

		public synchronized void onLocationChange(int type, double latitude, double longitude, int accurate,
				double height, float speed, long time, float bearing) {
			// accurate is an int and speed and bearing are floats, so fix(…, 8) with speed 15
			// prints as "8 15.0 180.0"; height and time are left out of the string.
			events.add(type + " " + latitude + " " + longitude + " " + accurate + " " + speed + " " + bearing);
		}

		public synchronized void onSatelliteStatusChange(int count, int[] prn, float[] snr, float[] elevation,
				float[] azimuth) {
			StringBuilder prns = new StringBuilder("sats");
			// Loops to count rather than prn.length, so only the first count entries are recorded.
			for (int i = 0; i < count; i++) {
				prns.append(' ').append(prn[i]);
			}
			events.add(prns.toString());
		}

		synchronized String last() {
			return events.get(events.size() - 1);
		}
	}

	private static Location fix(String provider, double latitude, double longitude, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		// Every fix carries speed 15 and bearing 180, yet network fixes are expected to report 0.0
		// for both (see the type 2 and type 0 asserts), so these reach the listener only on GPS
		// fixes.
		location.setSpeed(15);
		location.setBearing(180);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Sends a fix 2 s after the previous one, past the update interval that was asked for. */
	private static void send(Location location) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Stamps the fix with the clock just advanced by idleFor, so its age is measured from the
		// moment it is sent.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager()).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	private static LocationManager manager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void gpsAndBaiduFixesReachTheListener() throws Exception {
		Recorder recorder = new Recorder();
		// getInstance() hands back the shared manager; the last test builds one of its own
		// instead.
		CldLocationManager locations = CldLocationManager.getInstance();
		locations.setContext(RuntimeEnvironment.getApplication());
		locations.setLocationListener(recorder);
		locations.startLocation();
		assertTrue(locations.isGpsEnabled());
		assertFalse(locations.isLocationValid());

		send(fix(LocationManager.GPS_PROVIDER, 22.5, 113.9, 8));
		assertEquals("1 22.5 113.9 8 15.0 180.0", recorder.last());
		assertTrue(locations.isGpsValid());
		assertTrue(locations.isLocationValid());
		// Lies about 17.5 degrees of latitude from the first fix; the listener is expected not to
		// see it, so the last event stays the earlier fix.
		send(fix(LocationManager.GPS_PROVIDER, 40.0, 160.0, 8));
		assertEquals("1 22.5 113.9 8 15.0 180.0", recorder.last());

		// the Baidu stand-in: a network fix with a city comes as type 2; a coarse one without is dropped
		GeocoderShadow.province = "Guangdong";
		GeocoderShadow.city = "Shenzhen";
		send(fix(LocationManager.NETWORK_PROVIDER, 22.6, 114.0, 40));
		assertEquals("2 22.6 114.0 40 0.0 0.0", recorder.last());
		assertEquals("Guangdong", locations.getLocationProvince());
		assertEquals("Shenzhen", locations.getLocationCity());
		// The event count is compared instead of last(), because a dropped fix adds nothing and
		// last() would still match the type 2 event.
		int seen = recorder.events.size();
		GeocoderShadow.city = null;
		send(fix(LocationManager.NETWORK_PROVIDER, 22.7, 114.1, 2500));
		assertEquals(seen, recorder.events.size());
		// With no city in the reply, the city from the previous fix is expected to be kept.
		assertEquals("Shenzhen", locations.getLocationCity());

		locations.stopLocation();
		// stopLocation() is expected to remove every update listener it registered, including the
		// network one.
		assertTrue(shadowOf(manager()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void networkFallbackAndGsaSatellites() throws Exception {
		Recorder recorder = new Recorder();
		CldLocationManager.getInstance().enableBdLocation(false);
		CldLocationGps gps = new CldLocationGps(RuntimeEnvironment.getApplication(), recorder);
		gps.startLocation();
		// The first test leaves the static fields set; with both null the shadow returns null, so
		// no address is found.
		GeocoderShadow.province = null;
		GeocoderShadow.city = null;

		// GPS not valid yet: network fixes are passed on as type 0 (the geocoder finds no address), coarse ones are not
		send(fix(LocationManager.NETWORK_PROVIDER, 30.5, 114.3, 60));
		assertEquals("0 30.5 114.3 60 0.0 0.0", recorder.last());
		assertTrue(gps.isNetworkLocValid());
		send(fix(LocationManager.NETWORK_PROVIDER, 30.6, 114.4, 2000));
		assertEquals("0 30.5 114.3 60 0.0 0.0", recorder.last());

		// a GSA sentence in 2D/3D mode picks the satellites it lists; a no-fix sentence is ignored
		CldLocationGps.CldNmeaListener nmea = gps.new CldNmeaListener();
		// Shadow.extract gives the GpsStatusShadow listed in @Config, through which satellite
		// status is sent.
		GpsStatusShadow status = (GpsStatusShadow) Shadow.extract(manager());
		GnssStatus.Builder satellites = new GnssStatus.Builder();
		for (int svid : new int[] { 3, 5, 12, 17 }) {
			// The eighth argument is usedInFix, so satellites 3, 5 and 12 count as used in the fix
			// and 17 does not.
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, svid != 17, false, 0f,
					false, 0f);
		}
		nmea.onNmeaReceived(0, "$GPGSA,A,3,05,12,17,,,,,,,,,,1.8,1.0,1.5*33\r\n");
		status.sendSatellites(satellites.build());
		send(fix(LocationManager.GPS_PROVIDER, 30.5, 114.3, 5));
		// The GSA sentence in mode 3 lists 05, 12 and 17, so 17 is reported although it was not
		// used in the fix, and 3 is left out although it was.
		assertEquals("sats 5 12 17", recorder.last());
		assertEquals(3, gps.getGpsInfo().iSatCount);
		nmea.onNmeaReceived(0, "$GPGSA,A,1,05,,,,,,,,,,,,,,*1E\r\n");
		status.sendSatellites(satellites.build());
		send(fix(LocationManager.GPS_PROVIDER, 30.5, 114.3, 5));
		// without GSA data the satellites used in the fix count
		assertEquals("sats 3 5 12", recorder.last());

		// network fixes are ignored while GPS is valid
		int seen = recorder.events.size();
		send(fix(LocationManager.NETWORK_PROVIDER, 30.7, 114.5, 60));
		assertEquals(seen, recorder.events.size());
		gps.stopLocation();
	}

	@Test
	public void monitorStartedAloneStartsBaidu() throws Exception {
		// An instance apart from getInstance()'s, so the enable flag set here is not shared with
		// the other tests.
		CldLocationManager locations = ReflectionHelpers.callConstructor(CldLocationManager.class);
		locations.enableBdLocation(true);
		locations.setContext(RuntimeEnvironment.getApplication());
		locations.setLocationListener(new Recorder());
		locations.startLocation(CldLocationManager.CldLocType.BD);
		// Runs the monitor task at once instead of waiting for its timer; with BD enabled it is
		// expected to register location updates.
		locations.getMonitorTimerTask().run();
		assertFalse(shadowOf(manager()).getLocationUpdateListeners().isEmpty());
		locations.stopLocation();
	}
}
