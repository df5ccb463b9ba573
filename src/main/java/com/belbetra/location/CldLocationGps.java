/*
 * Feeds GPS fixes, satellite snapshots and, when CldLocationManager.isBdLocationForbid() returns
 * true, network fixes from Android's LocationManager to one ICldLocationChangeListener.
 * startLocation picks a provider, registers the NMEA, GPS-status and location listeners and starts
 * a check timer; stopLocation removes them all again. $GPGSA sentences pass their PRN list to the
 * status listener, which fills the shared satellite arrays, while each fix refreshes the cached
 * position under mLocSyn. While no valid fix arrives, the timer replays the cached position and
 * satellites every second. Once its counter passes five, it marks GPS invalid and starts or
 * restarts network updates through the Handler.
 */
package com.belbetra.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belbetra.log.CldLog;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * GPS操作类。
 */
public class CldLocationGps {
    /**
     * In milliseconds; also the check timer's period, so the timer ticks once a second.
     */
    private final int MIN_LOCAL_INTERVAL = 1000;    //GPS最小更新间隔
    /**
     * In milliseconds; a provider other than GPS is asked for updates at half of this, 15000 ms.
     */
    private final int MIN_NET_INTERVAL = 30000;     //网络定位最小更新间隔
    /**
     * Satellite data whose last snapshot is older than this many milliseconds is marked as no
     * longer filled.
     */
    private final int MAX_SATUPDATE_DELAY = 5000;
    /**
     * Used both as the timer's first delay and as the gap without a fix after which the timer
     * re-sends cached satellites.
     */
    private final int MAX_LOCUPDATE_DELAY = 5000;
    /**
     * Capacity of the four satellite arrays; mSvCount is clamped to it.
     */
    private final int MAX_SATELLITE_NUM = 32;

    /**
     * Lock object shared by the location callback and the timer thread around the cached position
     * fields.
     */
    private String mLocSyn = "location_Synchronized";
    private LocationManager mGpsLocationManager; //GPS无线定位管理器
    /**
     * Non-null from a started startLocation until stopLocation, so both methods use it as the
     * running flag.
     */
    private String mLocationProvider;//GPS定位提供者标识
    private CldNmeaListener mNmeaListener;
    private CldGPSStatusListener mGPSStatusListener;
    private CldLocationListener mLocationListener;
    private CldNetworkListener mNetworkListener;

    /**
     * Cached position replayed by the timer; only fixes inside the accepted lat/lon box overwrite
     * it.
     */
    private double mLatitude = 22.540884;//缓存的最近位置 初始为默认值
    private double mLongtitude = 114.029828;
    private float mAccuracy = 0;
    private double mAltitude = 0;
    private float mBearing = 0;
    private long mTime = 0;
    private float mSpeed = 0;
    /**
     * Number of valid entries at the front of the four parallel satellite arrays.
     */
    private int mSvCount = 0;
    /**
     * Index i of mPrns, mSnrs, mElev and mAzim describes the same satellite; the arrays are reused
     * for every snapshot.
     */
    private int[] mPrns = null;
    private float[] mSnrs = null;
    private float[] mElev = null;
    private float[] mAzim = null;
    /**
     * Set after every satellite snapshot and cleared once that snapshot is older than
     * MAX_SATUPDATE_DELAY.
     */
    private boolean mIsSatInfoFill = false;
    /**
     * False when a fix carries the same time as the one before; it gates the signal-only satellite
     * fallback.
     */
    private boolean mIsGpsTimeValid = false;
    /**
     * Wall-clock milliseconds of the last fix and of the last satellite snapshot.
     */
    private long mLocLastUpdateTime = 0;
    private long mSatLastUpdateTime = 0;
    /**
     * Set by a fix with positive lat and lon; cleared by the timer, by provider disable and by
     * stopLocation.
     */
    private boolean mIsGPSValide = false;
    /**
     * Set when a network fix is accepted; cleared when the network counter passes 30 ticks.
     */
    private boolean mIsAGPSValide = false;
    /**
     * True while the network listener is registered; a GPS fix or stopLocation removes the
     * listener and clears the flag.
     */
    private boolean mIsUseNetwork = false;

