/*
 * Reads device, SIM, cell and screen details for the rest of the program. init runs once: it
 * caches the telephony and window services, the device id and the display metrics, all from the
 * context set in CldBase. Most getters then read those cached objects and fall back to "unknown",
 * 0 or a default state when the telephony service is absent. getImei tries several sources to
 * build an identifier and keeps the result in the same cache. The byte-array variants copy or
 * serialise these values into buffers the caller supplies.
 */
package com.belbetra.device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belbetra.base.CldBase;
import com.belbetra.utils.CldSerializer;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * 获取手机数据
 * 
 */
public class CldPhoneManager {
    // 未知商家
    public static final int PROVIDER_UNKNOWN = 0x0000;
    // 中国移动
    public static final int PROVIDER_CHINAMOBILE = 0x0001;
    // 中国联通
    public static final int PROVIDER_CHINAUNICOM = 0x0002;
    // 中国电信
    public static final int PROVIDER_CHINATELECOM = 0x0003;

    /**
     * Set only by init. Several getters test it for null before use, and return their default when
     * init has not run.
     */
    private static TelephonyManager mTelephonyManager = null;
    private static WindowManager windowManager = null;
    /**
     * Holds the device id read by init and later whatever getImei derives. The fallback chain
     * therefore runs only while this value is empty or "unknown".
     */
    private static String mImeiNum = null;
    private static DisplayMetrics displayMetrics = null;

    public static void init() {
        // The telephony field acts as a guard, so repeated calls do nothing. CldBase must already
        // have set a context, because it is read here.
        if (mTelephonyManager == null) {
            Context ctx = CldBase.getAppContext();
            mTelephonyManager = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            windowManager = (WindowManager) ctx
                    .getSystemService(Context.WINDOW_SERVICE);
            // getDeviceId can throw, for instance when phone-state permission is missing. Any
            // failure stores "unknown", which makes getImei try its other sources later.
            try {
                mImeiNum = mTelephonyManager.getDeviceId();
            } catch (Exception e) {
                mImeiNum = "unknown";
            }
            displayMetrics = ctx.getResources().getDisplayMetrics();
        }
    }

    // 获取商家
    public static int getServiceProvider() {
        // The first three characters must be the country code 460, and the next two choose the
        // carrier. 00, 02 or 07 give PROVIDER_CHINAMOBILE, 03 or 99 give PROVIDER_CHINATELECOM,
        // and 01 gives PROVIDER_CHINAUNICOM; anything else stays unknown. For "46001" only the
        // third check matches, so the result is PROVIDER_CHINAUNICOM.
        int company = PROVIDER_UNKNOWN;
        String operatorCode = getSimOperator();

        // With no telephony service the code is "unknown". That value passes this test, fails the
        // '4' check and yields PROVIDER_UNKNOWN.
        if (!TextUtils.isEmpty(operatorCode)) {

            char[] szOperator = operatorCode.toCharArray();

            if (szOperator[0] == '4' && szOperator[1] == '6'
                    && szOperator[2] == '0') {
                if ((szOperator[3] == '0'
                        && (szOperator[4] == '0' || szOperator[4] == '2'))) {
                    // 中国移动
                    company = PROVIDER_CHINAMOBILE;
                }

                if ((szOperator[3] == '0' && szOperator[4] == '3')
                        || (szOperator[3] == '9' && szOperator[4] == '9')) {
                    // 中国电信
                    company = PROVIDER_CHINATELECOM;
                }

                if ((szOperator[3] == '0' && szOperator[4] == '1')) {
                    // 中国联通
                    company = PROVIDER_CHINAUNICOM;
                }

                if ((szOperator[3] == '0' && szOperator[4] == '7')) {
                    // 中国移动
                    company = PROVIDER_CHINAMOBILE;
                }
            }
        }

        return company;
    }

    // 获取SIM卡运营商代码
    public static String getSimOperator() {
        if (mTelephonyManager != null)
            return mTelephonyManager.getSimOperator();

        // "unknown" is returned only when init obtained no telephony service. Whatever the service
        // reports, empty or not, is passed through unchanged.
        return "unknown";
    }

    // IMSI
    public static String getImsi() {
        if (mTelephonyManager != null)
            return mTelephonyManager.getSubscriberId();

        return "unknown";
    }

    // 获取手机型号
    public static String getPhoneModel() {
        String strModelName = Build.MODEL;

        if (TextUtils.isEmpty(strModelName))
            strModelName = "unknown";

        return strModelName;
    }

