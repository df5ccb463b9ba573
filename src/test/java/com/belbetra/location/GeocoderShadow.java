package com.belbetra.location;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's geocoder: every lookup answers the province and city a test gives, null without either. */
@Implements(Geocoder.class)
public class GeocoderShadow {

	/**
	 * Static so a test can set them before a fix. Nothing resets them between tests.
	 */
	static String province;
	static String city;

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// With neither set, the lookup answers null, so the caller finds no address.
		if (province == null && city == null) {
			return null;
		}
		Address address = new Address(Locale.CHINA);
		address.setAdminArea(province);
		address.setLocality(city);
		List<Address> addresses = new ArrayList<Address>();
		addresses.add(address);
		return addresses;
	}
}
