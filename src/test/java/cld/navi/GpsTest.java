/*
 * Runs the location side of the app against GpsStatusShadow. Opening GPS registers one status
 * listener, satellites and positions sent through the shadow reach the engine log, and closing GPS
 * removes the listener again. The second test builds its own NaviLocation with a registration
 * lambda. It checks that GPS plus BD mode splits satellites between the gps and bd lists.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import cld.navi.c3525.mainframe.NaviMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

/** GPS fixes and satellites reach the engine; the monitor re-sends after silence. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsStatusShadow.class)
public class GpsTest {

	/**
	 * Builds a GPS-provider location stamped with the current wall-clock time.
	 */
	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * Takes pairs of constellation type and satellite id. Each pair adds one satellite with the
	 * same strength, elevation and azimuth, and with the ephemeris, almanac and used flags set.
	 */
	private static GnssStatus satellites(int... constellationAndSvid) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 0; i < constellationAndSvid.length; i += 2) {
			builder.addSatellite(constellationAndSvid[i], constellationAndSvid[i + 1], 35f, 45f, 90f, true, true, true,
					false, 0f, false, 0f);
		}
		return builder.build();
	}

	@Test
	public void fixesAndSatellitesReachTheEngineAndAreResentAfterSilence() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		NaviLocation location = EngineHost.field(activity, "mNaviLocation");
		assertEquals(0, location.getGPS());
		// getGPS returns 0 and openGPS returns 2 here; after opening, exactly one GpsStatus
		// listener is held by the shadow.
		assertEquals(2, location.openGPS());
		assertEquals(1, shadowOf(manager).getGpsStatusListeners().size());

		ShadowLog.clear();
		((GpsStatusShadow) Shadow.extract(manager)).sendSatellites(satellites(GnssStatus.CONSTELLATION_GPS, 5, GnssStatus.CONSTELLATION_GPS, 12));
		shadowOf(manager).simulateLocation(fix(39.9, 116.4));
		// Satellite ids are listed per system, so with only GPS satellites the bd list stays
		// empty.
		assertEquals("satellites gps=5,12 bd=", EngineHost.awaitLine("satellites"));
		EngineHost.awaitLine("fix lat=39.900000 lon=116.400000 valid=1");

		// no fix for a while: the monitor sends the last one again, marked invalid
		EngineHost.awaitLine("fix lat=39.900000 lon=116.400000 valid=0");

		// closeGPS returns 0 and unregisters the status listener.
		assertEquals(0, location.closeGPS());
		assertTrue(shadowOf(manager).getGpsStatusListeners().isEmpty());
	}

	@Test
	public void gpsPlusBdSplitsSatellitesAtPrn200() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// A static flag: it is set before the NaviLocation is built and is not reset by this test.
		NaviLocation.lIsGpsPlusBD = true;
		// The lambda takes over registration: it adds the status listener, requests location
		// updates and counts down the latch it is handed.
		NaviLocation location = new NaviLocation(activity, activity.mNaviMsgWrapper,
				(lm, statusListener, provider, minTime, minDistance, listener, latch) -> {
					lm.addGpsStatusListener(statusListener);
					lm.requestLocationUpdates(provider, minTime, minDistance, listener);
					latch.countDown();
				});
		location.getGPS();
		location.openGPS();

		ShadowLog.clear();
		((GpsStatusShadow) Shadow.extract(manager)).sendSatellites(satellites(GnssStatus.CONSTELLATION_GPS, 7,
				GnssStatus.CONSTELLATION_BEIDOU, 3, GnssStatus.CONSTELLATION_GPS, 21));
		shadowOf(manager).simulateLocation(fix(31.2, 121.5));
		// The BeiDou satellite with id 3 is listed as 203 in the bd list, while GPS ids 7 and 21
		// keep their values.
		assertEquals("satellites gps=7,21 bd=203", EngineHost.awaitLine("satellites"));
		location.closeGPS();
	}
}
