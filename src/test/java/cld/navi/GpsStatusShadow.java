package cld.navi;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric refuses GpsStatus listeners on every SDK above 30, while Android keeps them for
 * apps that target 30 or lower, as this one does. This shadow keeps them and answers getGpsStatus
 * from the last satellites that a test sends.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {

	/**
	 * Copy-on-write, so sendSatellites can iterate while a listener removes itself.
	 */
	private final List<GpsStatus.Listener> listeners = new CopyOnWriteArrayList<GpsStatus.Listener>();
	/**
	 * Until a test sends satellites, getGpsStatus reports none.
	 */
	private GnssStatus satellites = new GnssStatus.Builder().build();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return listeners.add(listener);
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) throws ReflectiveOperationException {
		// GpsStatus is built here through its non-public create method, found by reflection.
		Method create = GpsStatus.class.getDeclaredMethod("create", GnssStatus.class, int.class);
		create.setAccessible(true);
		// Each call builds a new status from the last satellites and ignores the status passed in.
		return (GpsStatus) create.invoke(null, satellites, 0);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return listeners;
	}

	public void sendSatellites(GnssStatus status) {
		// Stored before notifying, so a listener that calls getGpsStatus sees the new satellites.
		satellites = status;
		for (GpsStatus.Listener listener : listeners) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}
