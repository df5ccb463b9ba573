package com.belbetra.location;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * class CldLocationManager
 * 混合定位管理类
 */
public class CldLocationManager
{
	/**
	 *@ClassName: CldGPSInfo
	 * Definition of GPS informatin
	 */
	public static class CldGPSInfo
	{
		public long lTime = 0;      
		public float fSpeed = 0.00f; 
		public int iSatCount = 0;      // Number of GPS satellites
	}
	
	/**
	 *@ClassName: CldLocType
	 * Define location type.
	 */
	public static class CldLocType
	{
		public static final int AGPS = 0;         // Assisted GPS 
		public static final int GPS = 1;           // GPS
		public static final int BD = 2;             // location of Baidu 
	}
	
	private static CldLocationManager mCldLocMgr = null;    // Singleton instance
	private static Context mCtx = null;                     // Context 
	
	private static boolean mbGpsLogEnable = false;          // GPS Log
	private static boolean mbForbidBdLoc = false;           // Baidu location service forbidden
	
	private static String mstrGpsLogFile = "/sdcard/GPS_LOG.txt";   // GPS Log file path
	private static String mstrProductName = "N/A";      // current product name for Baidu SDK
	private static String mLocLogFile = null;           // file path for GPS Log
	private static boolean mbOpenFirst = true;          // Flag to indicate first write to the log file
	
	private static String mLocPackageVersion = "1.0";   // Version of CLD package
	
	private ICldLocationChangeListener mLocListener = null;             // Listener of GPS event
	private CldLocationBaidu mBdLoc = null;                             // Object of location service of Baidu
	private CldLocationGps mGpsLoc = null;                              // Object of GPS
	private Timer mMonitorTimer = null;                                 // Timer object
	/**
	 * Counts monitor cycles since the last valid Baidu fix. It starts at 10, so Baidu counts as
	 * invalid until a first fix resets it to 0.
	 */
	private int miBdMonitorCount = 10;                                  // Baidu location monitoring counter
	
	/**
	 * CldLocationManager
	 * Constructor of CldLocationManager.
	 */
	private CldLocationManager()
	{
		
	}
	
	/**
	 * getInstance()
	 *@return CldLocationManager 
	 * Get instance of CldLocationManager, only one instance was created.
	 */
	public synchronized static CldLocationManager getInstance()
	{
		if(mCldLocMgr == null)
		{
			mCldLocMgr = new CldLocationManager();
		}
		return mCldLocMgr;
	}
	
	/**
	 * 上下文
	 *@param ctx	 
	 * Set context
	 */
	public void setContext(Context ctx)
	{
		mCtx = ctx;
	}
	
	/**
	 * setLocationListener()
	 * @param loclistener
	 * void
	 * Set listener of GPS events
	 */
	public void setLocationListener(ICldLocationChangeListener loclistener)
	{
	    // Only the first listener is kept. Later calls are ignored, so it cannot be replaced or
	    // cleared.
	    if(mLocListener == null)
	    {
	    	mLocListener = loclistener;
	    }
	}
	
	/**
	 *startLocation
	 * 启动混合定位管理器(网络定位&GPS)
	 * 
	 * void
	 */
	public void startLocation()
	{
		if(mbForbidBdLoc == false)
		{
			if(mBdLoc == null)
		    {
		    	// mCtx must be set through setContext before this is called. The listener is
		    	// captured here, so setting it afterwards does not reach this object.
		    	mBdLoc = new CldLocationBaidu(mCtx, mLocListener);
		    }
		    
		    mBdLoc.startLocation();
		}
	    
	    if(mGpsLoc == null)
	    {
	    	mGpsLoc = new CldLocationGps(mCtx, mLocListener);
	    	
	    }
	    mGpsLoc.startLocation();
	    
	    if(mbForbidBdLoc == false)
	    {
	    	if(mMonitorTimer == null)
		    {
		    	mMonitorTimer = new Timer();
				// First check after 10 s, then every 5 s. The timer exists only when Baidu is
				// allowed, and the task dereferences mBdLoc without a null check.
				mMonitorTimer.schedule(getMonitorTimerTask(), 10 * 1000, 5 * 1000);  // start timer for monitoring
		    }
	    }
	}
	
	/**
	 *stopLocation
	 * 停止混合定位
	 *void
	 */
	public void stopLocation()
	{
		if(mBdLoc != null)
	    {
	    	mBdLoc.stopLocation();
	    }
	    
	    if(mGpsLoc != null)
	    {
	    	mGpsLoc.stopLocation();
	    }
	    
	    if(mMonitorTimer != null)
	    {
	    	mMonitorTimer.cancel();
	    	mMonitorTimer = null;
	    }
	}
	
