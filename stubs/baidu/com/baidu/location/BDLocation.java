/*
 * Stand-in for the Baidu location SDK, which no registry serves: a fix from Android's own
 * network location, with province and city from the Geocoder. Only what CldLocationBaidu calls.
 */
package com.baidu.location;

public class BDLocation {

	private double mLatitude;
	private double mLongitude;
	private float mRadius;
	private String mProvince;
	private String mCity;

	public BDLocation(double latitude, double longitude, float radius, String province, String city) {
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
		mProvince = province;
		mCity = city;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}
}