    private Timer mGpsCheckTimer = null;
    /**
     * Timer ticks since the last valid fix; above 5 the GPS is treated as lost.
     */
    private int mGpsMonitorCounter = 0;
    /**
     * Timer ticks, counted while network updates run, since the last accepted network fix.
     */
    private int mAGpsMonitorCounter = 0;

    /**
     * The same instance is returned by getGpsInfo and updated in place, so callers see later
     * changes.
     */
    private CldLocationManager.CldGPSInfo mGpsInfo = new CldLocationManager.CldGPSInfo();
    private ICldLocationChangeListener mCldLocationListener = null;

    private Context mContext = null;
    /**
     * Taken from the Geocoder for the last accepted network fix; null until one has been geocoded.
     */
    private String mProvince = null;
    private String mCity = null;

    /**
     * Only fetches the location service and allocates arrays and listeners; nothing is registered
     * until startLocation.
     */
    public CldLocationGps(Context context, ICldLocationChangeListener listener) {
        CldLog.i("create!");

        mContext = context;
        mGpsLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mCldLocationListener = listener;

        mPrns = new int[MAX_SATELLITE_NUM];
        mSnrs = new float[MAX_SATELLITE_NUM];
        mElev = new float[MAX_SATELLITE_NUM];
        mAzim = new float[MAX_SATELLITE_NUM];

        mGPSStatusListener = new CldGPSStatusListener();
        mLocationListener = new CldLocationListener();
        mNetworkListener = new CldNetworkListener();
        mNmeaListener = new CldNmeaListener();
    }

