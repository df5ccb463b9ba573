/*
 * Reports network state for the rest of the program: Wi-Fi details, MAC and Bluetooth addresses,
 * proxy, connectivity and a coarse network type. init runs once and caches the connectivity and
 * Wi-Fi services from the context held by CldBase. Most getters catch exceptions and return a
 * default such as "UNKNOWN", an all-zero address, 0 or false. getNetworkType prefers Wi-Fi and
 * otherwise sorts the mobile connection's extra info into one of the NET_TYPE constants.
 */
package com.belbetra.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.ServiceState;

import com.belbetra.base.CldBase;

/**
 * 蜂窝信息代理类
 * 
 */
public class CldPhoneNet {

    private static WifiManager mWifiManager = null;
    private static ConnectivityManager mConnectivityManager = null;

    /**
     * The type constants are distinct bit values, although getNetworkType returns only one of them
     * at a time.
     */
    public static final int NET_TYPE_UNKNOWN = 0x0000;
    // 网线
    public static final int NET_TYPE_ETHERNET = 0x0001;
    // WIFI
    public static final int NET_TYPE_WIFI = 0x0002;
    // 3G
    public static final int NET_TYPE_3G = 0x0004;
    // 2G
    public static final int NET_TYPE_2G = 0x0008;
    // wap接入
    public static final int NET_TYPE_WAP = 0x0010;
    // 4G
    public static final int NET_TYPE_4G = 0x0020;

    public static void init() {
        // The connectivity field acts as a guard, so later calls do nothing. The context must
        // already be set through CldBase.init.
        if (mConnectivityManager == null) {
            Context ctx = CldBase.getAppContext();
            mConnectivityManager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            mWifiManager = (WifiManager) ctx
                    .getSystemService(Context.WIFI_SERVICE);
        }
    }

