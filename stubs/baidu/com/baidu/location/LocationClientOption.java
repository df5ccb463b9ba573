/*
 * Stand-in for the Baidu location SDK (see BDLocation): the client's options. Only the scan span
 * changes what LocationClient does; the others are kept as given.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	private LocationMode mLocationMode;
	private boolean mOpenGps;
	private String mCoorType;
	private String mProdName;
	private int mScanSpan;
	private String mAddrType;

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setProdName(String prodName) {
		mProdName = prodName;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public int getScanSpan() {
		return mScanSpan;
	}

	public void setAddrType(String addrType) {
		mAddrType = addrType;
	}
}