	/**
	 * startLocation(int iLoc_Type)
	 *@param iLoc_Type. 0 - Baidu location, 1 - GPS, 2 - monitor timer
	 * 启动混合定位（GPS Or 网络定位）
	 *void
	 */
	public void startLocation(int iLoc_Type)
	{
		// The type values mix two schemes. 0 (AGPS) starts Baidu, while CldLocType.BD (2) only
		// starts the timer.
		if(mbForbidBdLoc == false)
		{
			if(CldLocType.AGPS == iLoc_Type)
		    {
		    	if(mBdLoc == null)
		    	{
		    		mBdLoc = new CldLocationBaidu(mCtx, mLocListener);
		    	}
		    }
		    
		    if(CldLocType.AGPS == iLoc_Type)
		    {
		    	mBdLoc.startLocation();
		    }
		}
		
	    
	    if(CldLocType.GPS == iLoc_Type)
	    {
	    	if(mGpsLoc == null)
	    	{
	    		mGpsLoc = new CldLocationGps(mCtx, mLocListener);
	    	}
	    }
	    
	    if(CldLocType.GPS == iLoc_Type)
	    {
	    	mGpsLoc.startLocation();
	    }
	    
	    if(mbForbidBdLoc == false)
	    {
	    	if(CldLocType.BD == iLoc_Type)
		    {
		    	// The timer task starts and stops mBdLoc, so it is created here if type 0 has not
		    	// created it yet.
		    	if(mBdLoc == null)
		    	{
		    		mBdLoc = new CldLocationBaidu(mCtx, mLocListener);
		    	}
		    	if(mMonitorTimer == null)
		    	{
		    		mMonitorTimer = new Timer();
					mMonitorTimer.schedule(getMonitorTimerTask(), 10 * 1000, 5 * 1000);  // start timer for monitoring
		    	}
		    }
	    }
	}
	
	/**
	 * stopLocation(int iLoc_Type)
	 *@param iLoc_Type. 0 - Baidu location, 1 - GPS, 2 - monitor timer
	 * 停止混合定位（网络定位或GPS）
	 * void
	 */
	public void stopLocation(int iLoc_Type)
	{
		if(CldLocType.AGPS == iLoc_Type)
	    {
	    	if(mBdLoc != null)
	    	{
	    		mBdLoc.stopLocation();
	    	}
	    }
	    
	    if(CldLocType.GPS == iLoc_Type)
	    {
	    	if(mGpsLoc != null)
	    	{
	    		mGpsLoc.stopLocation();
	    	}
	    }
	    
	    if(CldLocType.BD == iLoc_Type)
	    {
	    	if(mMonitorTimer != null)
	    	{
	    		mMonitorTimer.cancel();
	    		mMonitorTimer = null;
	    	}
	    }
	}
	
	/**
	 * getLocationProvince()
     * 获取省份信息
	 * @return String
	 */
	public String getLocationProvince()
	{
		String strProvince = null;
		// When Baidu exists, its value is returned even if it is null. GPS is consulted only when
		// mBdLoc was never created.
		if(mBdLoc != null)
		{
			strProvince = mBdLoc.getLocationProvince();
		}
		else if(mGpsLoc != null)
		{
			strProvince = mGpsLoc.getLocationProvince();
		}
		return strProvince;
	}
	
	/**
	 * getLocationCity
	 * @return
	 * String
	 * 获取当前城市信息
	 */
	public String getLocationCity()
	{
		String strCity = null;
		if(mBdLoc != null)
		{
			strCity = mBdLoc.getLocationCity();
		}
		else if(mGpsLoc != null)
		{
			strCity = mGpsLoc.getLocationCity();
		}
		return strCity;
	}
	
	/**
	 *getGpsInfo()
	 *@return CldGPSInfo
	 * 获取GPS卫星信息
	 */
	public CldGPSInfo getGpsInfo()
	{
		CldGPSInfo gpsinfo = null;
		if(mGpsLoc != null && mGpsLoc.isGpsValid())
		{
			gpsinfo = mGpsLoc.getGpsInfo();
		}
		return gpsinfo;
	}
	
	
	/**
	 *setGpsLogSwith()
	 *@param bSwitch
	 * 开启或关闭GPS日志
	 * void
	 */
	public void setGpsLogSwith(boolean bSwitch)
	{
		mbGpsLogEnable = bSwitch;
	}
	
	/**
	 *isGpsLogEnable
     * boolean
     * 
     * 判断是否开启GPS日志
     */
	public static boolean isGpsLogEnable()
	{
		return mbGpsLogEnable;
	}
	
    /**
     *setGpsLogFile()
     *@param log_file
     * void
     * 设置GPS日志路径
     */
	public void setGpsLogFile(String log_file)
	{
		mstrGpsLogFile = log_file;
	}
	
	public static String getGpsLogFile()
	{
		return mstrGpsLogFile;
	}
	
	/**
	 *	setProductName()
	 *@param ProductName
	 * void
	 * 设置百度SDK产品名称
	 */
	public void setProductName(String ProductName)
	{
		mstrProductName = ProductName;
	}
	
	public static String getProductName()
	{
		return mstrProductName;
	}
	