    // 获取IMEI手机串号
    public static String getImei() {

        // Sources are tried in this order: the cached device id, the storage info's serial, the
        // Wi-Fi MAC, and then the Bluetooth address if the MAC is empty or all zeros. The chosen
        // value is kept in mImeiNum, so the next call takes the else branch.
        if (TextUtils.isEmpty(mImeiNum) || mImeiNum.equals("unknown")) {

            CldPhoneStorage dcm = CldPhoneStorage.getInstance();

            CldPhoneStorage.MMCInfo info = dcm.getMMCInfo();

            if (info != null) {
                mImeiNum = info.serial;
            } else {
                try {
                    mImeiNum = CldPhoneNet.getMacAddress();

                    if (TextUtils.isEmpty(mImeiNum)
                            || mImeiNum.equals("00:00:00:00:00:00"))
                        mImeiNum = CldPhoneNet.getBluetoothAddress();

                    // Colons become 'Z', so "AA:BB:CC:DD:EE:FF" becomes "AAZBBZCCZDDZEEZFF". Any
                    // exception in this branch is swallowed and leaves whatever value was last
                    // assigned.
                    mImeiNum = mImeiNum.replace(":", "Z");
                } catch (Exception e) {
                }
            }
        } else {
            // A device id that is already known is returned with its spaces removed.
            mImeiNum = mImeiNum.replace(" ", "");
        }

        return mImeiNum;
    }

