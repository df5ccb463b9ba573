/*
 * Bridges Android location services to native code. Satellite status events fill fixed-size
 * arrays, and each accepted location fix pushes those arrays and the fix to native methods. A
 * background monitor thread re-sends the last known data when fixes stop arriving. getGPS creates
 * the listeners, openGPS registers them through GPSRegisterCallback, and closeGPS removes them.
 * The satellite arrays, counts and freshness flag are shared by the status listener, the location
 * listener and the monitor thread, and every access to them is guarded by syncGps.
 */
package cld.navi;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

public class NaviLocation
{
	/**
	 * When true, every location fix is accepted; when false, a fix needs infixsat of at least 3
	 * from the latest satellite status event.
	 */
	private boolean lUnUseInfixsat = true;
	private LocationManager lLocationManager = null;
	private Criteria lCriteria = null;
	private String lLocationProvider = null;
	private NaviGPSStatusListener lGPSStatusListener = null;
	private NaviLocationListener lLocationListener = null;
	/**
	 * Handed to registerGPS as the minimum time in milliseconds and the minimum distance between
	 * location updates.
	 */
	private long lMinTime = 1000;
	private float lMinDistance = 0;
	
	private static final int MIN_LOCUPDATE_INTERVAL = 1000;
	/**
	 * The monitor treats fixes as stopped once more than this many milliseconds pass since
	 * lLocLastUpdateTime.
	 */
	private static final int MAX_LOCUPDATE_DELAY = 2000;
	/**
	 * Satellite data older than this many milliseconds, measured from lSatLastUpdateTime, clears
	 * lIsSatInfoFill after its next push.
	 */
	private static final int MAX_SATUPDATE_DELAY = 2000;
	/**
	 * Length of every satellite array and the cap on each stored satellite count.
	 */
	private static final int MAX_SATELLITE_NUM = 32;
	
	
	// 辅助参数，用于定时器以及时信状态监控
	private boolean lIsSatInfoFill = false;
	/**
	 * Both are set from System.currentTimeMillis(); lSatLastUpdateTime is refreshed by status
	 * events and by accepted fixes alike.
	 */
	private long lLocLastUpdateTime=0, lSatLastUpdateTime=0;
	
	private Thread lGpsMonitorThread=null;
	private volatile boolean lIsGpsMonitorThreadRunning=false;
	/**
	 * Reset to 5 on each accepted fix; the monitor decrements it once per one-second tick and only
	 * checks for stale fixes after it reaches 0, giving roughly five seconds of grace.
	 */
	private int lGpsMonitorCounter= 5;
	private int infixsat = 0;		//用于控制 是否上报数据。
	

	// 定位信息，用于 setLocationInfor()接口
	private double lLatitude =0, lLongtitude =0, lAltitude =0;
	private float lBearing=0;
	private long lTime =0;
	private float lSpeed =0;
	
	// 卫星信息，用于 setSatelliteStatus()和 setSatelliteStatusGpsBd()接口
	private int lSvCount_gps=0;
	private int[] lPrns_gps=null;
	private float[] lSnrs_gps=null, lElev_gps=null, lAzim_gps=null;
	private int lUsedInFixMask_gps=0;
	
	
	private int mSvCount_bd=0;
	private int[] mPrns_bd=null;
	private float[] mSnrs_bd=null, mElev_bd=null, mAzim_bd=null;
	private int mUsedInFixMask_bd=0;
	
	/**
	 * Static and read by the constructor to decide whether to allocate the _bd arrays, so it must
	 * be set before a NaviLocation is built.
	 */
	protected static boolean lIsGpsPlusBD = false;	

	/**
	 * Lock for the satellite arrays, counts and lIsSatInfoFill, created in the constructor.
	 */
	private Object syncGps=null;
	
	private Context mContext=null;
	private MainActivity.NaviMsgWrapper mNaviMsgWrapper=null;
	private GPSRegisterCallback mGpsRegister=null;
	
