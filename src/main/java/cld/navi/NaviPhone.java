/*
 * Wraps the telephony, connectivity and Wi-Fi services for the navigation code. The constructor
 * fetches the system managers, reads the device ID and ANDROID_ID once, and registers
 * MyPhoneStateListener for call-state changes. That listener tracks calls through mIsCalling and
 * mIsNaviTNCCall and stops NaviAudio's two media players when a call rings or goes off-hook. When
 * a call started by onCallPhone returns to idle, the listener posts a disconnect message to the
 * main thread through NaviMsgWrapper. Most identity getters copy space-stripped ASCII text into a
 * byte array supplied by the caller and return a status code. freeReference unregisters the
 * listener and clears every service reference.
 */
package cld.navi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.belbetra.device.CldPhoneManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * ClassName: NaviPhone <br/>
 * Function: 封装phone手机相关属性方法 <br/>
 */
public class NaviPhone {
	/**
	 * These network codes are returned by getNetworkType. isWap maps the five *_WAP codes to 1.
	 */
	public static final int NT_UNKNOWN = 0;
	public static final int NT_ETHERNET = 1;
	public static final int NT_WIFI = 2;

	public static final int NT_CT_WAP = 3; //电信wap接入
	public static final int NT_CT_NET = 4; //电信net接入

	public static final int NT_UNI_WAP = 5; // 中国联通wap接入
	public static final int NT_UNI_NET = 6; // 中国联通net接入
	public static final int NT_UNI_3G_WAP = 7; // 中国联通3G wap接入
	public static final int NT_UNI_3G_NET = 8; // 中国联通3G net接入

	public static final int NT_TD_3G_WAP = 9; // 中国移动3G wap接入
	public static final int NT_TD_3G_NET = 10; // 中国移动3G net接入

	public static final int NT_GPRS_NET = 11; //China Mobile 中国移动
	public static final int NT_GPRS_WAP = 12; //China Mobile 中国移动

	public static final int NT_OTHER = 15;

	private boolean isWap = false;

	private ConnectivityManager mConnectivityManager = null;
	private WifiManager mWifiManager = null;
	private int mSignalStrength = 0;
	private MyPhoneStateListener mPhoneStateListener = null;
	/**
	 * Set when the line goes off-hook while mIsNaviTNCCall is set.
	 */
	private boolean mHasSuccessCall = false; // 通话是否成功
	/**
	 * Set by onCallPhone and cleared by the next IDLE state. It marks the current call as one
	 * placed through this class, so only that call produces a disconnect message.
	 */
	private boolean mIsNaviTNCCall = false;
	private final static int SIM_STATE_UNKNOWN = 0;
	protected boolean mIsCalling = false;
	/**
	 * Records a navigation call that ended while mIsPause was true, when no disconnect message was
	 * sent.
	 */
	private boolean mCallisDisconnected = false; //暂停期间通话是否已挂断
	/**
	 * Status codes written into the second int of the 8-byte payload sent to the main thread.
	 */
	protected static final int WM_USER_PHONESTATUS_CALLTALKING = 18;
	protected static final int WM_USER_PHONESTATUS_CALLCALLING = 19;
	protected static final int WM_USER_PHONESTATUS_CALLDISCONNECTED = 20;
	private boolean mIsPause = false;
	
	//通话上次状态
	private static int mCallPhonetatus = 0;

	private String number = "12580";

	public native int InitFieldAndMethod(); // 获取Java类，以及ID号

	private TelephonyManager mTelephonyManager = null;
	private String mImeiNum = null;
	private String mDevSerial = null;

	private Context mContext = null;
	private NaviAudio mNaviAudio = null;
	private MainActivity.NaviMsgWrapper mNaviMsgWrapper = null;