    /**
     * Copies the ASCII bytes of getImei to the front of dataVar without a terminator and returns
     * true once copied. dataVar must be at least as long as the string: arraycopy throws on a
     * shorter buffer, and only the encoding failure is caught here.
     */
    public static boolean getImei(byte[] dataVar) {
        boolean ret = false;
        try {
            byte[] temp = getImei().getBytes("ASCII");
            System.arraycopy(temp, 0, dataVar, 0, temp.length);
            ret = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    // 获取SIM序列号
    public static String getSimSerialNumber() {
        String strSimSerialNumber = "unknown";

        if (mTelephonyManager != null) {
            String strSerialNumber = mTelephonyManager.getSimSerialNumber();

            if (TextUtils.isEmpty(strSerialNumber)) {
                strSimSerialNumber = "unknown";
            } else {
                strSimSerialNumber = strSerialNumber.replace(" ", "");
            }
        }

        return strSimSerialNumber;
    }

    /**
     * Uses the same copy rule as getImei(byte[]), applied to the SIM serial number. When no serial
     * is available, "unknown" is what gets copied.
     */
    public static boolean getSimSerialNumber(byte[] dataVar) {

        boolean ret = false;
        try {
            byte[] temp = getSimSerialNumber().getBytes("ASCII");
            System.arraycopy(temp, 0, dataVar, 0, temp.length);
            ret = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static String getOSVersion() {
        String osVersion;
        osVersion = Build.VERSION.RELEASE;// 系统版本号
        if (TextUtils.isEmpty(osVersion))
            osVersion = "unknow";
        return osVersion;
    }

    public static String getSDKVersion() {
        String sdkVersion;
        // 系统SDK版本号
        sdkVersion = Build.VERSION.SDK_INT + "";
        if (TextUtils.isEmpty(sdkVersion))
            sdkVersion = "unknow";
        return sdkVersion;
    }

    /**
     * Reads the metrics cached by init, so init must have run before this is called; the same
     * holds for getScreenHeight.
     */
    public static int getScreenWidth() {
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        return displayMetrics.heightPixels;
    }

    /**
     * Computes the diagonal in inches from the pixel count over dots per inch on each axis,
     * rounded to one decimal. For 1080 by 1920 pixels at 480 dpi: 2.25² + 4² = 21.0625, whose
     * square root 4.589 is formatted as "4.6" and returned as 4.6.
     */
    public static double getDisplaySize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸
        // a decimal point whatever the default locale, so that parseDouble reads it back
        DecimalFormat df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Double.parseDouble(df.format(screenInches));
    }

    // 通过TelephonyManager.getPhoneType获取手机是否为平板:0为平板，非0则为手机
    public static boolean isTabletDevice(Context context) {
        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device reports no phone radio, and this method counts such a
        // device as a tablet.
        int type = telephony.getPhoneType(); // type 0为平板，非0则为手机
        return (type == TelephonyManager.PHONE_TYPE_NONE);
    }

    // 获取SIM卡状态
    public static int getSimState() {
        int simState = TelephonyManager.SIM_STATE_UNKNOWN;
        if (mTelephonyManager != null)
            simState = mTelephonyManager.getSimState();
        return simState;
    }

    // 判断SIM卡是否准备好
    public static boolean isSimReady() {
        // Only SIM_STATE_READY counts as ready. Without a telephony service the state stays
        // unknown and the result is false.
        int simState = TelephonyManager.SIM_STATE_UNKNOWN;
        if (mTelephonyManager != null)
            simState = mTelephonyManager.getSimState();

        return (TelephonyManager.SIM_STATE_READY == simState);
    }

    /**
     * 获取GSM网络中CID
     * 
     */
    public static int getGsmCellid() {
        int iCid = 0;

        if (mTelephonyManager != null) {
            try {
                // On a CDMA network this cast throws ClassCastException. The exception is caught,
                // so the method returns 0, just as it does when there is no location.
                GsmCellLocation gcl = (GsmCellLocation) mTelephonyManager
                        .getCellLocation();

                if (gcl != null)
                    iCid = gcl.getCid();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return iCid;
    }

    /**
     * 获取GSM网络中LAC
     * 
     */
    public static int getGsmLac() {
        int iLac = 0;

        if (mTelephonyManager != null) {
            try {
                GsmCellLocation gcl = (GsmCellLocation) mTelephonyManager
                        .getCellLocation();

                if (gcl != null) {
                    iLac = gcl.getLac();
                } else {
                    iLac = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return iLac;
    }

    /**
     * 获取GSM网络中周围相邻基站的CID
     * 
     */
    public static int getGsmNBCid() {
        // Before init the telephony field is null. The resulting exception is caught like any
        // other failure, and 0 is returned.
        int cid = 0;
        try {
            // the first neighbouring cell that the phone reports
            List<NeighboringCellInfo> cells = mTelephonyManager.getNeighboringCellInfo();
            // Only the first reported neighbour is read. A null or empty list leaves the result at
            // 0.
            NeighboringCellInfo nbinfo = (cells != null && !cells.isEmpty()) ? cells.get(0) : null;
            if (nbinfo != null) {
                cid = nbinfo.getCid();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cid;
    }

    /**
     * 获取GSM网络中周围相邻基站RSSI
     * 
     */
    public static int getGsmNBRssi() {
        // Picks the neighbour and falls back exactly as getGsmNBCid does, but returns that cell's
        // RSSI.
        int rssi = 0;
        try {
            // the first neighbouring cell that the phone reports
            List<NeighboringCellInfo> cells = mTelephonyManager.getNeighboringCellInfo();
            NeighboringCellInfo nbinfo = (cells != null && !cells.isEmpty()) ? cells.get(0) : null;
            if (nbinfo != null) {
                rssi = nbinfo.getRssi();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rssi;
    }

    /**
     * Fills as many fields as the array has room for, in the order year, month, day, hour, minute,
     * second, and returns how many were filled. The result is -1 for null, the array length when
     * it is shorter than six, and 6 otherwise. A three-element array gets year, month and day, and
     * the call returns 3.
     */
    public static int getCurrentTime(int[] dataDateTime) {
        Calendar cal = new GregorianCalendar();

        if (dataDateTime == null)
            return -1;

        int iCurlen = dataDateTime.length;

        if (iCurlen > 0) {
            dataDateTime[0] = cal.get(Calendar.YEAR);

            if (iCurlen > 1) {
                // Calendar months start at 0, so 1 is added to make January 1.
                dataDateTime[1] = cal.get(Calendar.MONTH) + 1;

                if (iCurlen > 2) {
                    dataDateTime[2] = cal.get(Calendar.DAY_OF_MONTH);

                    if (iCurlen > 3) {
                        dataDateTime[3] = cal.get(Calendar.HOUR_OF_DAY);

                        if (iCurlen > 4) {
                            dataDateTime[4] = cal.get(Calendar.MINUTE);

                            if (iCurlen > 5) {
                                dataDateTime[5] = cal.get(Calendar.SECOND);
                                return 6;
                            }
                        }
                    }
                }
            }
        }

        return iCurlen;
    }

    /**
     * Writes screen width, height and SDK level as three ints at offsets 0, 4 and 8, using the
     * window manager cached by init, and returns 0. The buffer needs at least 12 bytes; a shorter
     * one is left untouched and -1 is returned.
     */
    public static int getSystemInfo(byte[] dataSystemInfo) {
        int screenWidth = 0;
        int screenHeight = 0;
        int sdkInt = 0;

        Display display = windowManager.getDefaultDisplay();

        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        sdkInt = android.os.Build.VERSION.SDK_INT;

        if (dataSystemInfo.length < 12)
            return -1;

        CldSerializer.int2byte(screenWidth, dataSystemInfo, 0);
        CldSerializer.int2byte(screenHeight, dataSystemInfo, 4);
        CldSerializer.int2byte(sdkInt, dataSystemInfo, 8);

        return 0;
    }

    public static String getPhoneNumber() {
        // Requires init to have run. The value from the service is returned unchanged.
        return mTelephonyManager.getLine1Number();
    }

    /**
     * Returns the GSM cell id, or on CDMA the base station id. Other location types, and any
     * failure, give 0.
     */
    public static int getCID() {
        int iCid = 0;

        if (mTelephonyManager != null) {
            try {

                CellLocation cellLocation = mTelephonyManager.getCellLocation();

                if (cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation gcl = (GsmCellLocation) cellLocation;

                    if (gcl != null)
                        iCid = gcl.getCid();

                } else if (cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;

                    if (cdmaCellLocation != null)
                        iCid = cdmaCellLocation.getBaseStationId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return iCid;
    }

    /**
     * Branches the same way as getCID but returns the GSM location area code, or on CDMA the
     * network id.
     */
    public static int getLAC() {
        int iLac = 0;

        if (mTelephonyManager != null) {
            try {

                CellLocation cellLocation = mTelephonyManager.getCellLocation();

                if (cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation gcl = (GsmCellLocation) cellLocation;

                    if (gcl != null)
                        iLac = gcl.getLac();

                } else if (cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;

                    if (cdmaCellLocation != null)
                        iLac = cdmaCellLocation.getNetworkId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return iLac;
    }
}