	// 系统版本与环境变量管理
	private long l3DASysEnvBufAddr=0;
	private boolean lCheck3DASysEnv=false;
	
	// 加密需要的环境变量
	public native long AddEnvToSys(double longtitude, double latitude, float bearing, float speed); // 增加系统环境变量
	public native short loadJSysVer(); // 加载系统版本号
	public native short loadCSysVer(); // 加载系统版本号
	public native int  InitFieldAndMethod();
	public native void setLocationInfor(double latitude, double longtitude, double altitude, float bearing, 
			long stdTimeMillis, 
			float speed,
			int gpsValid,			// gps信号标志
			long buffAddr); 		
	public native void setLocationInfor(double value, long extra, long buffAddr);
	
	/**
	 * In the shown calls the last argument is 1 when the arrays hold data that is still current
	 * and 0 when the monitor treats the signal as lost.
	 */
	public native void setSatelliteStatus(int gpsSatCount,
			int[] prn,	float[] snr, float[] elevation, float[] azimuth, int usedinfixMask,
			int buffAddr);
	
	public native void setSatelliteStatusGpsBd(
			int gpsSatCount, int[] prnGps, float[] snrGps, float[] elevationGps, float[] azimuthGps, int usedGpsFixMask,
			int bdSatCount, int[] prnBd, float[] snrBd, float[] elevationBd, float[] azimuthBd, int usedBdFixMask,
			int buffAddr);
	

	/**
	 *	GPS 注册回调函数
	 * */
	public interface GPSRegisterCallback
	{
		/**
		 * openGPS blocks on latch.await(), so this call returns control to openGPS only after
		 * something counts the latch down.
		 */
		public void registerGPS(LocationManager locationManager,
				GpsStatus.Listener gpsStatusListener, String locationProvider, long minTime, float minDistance,
	            LocationListener listener, CountDownLatch latch);
	}
	