    /**
     * Does nothing while a provider is already set, so repeated calls keep one set of
     * registrations.
     */
    public void startLocation() {
        try {
            if (null == mLocationProvider) {//未打开
                CldLog.i("startLocation!");
                // The provider is stored before registering; if a later call throws, it stays set
                // and startLocation does nothing until stopLocation runs.
                mLocationProvider = getLocProvider();
                if (mLocationProvider == null) {
                    CldLog.e("gps provider null!");
                } else {
                    mGpsLocationManager.addNmeaListener(mNmeaListener);
                    mGpsLocationManager.addGpsStatusListener(mGPSStatusListener);

                    String tmpProvider = mLocationProvider;
                    // Case-insensitive match on the provider name decides between GPS-rate updates
                    // and the slower rate.
                    if (tmpProvider.toLowerCase().contains("gps")) {
                        if (CldLocationManager.isBdLocationForbid()) {
                            //同时请求网络位置通知; without a network provider GPS runs alone
                            try {
                                mGpsLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_NET_INTERVAL, 0, mNetworkListener);
                                // Set only after the request succeeds, so stopLocation removes the
                                // network listener only when it was registered.
                                mIsUseNetwork = true;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                        // A minimum distance of 0 means updates are paced by time alone.
                        mGpsLocationManager.requestLocationUpdates(mLocationProvider, MIN_LOCAL_INTERVAL, 0, mLocationListener);
                    } else {
                        //其他定位提供者位置通知
                        mGpsLocationManager.requestLocationUpdates(mLocationProvider, MIN_NET_INTERVAL / 2, 0, mLocationListener);
                    }
                    mGpsCheckTimer = new Timer();
                    // First tick after 5000 ms and then every 1000 ms, giving the receiver time to
                    // report before any replay starts.
                    mGpsCheckTimer.schedule(getGpsCheckTimerTask(), MAX_LOCUPDATE_DELAY, MIN_LOCAL_INTERVAL);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException from the manager, is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Undoes startLocation in reverse; the counters and the cached position and satellites are
     * kept for the next start.
     */
    public void stopLocation() {
        try {
            if (null != mLocationProvider) {
                CldLog.i("stopLocation!");
                mGpsLocationManager.removeNmeaListener(mNmeaListener);
                mGpsLocationManager.removeGpsStatusListener(mGPSStatusListener);
                if (mIsUseNetwork) {
                    mIsUseNetwork = false;
                    mGpsLocationManager.removeUpdates(mNetworkListener);
                }
                mGpsLocationManager.removeUpdates(mLocationListener);
                // Null when the update request in startLocation threw before the timer was made.
                if (mGpsCheckTimer != null) {
                    mGpsCheckTimer.cancel();
                    mGpsCheckTimer = null;
                }
                // Clearing the provider lets the next startLocation register again.
                mLocationProvider = null;
                // A restart begins with GPS invalid, so the timer replays until a fresh fix
                // arrives.
                mIsGPSValide = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return GPS是否可用
     */
    public boolean isGpsValid() {
        return mIsGPSValide;
    }

    /**
     * Before startLocation it asks about GPS_PROVIDER, afterwards about the chosen provider; any
     * exception yields false.
     */
    public boolean isGpsEnabled() {
        boolean bEnabled = false;
        try {
            if (mGpsLocationManager != null) {
                if (null == mLocationProvider) {
                    bEnabled = mGpsLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } else {
                    bEnabled = mGpsLocationManager.isProviderEnabled(mLocationProvider);
                }
            }
        } catch (Exception e) {
        }

        return bEnabled;
    }

    /**
     * Returns the live object that the fix callback and the timer write into.
     */
    public CldLocationManager.CldGPSInfo getGpsInfo() {
        return mGpsInfo;
    }

    protected boolean checkSatlliteStatus(int satNum, String strGPGSA) {
        boolean bFound = false;
        // NMEA writes PRNs as at least two digits, so a single digit gets a leading zero; 12 stays
        // "12" and is looked for as ",12,".
        String strSatNum = String.valueOf(satNum);
        if (strSatNum.length() >= 1) {
            if (strSatNum.length() == 1) {
                strSatNum = "0" + strSatNum;
            }
            // The PRN must be a whole comma-separated field of the text after the fix mode. For
            // example, 5 becomes "05" and matches "05,12,..." or ",05," but not "1.05".
            int index = ("," + strGPGSA).indexOf("," + strSatNum + ",");
            // Any occurrence counts, so a PRN repeated in the list still yields a single true.
            if (-1 != index)
                bFound = true;
        }
        return bFound;
    }

    /**
     * Returns a new task on each call; it runs on the Timer thread, separate from the listener
     * callbacks.
     */
    protected TimerTask getGpsCheckTimerTask() {
        TimerTask checkTimer = new TimerTask() {
            @Override
            public void run() {
                // Replay happens only while no valid fix is held.
                if (!mIsGPSValide) {
                    // Cached satellites are re-sent only when no fix has come for more than 5 s.
                    if (System.currentTimeMillis() - mLocLastUpdateTime > MAX_LOCUPDATE_DELAY) {
                        if (mIsSatInfoFill && mCldLocationListener != null) {
                            mCldLocationListener.onSatelliteStatusChange(mSvCount, mPrns, mSnrs, mElev, mAzim);
                        }
                        // Once the satellite data is also over 5 s old it is marked unfilled, so
                        // later ticks stop re-sending it.
                        if (System.currentTimeMillis() - mSatLastUpdateTime > MAX_SATUPDATE_DELAY) {
                            mIsSatInfoFill = false;
                        }
                    }
                    
                    // The cached position, which is the default coordinates before any in-range
                    // fix, goes out as type GPS every tick.
                    synchronized (mLocSyn) {
                        if (mCldLocationListener != null) {
                            mCldLocationListener.onLocationChange(CldLocationManager.CldLocType.GPS, mLatitude, mLongtitude, ((int) mAccuracy), mAltitude,
                                    mSpeed, mTime, mBearing);
                        }
                    }
                }

                // A fix resets the counter to 0, and each tick raises it; once it reaches 6, the
                // following tick and every later one take this branch until a valid fix resets it.
                if (mGpsMonitorCounter > 5) {
                    mIsGPSValide = false;
                    //手动改变一些值 好让同步GPS状态和经纬度时间等
                    mGpsInfo.lTime = 0;
                    mGpsInfo.fSpeed = 0;
                    mGpsInfo.iSatCount = 0;
                    
                    if (CldLocationManager.isBdLocationForbid()) {
                        if (!mIsUseNetwork) {
                            // Message 0 is posted every tick until the Handler sets mIsUseNetwork,
                            // and registration runs on the Handler's thread.
                            handler.sendEmptyMessage(0);
                        } else if (mAGpsMonitorCounter > 30) {
                            mAGpsMonitorCounter = 0;
                            mIsAGPSValide = false;
                            handler.sendEmptyMessage(1);
                        }
                    }
                } else {
                    ++mGpsMonitorCounter;
                }
                // Counts regardless of GPS state, but only while network updates are in use.
                if (mIsUseNetwork) {
                    ++mAGpsMonitorCounter;
                }
            }
        };
        return checkTimer;
    }

    /**
     * Uses the GPS provider whenever the device has one, even if it is disabled; otherwise
     * getBestProvider with enabledOnly true may return null.
     */
    protected String getLocProvider() {
        String provider = LocationManager.GPS_PROVIDER;
        LocationProvider lp = mGpsLocationManager.getProvider(provider);
        if (lp == null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);//低精度
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW);//低功耗
            provider = mGpsLocationManager.getBestProvider(criteria, true);
        }
        CldLog.i("getLocProvider: " + provider);
        return provider;
    }

    public String getLocationProvince() {
        return mProvince;
    }

    public String getLocationCity() {
        return mCity;
    }

    public boolean isNetworkLocValid() {
        // Requires both a running network request and an accepted network fix since the last
        // reset.
        return mIsUseNetwork && mIsAGPSValide;
    }

    protected class CldGPSStatusListener implements GpsStatus.Listener {
        /**
         * Text after the fix type of the last $GPGSA; it is consumed by one snapshot and then
         * cleared.
         */
        private String mNmeaData = "";

        void setNmeaData(String strNmeaData) {
            mNmeaData = strNmeaData;
        }

        @Override
        public void onGpsStatusChanged(int event) {
            // Only satellite-status events rebuild the arrays; other events are ignored.
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS
                    && mGpsLocationManager != null) {
                int iTotalSatNum = 0;
                int iSatType = 0;// 1:GSA中的卫星 2:参与定位的卫星 3:有信号的卫星
                int j = 0;
                GpsStatus status = mGpsLocationManager.getGpsStatus(null);
                mSvCount = status.getMaxSatellites();
                // Caps the count at 32; for example, 40 reported becomes 32.
                mSvCount = (mSvCount<MAX_SATELLITE_NUM)?mSvCount:MAX_SATELLITE_NUM;
                // With a count of 0 the loops are skipped, j stays 0 and mSvCount ends as 0.
                if (mSvCount > 0) {
                    Iterator<GpsSatellite> iter = status.getSatellites()
                            .iterator();
                    if (iter != null) {
                        // 1:GSA中的卫星

                        if (mNmeaData.length() > 0) {
                            // When GSA data is pending, only satellites whose PRN appears in it
                            // are kept.
                            iSatType = 1;
                            while (iter.hasNext()) {
                                ++iTotalSatNum;
                                // Stops once 32 satellites are stored so the arrays are not
                                // overrun.
                                if (j >= MAX_SATELLITE_NUM) {
                                    break;
                                }
                                GpsSatellite sat = iter.next();
                                if (checkSatlliteStatus(sat.getPrn(), mNmeaData)) {
                                    mPrns[j] = sat.getPrn();
                                    mSnrs[j] = sat.getSnr();
                                    mElev[j] = sat.getElevation();
                                    mAzim[j] = sat.getAzimuth();
                                    ++j;
                                }
                            }
                            // Cleared so the next event uses the used-in-fix rule unless a new GSA
                            // sentence arrives first.
                            mNmeaData = "";
                        } else {
                            // 2:参与定位的卫星
                            iSatType = 2;
                            while (iter.hasNext()) {
                                ++iTotalSatNum;
                                if (j >= MAX_SATELLITE_NUM) {
                                    break;
                                }
                                GpsSatellite sat = iter.next();
                                if (sat.usedInFix() && sat.getSnr() > 0) {
                                    mPrns[j] = sat.getPrn();
                                    mSnrs[j] = sat.getSnr();
                                    mElev[j] = sat.getElevation();
                                    mAzim[j] = sat.getAzimuth();
                                    ++j;
                                }
                            }
                        }
                    }

                    // A fresh iterator is needed because the one above has been consumed.
                    iter = status.getSatellites().iterator();
                    // Fewer than 3 kept satellites triggers the fallback; for example, 2 PRNs in
                    // GSA and a fix under 3 s old with a new time overwrite the arrays with every
                    // satellite that has signal.
                    if (iter != null && j < 3) {
                        if (System.currentTimeMillis() - mLocLastUpdateTime < 3000
                                && mIsGpsTimeValid) {
                            j = 0;
                            iSatType = 3;
                            iTotalSatNum = 0;
                            while (iter.hasNext()) {
                                ++iTotalSatNum;
                                if (j >= MAX_SATELLITE_NUM) {
                                    break;
                                }
                                GpsSatellite sat = iter.next();
                                if (sat.getSnr() > 0) {
                                    mPrns[j] = sat.getPrn();
                                    mSnrs[j] = sat.getSnr();
                                    mElev[j] = sat.getElevation();
                                    mAzim[j] = sat.getAzimuth();
                                    ++j;
                                }
                            }
                        }
                    }
                }

                // Keeps the smaller of j and the capped maximum; for example, a maximum of 20 and
                // 12 kept gives 12.
                mSvCount = (j < mSvCount) ? j : mSvCount;// 修正为获取的有效值
                // Set even when nothing was kept, so an empty snapshot still counts as filled.
                mIsSatInfoFill = true;

                // Read by the fix callback and the timer to judge whether the satellites are
                // stale.
                mSatLastUpdateTime = System.currentTimeMillis();

                if (CldLocationManager.isGpsLogEnable()) {
                    CldLocationManager.log("[onGpsStatusChanged] iTotalSatNum: " + iTotalSatNum
                            + ", mSvCount: " + mSvCount + ", iSatType: " + iSatType + "\r\n", true);
                }
            }
        }
    }

    protected class CldLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (null != location) {
                // 有GPS定位时停止网络定位
                if (mIsUseNetwork) {
                    mIsUseNetwork = false;
                    mGpsLocationManager.removeUpdates(mNetworkListener);
                }

                if (CldLocationManager.isGpsLogEnable()) {
                    CldLocationManager.log("[onLocationChanged]\r\n", true);
                    CldLocationManager.log("Lat:" + String.valueOf(location.getLatitude()) + ",Lon:"
                            + String.valueOf(location.getLongitude()) + ",hasA:"
                            + String.valueOf(location.hasAltitude()) + ",Alt:"
                            + String.valueOf(location.getAltitude()) + ",hasB:"
                            + String.valueOf(location.hasBearing()) + ",Bea:"
                            + String.valueOf(location.getBearing()) + ",hasS:"
                            + String.valueOf(location.hasSpeed()) + ",Speed:"
                            + String.valueOf(location.getSpeed()) + ",Acc:"
                            + String.valueOf(location.getAccuracy()) + ",Time:"
                            + String.valueOf(location.getTime()) + "\r\n", true);
                }

                // 时间与上次相同时 认为卫星时间无效
                mIsGpsTimeValid = mTime != location.getTime();

                double lon = location.getLongitude();
                double lat = location.getLatitude();
                float spd = location.hasSpeed() ? location.getSpeed()
                        : 0.0f;// //速度
                // Written under the lock that the timer task reads them with.
                synchronized (mLocSyn) {
                    // 检查经纬度是否在国内
                    if (lon < 70.0 || lon > 140.0 || lat < 5.0 || lat > 75.0) {
                        // Out-of-range fixes zero the local lat/lon so the validity check below
                        // fails, keep the cached position and drop the satellite count.
                        lon = lat = 0.0f;
                        mSvCount = 0;
                    } else {
                        mLatitude = lat;
                        mLongtitude = lon;
                        mSpeed = spd;
                    }
                    // Time, accuracy, altitude and bearing update even for an out-of-range fix, so
                    // the listener gets the old position with the new time.
                    mTime = location.getTime();
                    mAccuracy = location.hasAccuracy() ? location
                            .getAccuracy() : 0.0f;
                    mAltitude = location.hasAltitude() ? location
                            .getAltitude() : 0.0f;
                    mBearing = location.hasBearing() ? location.getBearing()
                            : 0.0f;

                    // The listener is called while the lock is held, so it runs before the timer
                    // can replay.
                    if (mCldLocationListener != null) {
                        mCldLocationListener.onLocationChange(CldLocationManager.CldLocType.GPS, mLatitude, mLongtitude,
                                ((int) mAccuracy), mAltitude, mSpeed, mTime,
                                mBearing);

                    }

                    mGpsInfo.lTime = mTime;
                    mGpsInfo.fSpeed = mSpeed;
                }

                // Example: lat 22.5, lon 114.0 marks GPS valid and resets the loss counter; zeroed
                // out-of-range values do not.
                if (lat > 0 && lon > 0) {
                    mIsGPSValide = true;
                    mGpsMonitorCounter = 0;
                }

                // Satellites are forwarded only alongside a valid fix and while a snapshot is
                // filled.
                if (mIsSatInfoFill && mIsGPSValide) {
                    if (mCldLocationListener != null) {
                        mCldLocationListener.onSatelliteStatusChange(mSvCount, mPrns,
                                mSnrs, mElev, mAzim);
                    }

                    // The satellite count is copied into mGpsInfo; satellite data older than
                    // MAX_SATUPDATE_DELAY (5 s) is marked stale.
                    mGpsInfo.iSatCount = mSvCount;
                    if (System.currentTimeMillis() - mSatLastUpdateTime > MAX_SATUPDATE_DELAY) {
                        mIsSatInfoFill = false;
                    }
                }
                // Set for every non-null fix, including out-of-range ones, which stops the timer's
                // satellite replay for 5 s.
                mLocLastUpdateTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Clearing validity lets the timer resume replaying and counting towards network use.
            mIsGPSValide = false;
            CldLog.i("onProviderDisabled! provider: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            CldLog.i("onProviderEnabled! provider: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            CldLog.i("onStatusChanged! provider: " + provider + ", status: " + status);
            // Out-of-service is only logged; validity is left to the timer and provider-disable
            // paths.
            if (status == LocationProvider.OUT_OF_SERVICE) {
                CldLog.e("LocationProvider.OUT_OF_SERVICE!! provider: " + provider);
            }
        }
    }

    protected class CldNmeaListener implements GpsStatus.NmeaListener {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            try {
                // Only sentences starting with exactly this header are used.
                final String strGSVHeader = "$GPGSA";// $GPGSA
                final String strSpeartor = ",";
                if (CldLocationManager.isGpsLogEnable()) {
                    CldLocationManager.log(nmea, true);
                }

                // 处理GSA信息
                int begin = nmea.indexOf(strGSVHeader);
                int end = -1;
                if (-1 != begin) {
                    // The sentence must end in CRLF; a sentence without one is ignored.
                    end = nmea.indexOf("\r\n", begin);
                    if (-1 != end && end > begin) {
                        String strGSVLine = nmea.substring(begin, end);
                        if (strGSVLine.startsWith(strGSVHeader)) {
                            // 得到定位类型 1 没有可用定位 2 2D定位 3 3D定位
                            final int first = strGSVLine.indexOf(strSpeartor, 0);
                            // After the first comma comes the mode, after the second the fix type;
                            // in "$GPGSA,A,3,05,12" this gives locTypeBegin 9, locTypeEnd 10, type
                            // "3" and PRN text "05,12".
                            final int locTypeBegin = strGSVLine.indexOf(strSpeartor, first + 1) + 1;
                            if (-1 != locTypeBegin) {
                                final int locTypeEnd = strGSVLine.indexOf(strSpeartor, locTypeBegin);
                                // An empty fix-type field is skipped.
                                if (-1 != locTypeEnd && locTypeEnd > locTypeBegin) {
                                    // A non-numeric field throws NumberFormatException, which the
                                    // catch below ignores.
                                    int locType = Integer.valueOf(strGSVLine.substring(locTypeBegin, locTypeEnd).replace("\"", ""));
                                    // For type 1 nothing is passed on, so the status listener
                                    // keeps any data it has not yet consumed.
                                    if (locType != 1) {
                                        String strGPGSA = strGSVLine.substring(locTypeEnd + 1);
                                        // 得到GPGSA信息
                                        if (mGPSStatusListener != null) {
                                            // Everything after the fix type is handed over, and
                                            // checkSatlliteStatus matches PRNs in it.
                                            mGPSStatusListener.setNmeaData(strGPGSA);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Created without a Looper argument, it binds to the constructing thread's Looper, which that
     * thread must have.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by the timer after GPS loss, when network updates are not running.
                case 0:
                    mIsUseNetwork = true;
                    mGpsLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_NET_INTERVAL, 0, mNetworkListener);
                    break;
                // Sent by the timer when network updates run but have produced no accepted fix for
                // over 30 ticks.
                case 1:
                    CldLog.i("net work location reset!");
                    mGpsLocationManager.removeUpdates(mNetworkListener);
                    mGpsLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_NET_INTERVAL, 0, mNetworkListener);
                    break;
            }
        }
    };

    protected class CldNetworkListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Network fixes are ignored while GPS is valid.
            if (location == null || isGpsValid()) {
                return;
            }

            if (CldLocationManager.isGpsLogEnable()) {
                CldLocationManager.log("[onLocationChanged Network]\r\n",true);
                CldLocationManager.log("Lat:"+ String.valueOf(location.getLatitude())
                        +",Lon:" + String.valueOf(location.getLongitude())
                        + ",hasA:" + String.valueOf(location.hasAltitude())
                        + ",Alt:" + String.valueOf(location.getAltitude())
                        + ",hasB:" + String.valueOf(location.hasBearing())
                        + ",Bea:" + String.valueOf(location.getBearing())
                        + ",hasS:" + String.valueOf(location.hasSpeed())
                        + ",Speed:" + String.valueOf(location.getSpeed())
                        + ",Acc:" + String.valueOf(location.getAccuracy())
                        + ",Time:" + String.valueOf(location.getTime())+ "\r\n",true);
            } else {
                CldLog.i("Network " 
                        + "Lat:"+ String.valueOf(location.getLatitude())
                        +",Lon:" + String.valueOf(location.getLongitude())
                        + ",hasA:" + String.valueOf(location.hasAltitude())
                        + ",Alt:" + String.valueOf(location.getAltitude())
                        + ",hasB:" + String.valueOf(location.hasBearing())
                        + ",Bea:" + String.valueOf(location.getBearing())
                        + ",hasS:" + String.valueOf(location.hasSpeed())
                        + ",Speed:" + String.valueOf(location.getSpeed())
                        + ",Acc:" + String.valueOf(location.getAccuracy())
                        + ",Time:" + String.valueOf(location.getTime())+ "\r\n");
            }

            double lon = location.getLongitude();
            double lat = location.getLatitude();
            // Accuracy is truncated to whole metres, so 1999.9 becomes 1999 and passes, while
            // 2000.3 becomes 2000 and is rejected.
            int radius = (int)location.getAccuracy();

            //检查经纬度是否在国内
            if (lon < 70.0 || lon > 140.0 || lat < 5.0 || lat > 75.0 || radius >= 2000) {
                // Fixes outside the lat/lon box or with accuracy of 2000 m or more change no
                // state.
                return;
            }

            if (mCldLocationListener != null) {
                // Sent as AGPS with altitude, speed, time and bearing all zero.
                mCldLocationListener.onLocationChange(CldLocationManager.CldLocType.AGPS, lat, lon, radius, 0, 0, 0, 0);
            }

            // Resetting the counter holds off the timer's network restart.
            mAGpsMonitorCounter = 0;
            mIsAGPSValide = true;
            // The Geocoder lookup blocks the callback thread; on IOException, province and city
            // keep their previous values.
            Geocoder geoCoder = new Geocoder(mContext);
            try {
                // At most one address is requested; an empty list leaves province and city
                // unchanged.
                List<Address> list = geoCoder.getFromLocation(lat, lon, 1);
                if (list != null && list.size() > 0) {
                    Address address = list.get(0);
                    mProvince = address.getAdminArea();
                    mCity = address.getLocality();

                    if (CldLocationManager.isGpsLogEnable()) {
                        CldLocationManager.log("address: " + address.getAdminArea() + address.getLocality()
                                + address.getSubLocality() + address.getThoroughfare(), true);
                    } else {
                        CldLog.i("address: " + address.getAdminArea() + address.getLocality()
                                + address.getSubLocality() + address.getThoroughfare());
                    }
                }
            } catch (IOException e) {
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            CldLog.i("Network onProviderDisabled! provider: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            CldLog.i("Network onProviderEnabled! provider: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            CldLog.i("Network onStatusChanged! provider: " + provider + ", status: " + status);
        }
    }

}
