package com.belbetra.location;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Wraps the Baidu LocationClient, reports fixes that pass its filters to the listener and keeps
 * the last non-empty province and city.
 */
public class CldLocationBaidu 
{
	private LocationClient mLocClient = null;       // object of location client
	private BDLocationListener mBDLocationListener = null;
	private ICldLocationChangeListener mCldLocationListener = null;
	
	private String mProvince = null;                // Latest Province
 	private String mCity = null;                    // Latest City
 	private boolean mIsBDValide = false;            // Current BDLocation is valid
	
 	private final int MIN_LOCAL_INTERVAL = 15000;   // min interval for local location
	private final int MIN_NET_INTERVAL = 30000;     // min interval for network location
	
	/**
     * CldLocationBaidu
     *@param context
     * Constructor of CldLocationBaidu.
     */ 
	public CldLocationBaidu(Context context, ICldLocationChangeListener loclistener)
	{
		Log.i("CldLocationBaidu", "create!");
		mLocClient = new LocationClient(context);
		mBDLocationListener = new LocationListener();
		mCldLocationListener = loclistener;
		// Must follow the field assignments, because it registers mBDLocationListener, which would
		// otherwise still be null.
		InitLocation();
	}
	
	/**
	 * InitLocation
	 *@return	void
	 * Initialize location values
	 */
	public void InitLocation()
	{
		Log.i("CldLocationBaidu", "InitLocation!");
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		option.setOpenGps(false);            // do not open GPS
		option.setCoorType("bd09ll");		 // return bd09ll type of coordinates			
		option.setProdName(CldLocationManager.getProductName()); // set product name
		option.setScanSpan(MIN_LOCAL_INTERVAL); // scanning location interval
		option.setAddrType("all");  // request full address information
		mLocClient.setLocOption(option);
		// Each call registers the listener again, so calling this method twice can deliver every
		// fix twice.
		mLocClient.registerLocationListener(mBDLocationListener); // register location listener
	}
	
	/**
	 * startLocation
	 *@return	void
	 * Start location service of Baidu
	 */
	public void startLocation()
	{
		// Only a client that is not already running is started, so repeated calls from the monitor
		// timer do nothing.
		if(!mLocClient.isStarted())
		{
			try
			{
				Log.i("CldLocationBaidu", "startLocation!");
				mLocClient.start();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * stopLocation
	 *@return	void
	 * Stop location service of Baidu
	 */
	public void stopLocation()
	{
		if(mLocClient.isStarted())
		{
			Log.i("CldLocationBaidu", "stopLocation!");
			mLocClient.stop();
		}
	}
	
	/**
	 *getLocationProvince()
	 *@return String
	 * Get the province of current location
	 */
	public String getLocationProvince()
	{
		return mProvince;
	}
	
	/**
	 * getLocationCity()
	 * @return
	 * String
	 * Get the city of current location
	 */
	public String getLocationCity()
	{
		return mCity;
	}
	
	/**
	 * setBDLocationValid()
	 * @param bValid
	 * @return
	 * void
	 * Set Baidu locatin is valid or not.
	 */
	public void setBDLocationValid(boolean bValid)
	{
		mIsBDValide = bValid;
	}
	
	/**
	 * isBDLocationValid()
	 * @return
	 * boolean
	 * Check baidu location is valid
	 */
	public boolean isBDLocationValid()
	{
		return mIsBDValide;
	}
	
	/**
	 * class LocationListener
	 * Define Baidu location listener
	 */
	class LocationListener implements BDLocationListener
	{
		@Override
		public void onReceiveLocation(BDLocation location) 
		{
			// A null location is dropped with no state change and no callback.
			if(location != null)
			{
				double lat = location.getLatitude();
				double lon = location.getLongitude();
				int rad = (int)location.getRadius();
				
				
				String province = location.getProvince();
				String city = location.getCity();
				
				Log.i("BDLocationListener", "lat:" + lat + ", lon:" + lon + ", rad:"+rad + ", province: " + province + ", city: " + city);
				if(CldLocationManager.isGpsLogEnable())
				{
					CldLocationManager.log("[BDLocationListener]lat:" + lat + ", lon:" + lon + ", rad:"+rad 
					+ ", province: " + province + ", city: " + city, true);
				}
				
				// Ignore locations outside the accepted lat/lon range.
				if(lon < 70.00 || lon > 140 || lat < 5 || lat > 75)
				{
					return;
				}
				
				// A coarse fix (radius 2000 or more) with no city is dropped. Example: rad 2500
				// with city "" returns here, while rad 1500 with no city is still reported.
				if(rad >= 2000 && (city == null || city.length() == 0))
				{
					return;
				}
				
				// Set before the callback. The monitor timer reads this flag and clears it, and
				// that resets its count of missed cycles.
				mIsBDValide = true;
				if(mCldLocationListener != null)
				{
					mCldLocationListener.onLocationChange(CldLocationManager.CldLocType.BD, lat, lon, rad, 0.00, 0.00f, 0, 0.00f);
				}
				
				// Empty or null values never overwrite the last good province or city.
				if(province !=null && province.length() > 0)
				{
					mProvince = province;
				}
				
				if(city != null && city.length() > 0)
				{
					mCity = city;
				}		
				
				LocationClientOption option = mLocClient.getLocOption();
				// After the first accepted fix the interval is raised from 15000 to 30000 and the
				// address type changes. Later fixes keep 30000, so this runs only once.
				if(option.getScanSpan() < MIN_NET_INTERVAL)
				{
					option.setScanSpan(MIN_NET_INTERVAL);
					option.setAddrType("detail");      // request detailed address information
					mLocClient.setLocOption(option);
				}
			}
		}
	}
}