	public class NaviGPSStatusListener implements GpsStatus.Listener
	{
		public void onGpsStatusChanged(int event)
		{
			// Other event types leave all shared state untouched.
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
			{
				// The satellite arrays and counts are written and read under syncGps.
				synchronized (syncGps)
				{
					if (lIsGpsPlusBD)
					{
						lSvCount_gps = 0;
						int gps_i=0,bd_i=0;
						int i=0;
						infixsat = 0;
						GpsStatus status = lLocationManager.getGpsStatus(null);
						{
							// Only PRN and SNR are cleared; elevation and azimuth slots keep older
							// values until overwritten.
							for(i=0; i<MAX_SATELLITE_NUM; i++)
							{
								lPrns_gps[i]=0;
								lSnrs_gps[i]=0.0f;
							
								mPrns_bd[i]=0;
								mSnrs_bd[i]=0.0f;
							}
							Iterator<GpsSatellite> iter = status.getSatellites().iterator();
							GpsSatellite sat = null;
						
							if (iter != null)
							{
								while (iter.hasNext())
								{
									sat = iter.next();	
									int Prn = sat.getPrn();
									// PRNs below 200 go to the GPS arrays and all others to the
									// _bd arrays, each with its own index.
									if( Prn < 200)
									{
										// Once a group holds 32 satellites, further ones in that
										// group are skipped without counting toward infixsat.
										if( gps_i >= MAX_SATELLITE_NUM )
										{
											continue;
										}
										lPrns_gps[gps_i] = Prn;
										lSnrs_gps[gps_i] = sat.getSnr();
										lAzim_gps[gps_i] = sat.getAzimuth();
										lElev_gps[gps_i] = sat.getElevation();
									
										 // A satellite with SNR at or below 0 is written but its
										 // index is not advanced, so the next satellite overwrites
										 // the slot. Example: PRN 5 at SNR 30, PRN 7 at 0 and PRN
										 // 9 at 25 leave slots 0 and 1 holding 5 and 9, with gps_i
										 // equal to 2.
										 if( lSnrs_gps[gps_i]  <= 0)
										 {
											 continue;
										 }
									 
										gps_i++;
									
									}else
									{
										if( bd_i >= MAX_SATELLITE_NUM )
										{
											continue;
										}
										mPrns_bd[bd_i] = Prn;
										mSnrs_bd[bd_i] = sat.getSnr();
										mAzim_bd[bd_i] = sat.getAzimuth();
										mElev_bd[bd_i] = sat.getElevation();
									
										if( mSnrs_bd[bd_i]  <= 0)
										{
											 continue;
										}
									 
										bd_i++;
									
									}
								
									 // Reached only for stored satellites with positive SNR, so
									 // infixsat counts just those used in the fix.
									 if (sat.usedInFix())
									 {
										 infixsat++;
									 }
								
								
									NaviDebug.LOG_OUT("[onGpsStatusChanged]  i="+i+"   prns = "+sat.getPrn()
											+"  snr ="+sat.getSnr()+"  Elev="+sat.getElevation()+"   Azim ="+sat.getAzimuth(), true);
									i++;
								
								}	//end while
							}
						
							NaviDebug.LOG_OUT("[onGpsStatusChanged]  infixsat="+infixsat, true);
							// The indices never go past MAX_SATELLITE_NUM, so this limit only caps the count.
							lSvCount_gps = (gps_i<MAX_SATELLITE_NUM)? gps_i:MAX_SATELLITE_NUM;
							mSvCount_bd = (bd_i<MAX_SATELLITE_NUM)? bd_i:MAX_SATELLITE_NUM;
							lIsSatInfoFill=true;
							lSatLastUpdateTime=System.currentTimeMillis();
							NaviDebug.LOG_OUT("[onGpsStatusChanged]-->2 lSvCount="+lSvCount_gps+" mSvCount_bd="+mSvCount_bd , true );
						}
					
					}else
					{
					
						int i=0;
						lSvCount_gps = 0;
						infixsat = 0;
						// Without the second group, every satellite is stored in order whatever
						// its SNR.
						GpsStatus status = lLocationManager.getGpsStatus(null);
						{
							Iterator<GpsSatellite> iter = status.getSatellites().iterator();
							GpsSatellite sat = null;	
						
							if (iter != null)
							{
								while (iter.hasNext())
								{
									// 数组容量有限，多余的卫星不再记录
									if( i >= MAX_SATELLITE_NUM )
									{
										break;
									}
									sat = iter.next();				
								
									lPrns_gps[i] = sat.getPrn();
									lSnrs_gps[i] = sat.getSnr();
									lElev_gps[i] = sat.getElevation();
									lAzim_gps[i] = sat.getAzimuth();							
								
									 if (sat.usedInFix())
									 {
										 infixsat++;
									 }
								
								
									NaviDebug.LOG_OUT("[onGpsStatusChanged]  i="+i+"   prns = "+sat.getPrn()
											+"  snr ="+sat.getSnr()+"  Elev="+sat.getElevation()+"   Azim ="+sat.getAzimuth(), true);
									i++;
								}
							
							}
						
						
							NaviDebug.LOG_OUT("[onGpsStatusChanged]  infixsat="+infixsat, true);
							// The break keeps i at or below 32, so this yields i.
							lSvCount_gps = (i<MAX_SATELLITE_NUM)? i:MAX_SATELLITE_NUM;
							lIsSatInfoFill=true;
							lSatLastUpdateTime=System.currentTimeMillis();
							NaviDebug.LOG_OUT("[onGpsStatusChanged]-->2 mSvCount="+lSvCount_gps , true );
						}
					}
				}

			} //end if event
		}
	}