	/**
	 * Runs on each call-state change delivered by TelephonyManager, after the constructor
	 * registers it.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// IDLE ends any call: it clears NaviAudio's dialing state and mIsCalling, then handles
			// the end of a navigation call.
			case TelephonyManager.CALL_STATE_IDLE: // 空闲
				if (mNaviAudio != null
						&& mNaviAudio.mDallingCallBack != null) {
					mNaviAudio.mDallingCallBack.setDallingState(false);
				}
				mIsCalling = false;
				if (mIsNaviTNCCall) {
					// 挂断导航中心召唤
					mIsNaviTNCCall = false;
					if (!mIsPause) {
						// Payload layout: the value 8 at offset 0 and
						// WM_USER_PHONESTATUS_CALLDISCONNECTED (20) at offset 4, sent from the app
						// thread to the main thread.
						byte[] extra = new byte[8];
						Log.i("phone", "send WM_USER_PHONESTATUS_CALLDISCONNECTED  in callstatechaed" );
						NaviUtils.int2byte(8, extra, 0);
						NaviUtils.int2byte(
								NaviPhone.WM_USER_PHONESTATUS_CALLDISCONNECTED,
								extra, 4);
						mNaviMsgWrapper.packAndSendMessage(
								MainActivity.MSG_ID_USER_CONTROLLER,
								mNaviMsgWrapper.getAppThreadId(),
								mNaviMsgWrapper.getMainThreadId(), extra);
						mCallisDisconnected = false;
					} else {
						Log.i("phone", "[onCallStateChanged]  mIsPause==true ");
						mCallisDisconnected = true;
					}
				}

				break;
			// Off-hook stops both players, so voice prompts do not play over the call.
			case TelephonyManager.CALL_STATE_OFFHOOK: // 摘机
				if (mIsNaviTNCCall) {
					mHasSuccessCall = true;
				}
				mIsCalling = true;
				if (mNaviAudio != null) {
					if (mNaviAudio.mDallingCallBack !=null){
						mNaviAudio.mDallingCallBack.setDallingState(true);
						
					}
					if (mNaviAudio.mMainMediaPlayer.isPlaying()) {
						mNaviAudio.mMainMediaPlayer.stop();
					}
					if (mNaviAudio.mSlaveMediaPlayer.isPlaying()) {
						mNaviAudio.mSlaveMediaPlayer.stop();
					}
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING: // 响铃
				if (!mIsCalling && mNaviAudio != null) { //防止来电响两次时的情况
					if (mNaviAudio.mDallingCallBack !=null){
						mNaviAudio.mDallingCallBack.setDallingState(true);
					}
				    if (mNaviAudio.mMainMediaPlayer.isPlaying()) {
					    mNaviAudio.mMainMediaPlayer.stop();
				    }
				   if (mNaviAudio.mSlaveMediaPlayer.isPlaying()) {
					   mNaviAudio.mSlaveMediaPlayer.stop();
				    }
				}
				// Because this is set even when the players are skipped, a repeated RINGING before
				// IDLE does not stop the players again.
				mIsCalling = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Package-private. The listener is created before listen() registers it, and the device ID and
	 * ANDROID_ID are read only here.
	 */
	NaviPhone(Context context, MainActivity.NaviMsgWrapper naviMsgWrapper,
			NaviAudio naviAudio) {
		mContext = context;
		mNaviAudio = naviAudio;
		mNaviMsgWrapper = naviMsgWrapper;
		mHasSuccessCall = false;
		mIsNaviTNCCall = false;
		// Not paused, so a navigation-call hang-up is reported at once.
		mIsPause = false;
		// 初始化通话状态
		mCallPhonetatus = TelephonyManager.CALL_STATE_IDLE;
		mPhoneStateListener = new MyPhoneStateListener();

		mTelephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (mTelephonyManager != null) {
			mImeiNum = mTelephonyManager.getDeviceId();
		}
		mDevSerial = Settings.System.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// 把android_id 转换成大写.
		if (mDevSerial != null) {
			// Example: an ANDROID_ID of "ab12" is stored as "AB12".
			mDevSerial = mDevSerial.toUpperCase();
		}

		// 监听通话状态
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

	}

	/**
	 * <p>获取网络连接状态<p/>
	 */

