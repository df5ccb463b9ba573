/*
 * Stand-in for the Baidu location SDK (see BDLocation): requests Android's NETWORK_PROVIDER
 * updates every scan span on the main looper and hands each fix, with the Geocoder's admin area
 * as province and locality as city, to every registered listener.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context mContext;
	private final LocationManager mLocationManager;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	private final LocationListener mNetworkListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			String province = null;
			String city = null;
			try {
				List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					province = addresses.get(0).getAdminArea();
					city = addresses.get(0).getLocality();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude(),
					location.getAccuracy(), province, city);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(bdLocation);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public LocationClientOption getLocOption() {
		return mOption;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Only the scan span is used here; the location mode, GPS flag and coordinate type in the
	 * option are ignored, so fixes carry Android's raw network coordinates. A span of 0 here means
	 * continuous updates, whereas Baidu's client then locates just once.
	 */
	public void start() {
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mOption.getScanSpan(), 0,
				mNetworkListener, Looper.getMainLooper());
		mStarted = true;
	}

	public void stop() {
		mLocationManager.removeUpdates(mNetworkListener);
		mStarted = false;
	}
}