	private class NaviLocationListener implements LocationListener
	{
		private boolean mIsProviderEnable=false;
		@Override
		public void onLocationChanged(Location location)
		{
			// The GMT+8 calendar only formats the log line; lTime below keeps the raw UTC
			// milliseconds.
			Calendar stdC = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
			
			stdC.setTimeInMillis(location.getTime());
			NaviDebug.LOG_OUT("[onLocationChanged]-->utcTime="+String.valueOf(location.getTime()), true);
			NaviDebug.LOG_OUT("[onLocationChanged]-->locTime=["+stdC.get(Calendar.YEAR)+","
					+(stdC.get(Calendar.MONTH)+1)+
					","+stdC.get(Calendar.DAY_OF_MONTH)+","+stdC.get(Calendar.HOUR_OF_DAY)+","
					+stdC.get(Calendar.MINUTE)+","+stdC.get(Calendar.SECOND)+","+stdC.get(Calendar.MILLISECOND)
					+ "]", true);
			
			
			NaviDebug.LOG_OUT("[onLocationChanged]-->(Longitude,Latitude)=("
					+String.valueOf(location.getLongitude())+","+String.valueOf(location.getLatitude())+")", true);
			NaviDebug.LOG_OUT("[onLocationChanged]-->hasAltitude="+String.valueOf(location.hasAltitude())
					+", Altitude="+String.valueOf(location.getAltitude()), true);
			NaviDebug.LOG_OUT("[onLocationChanged]-->hasBearing="+String.valueOf(location.hasBearing())
					+", Bearing="+String.valueOf(location.getBearing()), true);
			NaviDebug.LOG_OUT("[onLocationChanged]-->hasSpeed="+String.valueOf(location.hasSpeed())+
					", Speed="+String.valueOf(location.getSpeed()), true);
			
			
			if ((infixsat >= 3) || (lUnUseInfixsat == true))
			{
				// Accepting a fix restarts the monitor's grace period.
				lGpsMonitorCounter = 5;
				
				// 获取定位信息
				lLatitude = location.getLatitude();
				lLongtitude = location.getLongitude();
				lAltitude = location.getAltitude();
				// Missing bearing or speed is reported as 0 rather than as the provider's default
				// value.
				lBearing = (location.hasBearing())?location.getBearing():0.0f;
				lTime = location.getTime();							
				lSpeed = (location.hasSpeed())?location.getSpeed():0.0f;					
				
			
				synchronized (syncGps)
				{
					// Satellite arrays are pushed only after a status event has filled them. If
					// they are older than MAX_SATUPDATE_DELAY, they are sent once more and then
					// marked stale, so later fixes stop resending them until a new status event
					// arrives.
					if(lIsSatInfoFill)
					{
						if( !lIsGpsPlusBD )
						{
							setSatelliteStatus( lSvCount_gps,
									lPrns_gps, lSnrs_gps, lElev_gps, lAzim_gps, lUsedInFixMask_gps,
									1);
						}else
						{
							setSatelliteStatusGpsBd(
									lSvCount_gps,lPrns_gps, lSnrs_gps, lElev_gps, lAzim_gps, lUsedInFixMask_gps,
									mSvCount_bd, mPrns_bd, mSnrs_bd, mElev_bd, mAzim_bd, mUsedInFixMask_bd,
									1);
						}
					
						if ( (System.currentTimeMillis() - lSatLastUpdateTime) > MAX_SATUPDATE_DELAY)
						{
							lIsSatInfoFill = false;			
						}
					
				}
				}
				// 与系统挂钩的加密函数
				if( MainActivity.getIs3DAEncry() && lCheck3DASysEnv){
					l3DASysEnvBufAddr = AddEnvToSys(lLatitude,lLongtitude, lBearing, lSpeed);
				}else{
					l3DASysEnvBufAddr = 0;
				}
				// gpsValid is 1 when at least one stored satellite was used in the fix, otherwise
				// 0.
				setLocationInfor(lLatitude, lLongtitude, lAltitude, lBearing, lTime, lSpeed,  ((infixsat>0)?1:0), l3DASysEnvBufAddr); // 没有卫星不能定位
				lLocLastUpdateTime = System.currentTimeMillis();
				// Resetting the satellite time here means the staleness check measures from the
				// later of the last status event or the last accepted fix.
				lSatLastUpdateTime = System.currentTimeMillis(); 
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			if( mIsProviderEnable ){
				mIsProviderEnable=false;
			}
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			mIsProviderEnable=true;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

	}


	NaviLocation(Context context, MainActivity.NaviMsgWrapper msg, GPSRegisterCallback register){
		mContext= context;		
		mNaviMsgWrapper = msg;
		mGpsRegister = register;
		
		// Criteria asks for fine accuracy with altitude, bearing and speed; openGPS uses it to
		// pick a provider.
		lLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		lCriteria = new Criteria();
		lCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		lCriteria.setAltitudeRequired(true);
		lCriteria.setBearingRequired(true);
		lCriteria.setSpeedRequired(true);

		lPrns_gps = new int[MAX_SATELLITE_NUM];
		lSnrs_gps = new float[MAX_SATELLITE_NUM];
		lElev_gps = new float[MAX_SATELLITE_NUM];
		lAzim_gps = new float[MAX_SATELLITE_NUM];
		// The _bd arrays exist only when lIsGpsPlusBD is already true at construction.
		if( lIsGpsPlusBD )
		{
			mPrns_bd = new int[MAX_SATELLITE_NUM];
			mSnrs_bd = new float[MAX_SATELLITE_NUM];
			mElev_bd = new float[MAX_SATELLITE_NUM];
			mAzim_bd = new float[MAX_SATELLITE_NUM];
		}
		
		syncGps = new Object();
	}
	
	public int getGPS() 
	{
	    lGPSStatusListener = new NaviGPSStatusListener();
	    lLocationListener = new NaviLocationListener();
		// Returns 0 when the GPS provider is enabled and -1 when it is not; either way the
		// listeners are created, and openGPS needs them to exist.
		return ( lLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 0 : -1);
	}
	
	
	public int openGPS()
	{
		// Registration happens only when no provider is recorded, so repeated calls without
		// closeGPS do not register twice.
		if (lLocationProvider == null)
	    {
	      // Picks the best enabled provider matching lCriteria and falls back to the GPS provider
	      // when none matches.
	      lLocationProvider = lLocationManager.getBestProvider(lCriteria, true);
	      if (lLocationProvider == null) {
	    	  lLocationProvider = LocationManager.GPS_PROVIDER;
	      }
	    
		  if (lLocationProvider != null)
		  {
			  // The latch lets the registering side, possibly on another thread, signal back when
			  // registration is done.
			  CountDownLatch latch=new CountDownLatch(1);
			  mGpsRegister.registerGPS(lLocationManager, lGPSStatusListener, lLocationProvider, lMinTime, lMinDistance, lLocationListener, latch);
			  try {
				latch.await();
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the method still returns 2.
				e.printStackTrace();
			}
		  }
		  else
		  {
			  return -1;
		  }
	  }
	  return 2;
	}	
	
	public int closeGPS()
	{
		// Clearing lLocationProvider lets the next openGPS register again.
		if (lLocationProvider != null){
			lLocationManager.removeGpsStatusListener(lGPSStatusListener);
			lLocationManager.removeUpdates( lLocationListener);
			lLocationProvider = null;
		}
		return 0;	
	}
	
	
	// *********** 加密算法的环境变量 **********************
	protected void init3DASysEnv(){
		// The check is armed only when the C version is non-zero and equals the J version; nothing
		// here clears it again.
		if (( loadCSysVer() != 0 )&&( loadCSysVer()==loadJSysVer() )) {
			lCheck3DASysEnv = true;
		}
	}
	// *************************************************
	
	
	
	class GpsMonitorRunnable implements Runnable{
		public GpsMonitorRunnable(){
			
		}
		
		@Override
		public void run(){
			// Runs one pass per second until stopGpsMonitor clears the volatile flag.
			while ( lIsGpsMonitorThreadRunning ){
				
				if( lGpsMonitorCounter > 0){
					lGpsMonitorCounter--;
				}else{
					long sysTime = System.currentTimeMillis();
					// With no fix for over 2000 ms, the last satellite data and the last fix are
					// re-sent. The location goes out with gpsValid 0 and no environment buffer,
					// and the satellite flag argument shows whether that data is still current.
					if( ( sysTime - lLocLastUpdateTime) > MAX_LOCUPDATE_DELAY){
							
						synchronized (syncGps)
						{
							if(lIsSatInfoFill){ // 没有捕获到，沿用最后一次的卫星信息。
								if( !lIsGpsPlusBD )
								{
									setSatelliteStatus(lSvCount_gps, 
											lPrns_gps, lSnrs_gps, lElev_gps, lAzim_gps, lUsedInFixMask_gps,
											1);
								}else
								{
									setSatelliteStatusGpsBd(
											lSvCount_gps,lPrns_gps, lSnrs_gps, lElev_gps, lAzim_gps, lUsedInFixMask_gps,
											mSvCount_bd, mPrns_bd, mSnrs_bd, mElev_bd, mAzim_bd, mUsedInFixMask_bd,
											1);
								}
							
								if ( (System.currentTimeMillis() - lSatLastUpdateTime) > MAX_SATUPDATE_DELAY){
									lIsSatInfoFill=false;
								}
							}else{	// 认为是卫信号丢失。
								if( !lIsGpsPlusBD )
								{
									setSatelliteStatus(lSvCount_gps, 
											lPrns_gps, lSnrs_gps, lElev_gps, lAzim_gps, lUsedInFixMask_gps,
											0);
								
								} else
								{
									setSatelliteStatusGpsBd(
											lSvCount_gps,lPrns_gps, lSnrs_gps, lElev_gps, lAzim_gps, lUsedInFixMask_gps,
											mSvCount_bd, mPrns_bd, mSnrs_bd, mElev_bd, mAzim_bd, mUsedInFixMask_bd,
											0);
								}
							}
						}
						
						// 不管定位信息丢不丟失，都上报定位信息，仅仅根据lIsSatInfoFill区分卫星信息的真实性
						setLocationInfor(lLatitude, lLongtitude, lAltitude, lBearing, lTime, lSpeed,0,0);
					}
				}
				// This sleep sets both the tick length for lGpsMonitorCounter and how long
				// stopGpsMonitor may wait in join.
				NaviUtils.sleepThread(1000); 	// 延迟1秒
			}
		}
	}
	
	public void startGpsMonitor(){
		// Stopping first keeps at most one monitor thread per instance.
		stopGpsMonitor();
		
		lIsGpsMonitorThreadRunning = true;
		lGpsMonitorThread = new Thread(new GpsMonitorRunnable());
		lGpsMonitorThread.start();
	}
	
	
	public void stopGpsMonitor()
	{ 
		// Cleared before join so the loop exits at its next check, at most about one sleep later.
		lIsGpsMonitorThreadRunning = false;
		
		try
		{ 
			if( lGpsMonitorThread!=null && lGpsMonitorThread.isAlive() )
			{
				lGpsMonitorThread.join();
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		lGpsMonitorThread = null;
	}
	
	void freeReference()
	{
		// Drops references so the context and managers can be collected.
		mContext = null;
		mNaviMsgWrapper = null;
		mGpsRegister=null;
		lCriteria = null;
		lPrns_gps = null;
		lSnrs_gps = null;
		lElev_gps = null;
		lAzim_gps = null;
		
		if (lIsGpsPlusBD)
		{
			mPrns_bd = null;
			mSnrs_bd = null;
			mElev_bd = null;
			mAzim_bd = null;	
		}
		
		lLocationManager = null;// 释放lLocationManager 资源
		lLocationProvider = null;
		lGPSStatusListener = null;
		lLocationListener = null;
		// synchronized on a null reference throws NullPointerException, so closeGPS and
		// stopGpsMonitor must run before this.
		syncGps = null;
	}
}