	/**
	 *isLocationValid()
	 *@return boolean
     * 检测当前混合定位是否有效
     * 
     */
	public boolean isLocationValid()
	{
		boolean bIsValid = false;
		if(mGpsLoc != null && (mGpsLoc.isGpsValid() || mGpsLoc.isNetworkLocValid()))
		{
			bIsValid = true;
		}
		else if(mBdLoc != null && miBdMonitorCount < 10)
		{
			// Baidu location was valid within the last monitor cycles
			bIsValid = true;
		}
		
		return bIsValid;
	}
	
	/**
	 *isGpsValid()
	 *@return boolean
     * 检查GPS是否有效
     */
	public boolean isGpsValid()
	{
		boolean bGpsValid = false;
		if(mGpsLoc != null && mGpsLoc.isGpsValid())
		{
			bGpsValid = true;
		}
		
		return bGpsValid;
	}
	
	/**
	 * isGpsEnabled()
	 * @return
	 * boolean
	 * Check GPS is enabled or not
	 */
	public boolean isGpsEnabled()
	{
		 boolean bGpsEnabled = false;
		 if(mGpsLoc != null && mGpsLoc.isGpsEnabled())
		 {
			 bGpsEnabled = true;
		 }
		 
		 return bGpsEnabled;
	}
	
	/**
	 * getMonitorTimerTask()
	 * @return
	 * TimerTask
	 * Get Timer task for monitoring
	 */
	protected TimerTask getMonitorTimerTask()
	{
		TimerTask checkTimer = new TimerTask() 
		{
			@Override
			public void run()
			{
				// Baidu is kept stopped while GPS is valid. The count does not advance in that
				// case, so Baidu can stay counted as valid.
				if(mGpsLoc != null && mGpsLoc.isGpsValid())
				{
					if(isGpsLogEnable())
				    {
				    	log("[MonitorTimer] try to stop bd location!", true);
				    }
					
					mBdLoc.stopLocation();       // stop Baidu location service
				}
				else
				{
					if(isGpsLogEnable())
				    {
				    	log("[MonitorTimer] try to start bd location!", true);
				    }
					mBdLoc.startLocation();     // start Baidu location service
					// Incremented before the check so that a fix seen in this cycle resets it to
					// 0. The flag is cleared so that each fix resets the count only once.
					miBdMonitorCount++;
					
					if(mBdLoc.isBDLocationValid())
					{
						miBdMonitorCount = 0;
						mBdLoc.setBDLocationValid(false);
					}
				}
			}
		};
		
		return checkTimer;
	}
	
	/**
	 *log()
	 *@param message
	 *@param bLogToFile
	 * void
	 * 将调试信息输出到日志文件中
	 */
	public static void log(String message, boolean bLogToFile)
	{
		// output information by LogCat
		Log.i("CldLocationManager", message);
		
        if(bLogToFile == false) return;
		
		// The path is chosen once, on the first write with storage mounted. A later setGpsLogFile
		// has no effect after that point.
		if(mLocLogFile == null)
		{
		   if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		   {	
		      mLocLogFile = getGpsLogFile();
		      mbOpenFirst = true;
		   }
		   else
		      return;
		}
		// Locks on the path string, so writers are serialized only while they share this same
		// String object.
		synchronized(mLocLogFile)
		{
		   // Save message to file
		   try (FileOutputStream fout = new FileOutputStream(mLocLogFile, true))
		   {
	           // The device header is written once per process, before the first timestamped line.
	           if(mbOpenFirst)
	           {
	        	    fout.write(("location info for com.belbetra.location V" + mLocPackageVersion + "\r\n").getBytes());
	        	    fout.write("=========================================\r\n".getBytes());
		           
	        	    fout.write(("device: "+android.os.Build.DEVICE+"\r\n").getBytes());
	        	    fout.write(("model: "+android.os.Build.MODEL+"\r\n").getBytes());
	        	    fout.write(("build: "+android.os.Build.VERSION.RELEASE+"\r\n").getBytes());
	        	    fout.write("=========================================\r\n".getBytes());
	        	    mbOpenFirst = false;
	           }
		   
	           Calendar calendar = new GregorianCalendar();
	           String strTimeInfo = String.format("[%02d:%02d:%02d]    ", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
	                            calendar.get(Calendar.SECOND));
		    
	           strTimeInfo = strTimeInfo + message;
	           // Ensures exactly one CRLF ends each entry.
	           if(message.endsWith("\r\n") == false)
	           {
	        	   strTimeInfo += "\r\n";
	           }
		    
		       fout.write(strTimeInfo.getBytes());
		   } 
		   catch (FileNotFoundException e)
		   {
		      e.printStackTrace();
		   } 
		   catch (IOException e) 
		   {
		       e.printStackTrace();
		    }
		}
	}
	
	/**
	 * enableBdLocation()
	 * @param enable
	 * void
	 * Enable baidu location service
	 */
	public void enableBdLocation(boolean enable)
	{
		// Takes effect on the next startLocation call. It does not stop Baidu if it is already
		// running.
		mbForbidBdLoc = !enable;
	}
	
	/**
	 * isBdLocationForbid()
	 * @return
	 * boolean
	 * Check Baidu location service is forbid or not
	 */
	public static boolean isBdLocationForbid()
	{
		return mbForbidBdLoc;
	}
}
