/*
 * Binds the position ReportService and queries it through its AIDL interface, first with no engine
 * running, then after the activity has started and received a GPS location. GpsStatusShadow is
 * registered so that the GPS status calls the location code makes can run under Robolectric. The
 * simulated location is delivered to NaviLocation, and the test waits for the engine's log line
 * before querying, so the service's answer is built from the same location. The duid comes from
 * the preferences that the activity writes.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import cld.navi.c3525.mainframe.NaviMainActivity;
import cld.navi.position.frame.GpsDataParam;
import cld.navi.position.frame.IGetParamFromNavi;
import cld.navi.position.frame.ReportService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The position service asks the engine through IGetParamFromNavi. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsStatusShadow.class)
public class ReportServiceTest {

	@Test
	public void positionServiceAnswersFromTheEngine() throws Exception {
		// The service is created and bound in-process, and the stub's asInterface turns the
		// returned binder into the interface the test calls.
		IGetParamFromNavi navi = IGetParamFromNavi.Stub.asInterface(
				Robolectric.buildService(ReportService.class).create().get().onBind(new Intent()));
		// Before any engine start the answers are the defaults: -1, null, an empty session and -1.
		assertEquals(-1, navi.getKuidFromNavi());
		assertNull(navi.getRuidXYFromNavi());
		assertEquals("", navi.getSessionFromNavi());
		assertEquals(-1, navi.getDuidFromNavi());

		NaviMainActivity activity = EngineHost.start();
		NaviLocation gps = EngineHost.field(activity, "mNaviLocation");
		// GPS is obtained and opened before the simulated location, so a listener is registered to
		// receive it.
		gps.getGPS();
		gps.openGPS();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.5);
		fix.setLongitude(116.25);
		fix.setAltitude(50);
		fix.setBearing(90);
		fix.setSpeed(12);
		fix.setTime(1700000000000L);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The awaited line is the engine's log of the new latitude; querying earlier could still
		// return the old data.
		EngineHost.awaitLine("fix lat=39.500000");

		GpsDataParam ruid = navi.getRuidXYFromNavi();
		// Degrees are scaled by one million (116.25 gives 116250000, 39.5 gives 39500000) and the
		// time goes from milliseconds to seconds (1700000000000 gives 1700000000); speed, altitude
		// and bearing come through as their integer values.
		assertEquals(116250000, ruid.x);
		assertEquals(39500000, ruid.y);
		assertEquals(12, ruid.speed);
		assertEquals(50, ruid.high);
		assertEquals(90, ruid.derection);
		assertEquals(1700000000, ruid.time);
		assertEquals(0, ruid.ruid);
		assertEquals(-1, navi.getKuidFromNavi());
		assertEquals("", navi.getSessionFromNavi());

		activity.saveDuidToPref(77);
		assertEquals(77, navi.getDuidFromNavi());
	}
}