    /**
     * 获取连接WIFI的SSID
     * 
     */
    public static String getWifiSsid() {

        String szWifiSsid = "UNKNOWN";
        WifiInfo wifiInfo = null;

        try {
            wifiInfo = mWifiManager.getConnectionInfo();

            // The SSID is read only when a BSSID is present; otherwise "UNKNOWN" is kept.
            if (wifiInfo != null && wifiInfo.getBSSID() != null)
                szWifiSsid = wifiInfo.getSSID();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return szWifiSsid;
    }

    /**
     * 获取连接WIFI的物理地址
     * 
     */
    public static String getMacAddress() {

        // getImei in CldPhoneManager checks for this all-zero default before it tries the
        // Bluetooth address.
        String szMacAddress = "00:00:00:00:00:00";

        // 获取连接信息
        WifiInfo wifiInfo = null;

        try {
            wifiInfo = mWifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                String tmp = wifiInfo.getMacAddress();

                if (tmp != null)
                    szMacAddress = tmp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return szMacAddress;
    }

    /**
     * 获取蓝牙的物理地址
     * 
     */
    public static String getBluetoothAddress() {
        String szBluetoothAddress = "00:00:00:00:00:00";

        BluetoothAdapter bAdapt = BluetoothAdapter.getDefaultAdapter();

        // The address is read only from an adapter that exists and is enabled. Otherwise the
        // all-zero default is returned.
        if (bAdapt != null && bAdapt.isEnabled()) {
            String address = bAdapt.getAddress();

            if (address != null)
                szBluetoothAddress = address;
        }

        return szBluetoothAddress;
    }

    /**
     * 获取WIFI信号强度
     * 
     */
    public static int getWifiRssi() {

        WifiInfo wifiInfo = null;
        int iRssi = 0;
        int nLevel = 0;

        try {
            wifiInfo = mWifiManager.getConnectionInfo();

            // The RSSI is read only while Wi-Fi is enabled. Otherwise, and on any exception, the
            // level stays 0.
            if (mWifiManager.isWifiEnabled() && wifiInfo != null) {
                iRssi = wifiInfo.getRssi();

                // 范围在-100～-45变换到0～100的等级
                if (iRssi > -100) {
                    if (iRssi >= -45) {
                        nLevel = 100;
                    } else {
                        // Values at or below -100 give 0, and values at or above -45 give 100.
                        // Values in between scale linearly with integer division, so -70 gives 30
                        // * 100 / 55 = 54.
                        nLevel = (iRssi + 100) * 100 / (-45 + 100);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nLevel;
    }

    /**
     * 获取基站信息
     * 
     */
    public static int getServiceState() {
        // 注意和 ConnectivityManager 类型的区别
        ServiceState ss = new ServiceState();

        if (ss != null) {
            String szOperatorAlphaLong = ss.getOperatorAlphaLong();
            String szOperatorNumeric = ss.getOperatorNumeric();
        }

        return 0;
    }

    /**
     * 取系统设置的代理信息
     */
    public static String getProxy() {
        String szProxy = null;
        String proxyHost = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();

        // Returns "host:port" only when the host is non-empty and the port is not -1; otherwise it
        // returns null.
        if (proxyHost != null && !proxyHost.equals("") && port != -1) {

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(proxyHost).append(":").append(port);

            szProxy = stringBuilder.toString();
        }

        return szProxy;
    }

    /**
     * 检查网络连接是否可用
     * 
     */
    public static boolean isNetConnected() {

        boolean bResult = false;

        try {
            if (mConnectivityManager != null) {
                NetworkInfo networkInfo = mConnectivityManager
                        .getActiveNetworkInfo();

                // The result is the active network's isAvailable flag. With no active network the
                // result is false.
                if (networkInfo != null)
                    bResult = networkInfo.isAvailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * 判断wifi是否已连接
     * 
     */
    public static boolean isWifiConnected() {

        boolean bResult = false;

        if (mWifiManager != null && mConnectivityManager != null) {

            try {

                // Returns true only if some reported network has the type name "WIFI", ignoring
                // case, and is connected. When Wi-Fi is switched off, the scan is skipped and the
                // result is false.
                if (mWifiManager.isWifiEnabled()) {

                    NetworkInfo[] networkInfo = mConnectivityManager
                            .getAllNetworkInfo();

                    if (networkInfo != null) {

                        for (NetworkInfo temp : networkInfo) {

                            if (temp.getTypeName().equalsIgnoreCase("WIFI")
                                    && temp.isConnected()) {
                                bResult = true;
                                break;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bResult;
    }

    /**
     * 判断网络类型
     * 
     */
    public static int getNetworkType() {

        int nResult = NET_TYPE_UNKNOWN;

        try {

            if (mConnectivityManager != null) {

                // A connected Wi-Fi network is returned before the mobile network is examined.
                NetworkInfo networkInfo = mConnectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (networkInfo != null
                        && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return NET_TYPE_WIFI;
                }

                networkInfo = mConnectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (networkInfo != null
                        && networkInfo.getState() == NetworkInfo.State.CONNECTED) {

                    // "cmnet","cmwap"中国移动
                    // "uninet","uniwap"中国联通
                    // "3gnet","3gwap"中国三网
                    // "ctnet","ctwap"中国电信
                    // "epc.tmobile.com"T-Mobile
                    // "vdafone"Vodafone
                    String extraInfo = networkInfo.getExtraInfo();

                    // A null, empty or single-space value returns NET_TYPE_UNKNOWN.
                    if (extraInfo == null || extraInfo.equals("")
                            || extraInfo.equals(" "))
                        return nResult;

                    extraInfo = extraInfo.trim().toLowerCase();

                    // The value is trimmed and lower-cased first, so " CMNET" gives NET_TYPE_2G.
                    // Exact names are tested before the substring tests, so order matters. "3gwap"
                    // matches no exact name and reaches the "wap" test, giving NET_TYPE_WAP. An
                    // unlisted name ending in "net" reaches the last test and gives NET_TYPE_2G.
                    if (extraInfo.equals("internet"))
                        nResult = NET_TYPE_ETHERNET;
                    else if (extraInfo.equals("cmnet"))
                        nResult = NET_TYPE_2G;
                    else if (extraInfo.equals("uninet"))
                        nResult = NET_TYPE_2G;
                    else if (extraInfo.equals("3gnet"))
                        nResult = NET_TYPE_3G;
                    else if (extraInfo.equals("ctnet") || extraInfo.equals("ctc"))
                        nResult = NET_TYPE_3G;
                    else if (extraInfo.equals("4gnet"))
                        nResult = NET_TYPE_4G;
                    else if (extraInfo.contains("wap"))
                        nResult = NET_TYPE_WAP;
                    else if (extraInfo.contains("net"))
                        nResult = NET_TYPE_2G;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nResult;
    }

    /**
     * Returns 1 for NET_TYPE_WAP and 0 for any other value, as an int flag.
     */
    public static int isWap(int nNetType) {
        return (NET_TYPE_WAP == nNetType) ? 1 : 0;
    }

    public static void toNetWorkSetting(Context context) {
        // On API level 14 and above this opens the general settings screen; below that it opens
        // the wireless settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        } else {
            context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }
}