	public boolean getNetworkStatus() {

		// Returns true only when an active network exists and reports itself available. Any
		// exception gives false.
		boolean netStatus = false;
		try {

			if (mConnectivityManager != null) {

				NetworkInfo networkinfo = mConnectivityManager
						.getActiveNetworkInfo();

				if (networkinfo != null) {

					if (networkinfo.isAvailable()) {

						netStatus = true;

					} else {

						Log.i("network", "network is bad");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return netStatus;
	}

	/**
	 * <p>获取连接mac地址</p>
	 */

	public String getMacAddress() {
		try {
			// A non-null BSSID is taken to mean Wi-Fi is attached to an access point. Without one,
			// or on any exception, the all-zero address is returned.
			WifiInfo info = mWifiManager.getConnectionInfo();
			if (info.getBSSID() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "00:00:00:00:00:00";
	}
	
	public int getMacAddress(byte [] macAddr) {
		// Returns 1 only when the real address was copied. macAddr must hold the whole ASCII
		// string; a short buffer throws, the exception is caught, and the method returns 0.
		int result = 0;
		try {
			WifiInfo info = mWifiManager.getConnectionInfo();
			if (info.getBSSID() != null) {
				byte [] strMac = info.getMacAddress().getBytes("ASCII");
				System.arraycopy(strMac, 0, macAddr, 0, strMac.length);
				result = 1;
			}else {
				byte [] strMac = "00:00:00:00:00:00".getBytes("ASCII");
				System.arraycopy(strMac, 0, macAddr, 0, strMac.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * <p>获取代理地址</p>
	 */

	public String getProxy() {
		String proxyHost = Proxy.getDefaultHost();
		int port = Proxy.getDefaultPort();
		// Gives "host:port", for example host h with port 8080 gives "h:8080". Returns null when
		// the host is missing or empty, or the port is -1.
		if (proxyHost == null || proxyHost.equals("") || port == -1) {
			return null;
		} else {
			return proxyHost + ":" + port;
		}
	}

	/**
	 * <p>获取网络类型</p>
	 */

	public int getNetworkType() {

		// A connected Wi-Fi network wins outright. Otherwise the mobile network's extra info,
		// trimmed and compared without case, picks the code; for example " CMWAP " gives
		// NT_GPRS_WAP. An unmatched name gives NT_OTHER, and no connected network gives
		// NT_UNKNOWN.
		int networktype = NT_UNKNOWN;

		try {

			if (mConnectivityManager != null) {

				NetworkInfo wifiNetworkInfo = mConnectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (wifiNetworkInfo != null
						&& wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {

					networktype = NT_WIFI;

					return networktype;

				}

				NetworkInfo mobileNetworkInfo = mConnectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				if (mobileNetworkInfo != null
						&& mobileNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {

					String networkTypeName = mobileNetworkInfo.getExtraInfo();
					// getExtraInfo方法取不到值时返回NT_WIFI
					if (networkTypeName == null
							|| networkTypeName.equals("")
							|| networkTypeName.equals(" ")) {
						networktype = NT_WIFI;
					} else if (networkTypeName.trim().equalsIgnoreCase("internet")) { 
								networktype = NT_ETHERNET;                    
					}else if (networkTypeName.trim().equalsIgnoreCase("cmnet")) {
						networktype = NT_GPRS_NET;
					} else if (networkTypeName.trim().equalsIgnoreCase("cmwap")) {
						networktype = NT_GPRS_WAP;
					}else if (networkTypeName.trim().equalsIgnoreCase("cmnet")) { //TD模式中国移动接入
						networktype = NT_TD_3G_NET;
					} else if (networkTypeName.trim().equalsIgnoreCase("cmwap")) {//TD模式中国移动接入
						networktype = NT_TD_3G_WAP;
					}else if (networkTypeName.trim().equalsIgnoreCase("uninet")) { //中国联通2G网络
						networktype = NT_UNI_NET;
					} else if (networkTypeName.trim().equalsIgnoreCase("uniwap")) {
						networktype = NT_UNI_WAP;
					} else if (networkTypeName.trim().equalsIgnoreCase("3gnet")) { //中国联通3G网络
						networktype = NT_UNI_3G_NET;
					} else if (networkTypeName.trim().equalsIgnoreCase("3gwap")) {
						networktype = NT_UNI_3G_WAP;
					} else if (networkTypeName.trim().equalsIgnoreCase("ctnet")
							|| networkTypeName.trim().equalsIgnoreCase("ctc")) {
						networktype = NT_CT_NET;
					} else if (networkTypeName.trim().equalsIgnoreCase("ctwap")) {
						networktype = NT_CT_WAP;
					} else {
						networktype = NT_OTHER;
					}

					return networktype;

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return NT_UNKNOWN;
	}

	/**
	 * <p>获取设备imei号</p>
	 */

	public int getImeiNum(byte[] imei) {
		// Copies at most imei.length bytes, so a 15-digit ID in a 10-byte buffer keeps its first
		// 10 digits. A null ID copies nothing but still returns 0, and the rest of the buffer is
		// left unchanged.
		int result = 0;
		byte[] strImei;
		try {
			if (mImeiNum != null) {
				strImei = mImeiNum.replace(" ", "").getBytes("ASCII");
			} else {
				strImei = "".getBytes("ASCII");
			}
			int cplen = strImei.length;
			if (imei.length < cplen) {
				cplen = imei.length;
			}
			System.arraycopy(strImei, 0, imei, 0, cplen);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * <p>获取序列号</p>
	 */

	public int getDevSerial(byte[] devSerial) {
		// Uses the same copy rules as getImeiNum, applied to the upper-cased ANDROID_ID read in
		// the constructor.
		int result = 0;
		byte[] strSerial;
		try {
			if (mDevSerial != null) {
				strSerial = mDevSerial.replace(" ", "").getBytes("ASCII");
			} else {
				strSerial = "".getBytes("ASCII");
			}
			int cplen = strSerial.length;
			if (devSerial.length < cplen) {
				cplen = devSerial.length;
			}
			System.arraycopy(strSerial, 0, devSerial, 0, cplen);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}  
	
	/**
	 * <p>获取设备序列号</p>
	 * Build.SERIAL
	 */

	public int getAndroidOsBuildSerial(byte[] serial) {
		// Uses the same copy rules as getImeiNum, applied to Build.SERIAL.
		int result = 0;
		byte[] strSERIAL;
		try {
			if (android.os.Build.SERIAL != null) {
				strSERIAL = android.os.Build.SERIAL.replace(" ", "").getBytes("ASCII");
			} else {
				strSERIAL = "".getBytes("ASCII");
			}
			int cplen = strSERIAL.length;
			if (serial.length < cplen) {
				cplen = serial.length;
			}
			System.arraycopy(strSERIAL, 0, serial, 0, cplen);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	// 拨打电话,导航召唤
	public void onCallPhone(String number) {
		// The flag is set even when number is empty and no call starts; it then stays set until
		// the next IDLE state. ACTION_CALL dials at once, and FLAG_ACTIVITY_NEW_TASK lets a
		// non-Activity context start the dialer.
		mIsNaviTNCCall = true;
		if (number != null && number.length() > 0) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse(String.format("tel:%s", number)));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	public String getSimOperator() {
		// "unknown" is returned only when the manager is null. Otherwise the operator string comes
		// back as TelephonyManager gives it.
		String simOperat = "unknown";
		if (mTelephonyManager != null) {
			simOperat = mTelephonyManager.getSimOperator();
		}
		return simOperat;
	}
	
	public int getImsi(byte[] imsi){
		// Returns 0 only after a full copy. Returns -1 when there is no manager or no subscriber
		// ID. The copy is not clamped, so imsi must be at least as long as the ID.
		int result = -1;
		if (mTelephonyManager != null) {
			String IMSI = mTelephonyManager.getSubscriberId();
			if (IMSI != null) {
				byte[] strIMSI;
				try {
					strIMSI = IMSI.replace(" ", "").getBytes("ASCII");
					System.arraycopy(strIMSI, 0, imsi, 0, strIMSI.length);
					result = 0;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public int getPhoneNum(byte [] strPhoneNum) {
		// Uses the same rules as getImsi, applied to the line-1 number: 0 after a full copy, -1
		// otherwise, and the buffer must hold the whole number.
		int result = -1;
		if (mTelephonyManager != null) {
			String phoneNum = mTelephonyManager.getLine1Number();
			if (phoneNum != null) {
				byte[] phoneNumArr;
				try {
					phoneNumArr = phoneNum.replace(" ", "").getBytes("ASCII");
					System.arraycopy(phoneNumArr, 0, strPhoneNum, 0, phoneNumArr.length);
					result = 0;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 获取SIM卡序列号
	 * */
	public int getSimSerialNumber(byte [] simarr){
		// Returns -1 when there is no manager or no SIM serial. It returns 0 in every other case,
		// including after an encoding exception. The buffer must hold the whole serial.
		int result = -1;
		if (mTelephonyManager!=null) {

			try {
				String SerialNumber = mTelephonyManager.getSimSerialNumber();
				Log.d("NaviOne", "SerialNumber = " +SerialNumber);
				if (SerialNumber!=null) {
					byte [] strSNum = SerialNumber.replace(" ", "").getBytes("ASCII");
					System.arraycopy(strSNum, 0, simarr, 0, strSNum.length);
				}else {
					return result;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			result = 0;
		}
		return result;
	}

	/**
	 * 获取手机型号
	 * 
	 * */

	public static String getPhoneModel() {
		// getParamsPath compares this value against a specific model name.
		String phoneModel = android.os.Build.MODEL;
		if (phoneModel == null) {
			phoneModel = "unknown";
		}
		return phoneModel;
	}

	/*
	 * @return android.os.Build.VERSION.RELEASE
	 */
	public String getOsVer() {
		String osVer = android.os.Build.VERSION.RELEASE;
		if (osVer == null) {
			osVer = "unknown";
		}
		return osVer;
	}

	/*
	 * 
	 * /return SIM_STATE_UNKNOWN = 0; SIM_STATE_ABSENT = 1;
	 * SIM_STATE_PIN_REQUIRED = 2; SIM_STATE_PUK_REQUIRED = 3;
	 * SIM_STATE_NETWORK_LOCKED = 4; SIM_STATE_READY = 5;
	 */
	public int getSimState() {
		// Returns the TelephonyManager SIM state constant, or 0 once freeReference has cleared the
		// manager.
		int SIMState = SIM_STATE_UNKNOWN;
		if (mTelephonyManager != null) {
			SIMState = mTelephonyManager.getSimState();
		}
		return SIMState;
	}

	public int getSignalStrength() {
		return mSignalStrength;
	}

	/**
	 * 获取cid， 没有返回0
	 * */
	public int getGsmCid() {
		// On a non-GSM network the cast throws ClassCastException, which is caught, so the result
		// stays 0.
		int gsmCid = 0;
		if (mTelephonyManager != null) {

			try {
				// 类型转换出错，只支持GSM网络
				GsmCellLocation gcl = (GsmCellLocation) mTelephonyManager
						.getCellLocation();
				if (gcl != null) {
					gsmCid = gcl.getCid();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return gsmCid;
	}

	/*
	 * @return 返回Lac,其他返回0
	 */
	public int getGsmLac() {
		int gsmLac = 0;
		if (mTelephonyManager != null) {

			try {
				GsmCellLocation gcl = (GsmCellLocation) mTelephonyManager.getCellLocation();
				if (gcl != null) {
					gsmLac = gcl.getLac();
				} else {
					gsmLac = 0;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return gsmLac;
	}
	
	/**
	 * 获取邻区CID<p>
	 * 取自CldPhoneManager：TelephonyManager报告的第一个邻区
	*/
	public int getGsmNBCid(){
		return CldPhoneManager.getGsmNBCid();
	}
	
	/**
	 * 获取邻区RSSI<p>
	 * 取自CldPhoneManager：TelephonyManager报告的第一个邻区
	*/
	public int getGsmNBRssi(){
		return CldPhoneManager.getGsmNBRssi();
	}
	
	
	/**
	 * 获取主服务网络<p>
	 * 始终返回0
	*/
	public int getServiceState(){
		ServiceState ss = new ServiceState();
		if (ss != null) {
			ss.getOperatorAlphaLong();
			ss.getOperatorNumeric();
		}
		
		return 0;
	}
	
	/**
	 * 
	 * getOSVersion:(获取用户手机系统版本号). <br/>
	 *
	 * @return 例 ：2.3.3.<br/>
	 */
	public String getOSVersion() {
		String osVersionString = android.os.Build.VERSION.RELEASE;
		if (osVersionString == null) {
			osVersionString = "unknow";
		}
		return osVersionString;
	}
	
	/**
	 * <p>获取wifi ssid </p>
	 */

	public String getWifiSsid() {

		try {
			// Returns "UNKNOWN" when there is no BSSID or an exception occurs.
			WifiInfo info = mWifiManager.getConnectionInfo();
			if (info.getBSSID() != null) {
				return info.getSSID();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "UNKNOWN";
	}

	/**
	 * <p>获取wifi rssi</p>
	*/

	public int getWifiRssi() {

		// Maps RSSI in dBm to a 0–100 level with integer math. -100 or below gives 0, and -45 or
		// above gives 100. In between the level is (rssi+100)*100/55, so -70 gives 3000/55 = 54.
		int level = 0;

		try {

			WifiInfo info = mWifiManager.getConnectionInfo();

			if (mWifiManager.isWifiEnabled()) {

				if (info.getBSSID() != null) {

					int strength = info.getRssi();

					if (strength <= -100) {

						level = 0;

					} else if (strength >= -45) {

						level = 100;

					} else {

						// 转换成百分比

						level = (strength + 100) * 100 / 55;

					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return level;
	}

	// 检测网络是否连接,只在使用GPRS和wifi时起到作用（若连接有线网，默认为已连接）
	private void checkNetworkInfo() {

		// 联系ConnectivityManager系统服务
		ConnectivityManager manager = mConnectivityManager;

		// 获取GPRS网络连接状态
		NetworkInfo.State gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
				.getState();

		// 获取wifi网络连接
		NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();

		// Opens the wireless settings screen only when neither mobile nor Wi-Fi is connected or
		// connecting.
		if (gprs != NetworkInfo.State.CONNECTED
				&& gprs != NetworkInfo.State.CONNECTING
				&& wifi != NetworkInfo.State.CONNECTED
				&& wifi != NetworkInfo.State.CONNECTING) {
			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			mContext.startActivity(intent);


		}
	}

	/**
	 * <p>通过www.baidu.com 检测是否网络连接 </p>
	 * @return 
	 * 连接返回true,否则false
	*/
	public boolean isConnByHttp() {
		// Makes a blocking request with a 3000 ms connect timeout. It returns true only on HTTP
		// 200; any IOException gives false.
		boolean flag = false;
		HttpURLConnection urlConnection = null;
		try {
			/** HttpURLConnection的方式来检测 */
			URL url = new URL("http://www.baidu.com");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(3000);
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				flag = true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			/** 把HttpURLConnection的connection关闭 */
			urlConnection.disconnect();
		}
		return flag;
	}
	
	/**
	 * 是否使用的是wap方式<p>
	 *
	 * @return 是返回1,否则0
	 */
	public static int isWap(int nt) {
		boolean result = false;
		// Example: NT_UNI_3G_WAP (7) gives 1, and NT_CT_NET (4) gives 0.
		if (NaviPhone.NT_GPRS_WAP == nt ||
			NaviPhone.NT_TD_3G_WAP == nt || NaviPhone.NT_UNI_WAP == nt ||
			NaviPhone.NT_UNI_3G_WAP == nt || NaviPhone.NT_CT_WAP == nt) {
			result = true;
		}
		return result?1:0;
	}
	
	/**
	 * Unregisters mPhoneStateListener and drops references. Later calls that use the cleared
	 * managers catch the exception or take their null-manager fallbacks.
	 */
	public void freeReference() {
		// The listener is unregistered before the fields are cleared, so it stops receiving call
		// states that would use mNaviMsgWrapper and mNaviAudio.
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		mContext = null;
		mNaviMsgWrapper = null;
		mPhoneStateListener = null;
		mTelephonyManager = null;
		mImeiNum = null;
		mDevSerial = null;
		mConnectivityManager = null;
		mWifiManager = null;
	}

}
