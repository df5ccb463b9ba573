package com.belbetra.location;

public interface ICldLocationChangeListener
{
	/**
     *Interface for updating location 
     */
	public void onLocationChange(int iLocType, double latitude, double longitude, int iAccurate, double dHeight, float fSpeedInfo, long lTimeInfo, float fBearingInfo);
	
	/** 
     *Interface for updating current satellite status 
     */
	public void onSatelliteStatusChange(int iSatCount, int[] arrPrn, float[] arrSnr, float[] arrElevation, float[] arrAzimuth);
	
}
