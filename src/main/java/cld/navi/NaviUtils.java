/*
 * Static helpers for a navigation app, plus a per-instance wildcard file cursor. The static
 * methods pack and unpack little-endian ints, read the clock and package data, hash a device-info
 * JSON string into an ID, list files and launcher apps, and start other apps or the package
 * installer. An instance holds an ActivityManager for memory queries and a map from wildcard path
 * to a FileREList cursor. findFirstFile builds a cursor, findNextFile walks it, and findFile drops
 * it once the last name is handed out. freeReference nulls both fields, so it must come after
 * every other instance call.
 */
package cld.navi;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NaviUtils
{
	public ActivityManager activityManager = null;
	/**
	 * Keyed by the exact string passed to findFirstFile; each entry holds that search's listing
	 * and read position.
	 */
	private Map<String,FileREList> fileMap =new HashMap<String,FileREList>();
	
	NaviUtils(ActivityManager activityManager)
	{
		this.activityManager = activityManager;
	}
	public native int InitFieldAndMethod();
	
	/**
	 * Writes val into arr[idx..idx+3] low byte first and always returns 0; e.g. 0x12345678 becomes
	 * 78 56 34 12. arr needs at least idx+4 slots.
	 */
	public static int int2byte(int val, byte[] arr, int idx)
	{
		int value = val;
		for(int i=0; i<4; i++)
		{
			arr[idx+i] = (byte)(value & 0x000000FF);
			value >>= 8;
		}
		
		return 0;
	}

	/**
	 * Inverse of int2byte. The loop builds from the top byte down, and the lowest byte is added
	 * last: for 01 02 03 04 the loop yields 0x04030200 and the final add gives 0x04030201. Masking
	 * with 0xFF keeps negative bytes from sign-extending.
	 */
	public static int byte2int(byte[] arr, int idx)
	{
		int val=0;
		for(int i=3; i>0; i--)
		{
			val = (val + (arr[idx+i] & 0xFF)) << 8;
		}
		val += arr[idx] & 0xFF;
		return val;
	}
	
	public static int sleepThread(long millisecond)
	{
		// Returns 0 only after a full sleep; a zero or negative duration, or an interrupted sleep,
		// leaves -1.
		int ret = -1;
		
		try {
			if(millisecond > 0) 
			{
				Thread.sleep(millisecond);
				ret = 0;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Fills slots in this order: year, month (1-12), day of week (Calendar's 1 = Sunday to 7 =
	 * Saturday), day of month, hour (0-23), minute, second, millisecond, stopping at the array
	 * length. Returns the count written: 8 for arrays of 8 or more, otherwise the length (0 for
	 * empty), and -1 for null.
	 */
	public static int getCurrentTime(int[] date)
	{
		int ret = 0;
		Calendar calendar = new GregorianCalendar();

		do{
			if(date == null)
			{
				ret = -1;
				break;
			}
			if(date.length > 0)
				date[0] = calendar.get(Calendar.YEAR);
			if(date.length > 1)
				date[1] = calendar.get(Calendar.MONTH) + 1;
			if(date.length > 2)
				date[2] = calendar.get(Calendar.DAY_OF_WEEK);
			if(date.length > 3)
				date[3] = calendar.get(Calendar.DAY_OF_MONTH);
			if(date.length > 4)
				date[4] = calendar.get(Calendar.HOUR_OF_DAY);
			if(date.length > 5)
				date[5] = calendar.get(Calendar.MINUTE);
			if(date.length > 6)
				date[6] = calendar.get(Calendar.SECOND);
			if(date.length > 7)
				date[7] = calendar.get(Calendar.MILLISECOND);
			ret = date.length > 7 ? 8 : date.length;
		}while(false);
		
		return ret;
	}
	
	/**
	 * month is 1-based here and is shifted to Calendar's 0-based months. Milliseconds keep the
	 * current value from Calendar.getInstance. Returns 1 only when SystemClock accepts the new
	 * time, else 0.
	 */
	public static int setSystemTime(int year, int month, int day, int hour, int min, int sec)
	{
		int ret = 0;
		Calendar c = Calendar.getInstance();
		
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.DATE, day);
		
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);
		c.set(Calendar.SECOND, sec);
		
		long sysTimeInMill = c.getTimeInMillis();
		// Refuses times whose seconds since the epoch do not fit a signed 32-bit int.
		if(sysTimeInMill/1000 < Integer.MAX_VALUE)
			if(SystemClock.setCurrentTimeMillis(sysTimeInMill))
				ret = 1;
		return ret;
	}
	
	/**
	 * Recurses up to the first existing ancestor, then creates each missing level top-down; mkdir
	 * results are ignored.
	 */
	public static void makeDir(File dir)
	{
		if(!dir.getParentFile().exists())
			makeDir(dir.getParentFile());
		dir.mkdir();
	}
	
	/**
	 * Parent directories exist before createNewFile runs; createNewFile returns false if the file
	 * is already there.
	 */
	public static boolean createFile(File file)throws IOException
	{
		if(!file.exists())
			makeDir(file.getParentFile());
		return file.createNewFile();
	}

	/**
	 * Reads a meta-data value from this app's manifest; null if the package lookup fails or the
	 * name is absent.
	 */
	public static Object getMetaData(Context context, String metaName)
	{
		Object value=null;
		
		try {
			 //get meta data
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = info.metaData.get(metaName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return value;
		
	}

	public static int getCurVersionCode(Context context) {
		PackageManager packageManager= context.getPackageManager();
		int versioncode=-1;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versioncode=packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versioncode;
		
	}
	public static String getCurVersionName(Context context) {
		PackageManager packageManager= context.getPackageManager();
		String versionname=null;
		
		try {
			versionname = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionname;
		
	}
	public static String  getUID(Context context)
	{
		// Gives 32 uppercase hex characters, so any change in the MAC or device_id in the JSON
		// yields a different ID.
		return MD5(getDeviceInfo(context));
	}
	/**
	 * Hashes the default-charset bytes of string and writes each digest byte as two hex digits,
	 * high nibble first, giving 32 characters for MD5's 16 bytes. Returns null if hashing throws.
	 */
	public static final String MD5(String string) 
	{
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	                         'A', 'B', 'C', 'D', 'E', 'F' };

	    try
	    {
	        byte[] btInput = string.getBytes();

	        MessageDigest mdInst = MessageDigest.getInstance("MD5");

	        mdInst.update(btInput);

	        byte[] md = mdInst.digest();

	        char str[] = new char[md.length * 2];

	        int k = 0;

	        for (int i = 0; i < md.length; i++)
	        {
	            byte byte0 = md[i];

	            // The & 0xf after the unsigned shift drops the sign-extended bits of negative
	            // bytes, so byte 0xA7 yields index 10 ('A').
	            str[k++] = hexDigits[byte0 >>> 4 & 0xf];

	            str[k++] = hexDigits[byte0 & 0xf];
	        }
	        
	        return new String(str);
	    }
	    catch (Exception e) 
        {        
            e.printStackTrace();
        }
		return null;
	}

	/**
	 * device_id falls back from the telephony ID to the MAC, then to ANDROID_ID when both are
	 * empty. Any exception makes the method return the four-letter text "null", which getUID
	 * hashes like any other string.
	 */
	public static String getDeviceInfo(Context context)
	{
	    String deviceinfo = "null";
		try
		{
	    	JSONObject json = new JSONObject();
	    	
	        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE );

	        String device_id = tm.getDeviceId();		

	        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

	        String mac = wifi.getConnectionInfo().getMacAddress();
	        
	        json.put("mac",mac);

	        if(TextUtils.isEmpty(device_id))
	        {
	           device_id = mac;
	        }

	        if(TextUtils.isEmpty(device_id))
	        {
	                        device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	        }
				
	        
			json.put("device_id", device_id);
		

			deviceinfo=json.toString();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return deviceinfo;
	}
	public long displayUsedMemory() {
		int pid = android.os.Process.myPid();
		
		int[] pids = {pid};
		Debug.MemoryInfo[] memarray = activityManager.getProcessMemoryInfo(pids);
		Debug.MemoryInfo uMemInfo = memarray[0];
		
		// getTotalPrivateDirty reports kB; *1024 converts it to bytes.
		return uMemInfo.getTotalPrivateDirty() * 1024;
	}
	
	/**
	 * Computes exactly what displayUsedMemory does.
	 */
	public long displayBriefMemory() {
		int pid = android.os.Process.myPid();
		
		int[] pids = {pid};
		Debug.MemoryInfo[] memarray = activityManager.getProcessMemoryInfo(pids);
		Debug.MemoryInfo uMemInfo = memarray[0];
		
		return uMemInfo.getTotalPrivateDirty() * 1024;
	}
	public long displayThresholdMemory() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(info);		
		// The system's low-memory threshold, in bytes.
		return info.threshold;
	}
	
	public String findFirstFile(String regularExpression)
	{
		String file = null;
	
		//new search begin, remove not use previouse file list	
		if(fileMap.get(regularExpression)!=null)
			fileMap.remove(regularExpression);
		
		File fileFilter = new File(regularExpression);
		do{
			if(fileFilter.isDirectory())
			{
				break;
			}			
			File parentFile = fileFilter.getParentFile();
			if(parentFile==null)
			{
				break;
			}
			// Order is whatever File.list returns; nothing sorts it.
			String[] fileFilterList = parentFile.list(new FileFilter(fileFilter.getName()));
			if(fileFilterList == null)
			{
				break;
			}
			long threadId=Thread.currentThread().getId();
			//build new fileList	
			fileMap.put(regularExpression, new FileREList(fileFilterList,threadId));		
			
			file = findFile(fileMap.get(regularExpression),regularExpression);
		}while(false);
		
		return file;
	}

	/**
	 * Must use the same string as findFirstFile; returns null once the names run out or if no
	 * search exists.
	 */
	public String findNextFile(String regularExpression)
	{
		return findFile(fileMap.get(regularExpression),regularExpression);
	}
	
	/**
	 * Returns the current name and advances; handing out the last name also removes the map entry.
	 * With [a, b] the calls return a, then b (the entry is removed), then null. An empty listing
	 * returns null at once.
	 */
	private String findFile(FileREList fileREList,String regularExpression)
	{
		String file = null;
		boolean ret;
		
		do{	
				if(fileREList == null)
				{
					break;
				}
			
				file = fileREList.getFile();
				ret = fileREList.increaseIdx();
				if((file == null)||(ret == false))
				{
					fileMap.remove(regularExpression);
					break;
				}
		}while(false);

		return file;
	}

	
	/**
	 * Same wildcard listing as findFirstFile, but only reports whether any regular file matches.
	 */
	protected static boolean regularExpFileExist(String regularExpFile)
	{
		boolean found=false;
		File fileFilter = new File(regularExpFile);
		do{
			if(fileFilter.isDirectory())
			{
				break;
			}			
			File parentFile = fileFilter.getParentFile();
			if(parentFile==null)
			{
				break;
			}			
			String[] fileFilterList = parentFile.list(new FileFilter(fileFilter.getName()));
			if(fileFilterList == null)
			{
				break;
			}
			for(String filename : fileFilterList)
			{
				File file = new File(parentFile.getAbsolutePath()+"/"+filename);
				if(file.isFile())
				{
					found=true;
					break;
				}
			}
		}while(false);
		return found;
	}
	
	/**
	 * Opens the system installer for the APK at path; startActivity throws
	 * ActivityNotFoundException if nothing handles it.
	 */
	public static void installAPK(Context context, String path)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Only the file name is lower-cased, so suffix must be lower case: ".apk" matches "MAP.APK",
	 * but ".APK" matches nothing. Returns "[]" when path is not a directory.
	 */
	public static String getFileListEndsWith(String path, String suffix)
	{
		JSONArray appList = new JSONArray();
		
		File dir = new File(path);
		if(dir.isDirectory())
		{
			File[] files = dir.listFiles();
			for (File file : files)
			{
				if (!file.isDirectory())
				{
					String fileName = file.getName();
					
					if (fileName.toLowerCase().endsWith(suffix))
					{
						appList.put(fileName);
					}
				}
			}
		}
		
		return appList.toString();
	}
	
	//get installed application list
	public static String getInstalledAppList(Context context) throws JSONException
	{
		// One JSON object per launcher activity, sorted by label, so an app with two launcher
		// activities appears twice.
		JSONArray appList = new JSONArray();
		
        PackageManager pm = context.getPackageManager();
        // Query all apk which can be launched
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, PackageManager.GET_INTENT_FILTERS);
        
        // Sort info by name
        Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(pm));
        
        for (Iterator<ResolveInfo> iterator = resolveInfos.iterator(); iterator.hasNext();)
        {
            ResolveInfo reInfo = iterator.next();
            String appName = (String) reInfo.loadLabel(pm);
            String packageName = reInfo.activityInfo.packageName;
            String className = reInfo.activityInfo.name;
            
            JSONObject app = new JSONObject();
            app.put("appName", appName);
            app.put("packageName", packageName);
            app.put("className", className);
            appList.put(app);
        }
        
		return appList.toString();
	}
	
	//start application according to package
	/*
	 * get package name by following methods:
	 * in cmd: adb shell pm list packages
	 * */
	public static void startAppWithPackage(Context context, String packageName)
	{
		// Does nothing when the package has no launch intent; a missing activity is only logged.
		do
		{
			PackageManager pm = context.getPackageManager();
			if(null == pm)
			{
				break;
			}
			
			try
			{
				Intent intent = pm.getLaunchIntentForPackage(packageName);
				if(null != intent)
				{
					context.startActivity(intent);
				}
			}
			catch(ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
			
		}while(false);
	}
	
	/**
	 * Unlike startAppWithPackage, an ActivityNotFoundException here reaches the caller.
	 */
	public static void startAppWithPackageAndActivity(Context context, String packageName, String className)
	{
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        ComponentName cn = new ComponentName(packageName, className);
        intent.setComponent(cn);
        
        context.startActivity(intent);
	}
	
	/**
	 * Any later memory query or file search on this instance throws NullPointerException.
	 */
	public void freeReference()
	{
		activityManager = null;
		fileMap = null;
	}
	public static class FileFilter implements FilenameFilter{

		String regularExpression;
		
		private FileFilter(String regularExpression) { 
			this.regularExpression = regularExpression;
		}
		
		/**
		 * Each "." is escaped first, then "*" becomes ".*"; in the other order the dots that ".*"
		 * adds would be escaped too. "map*.dat" becomes "map.*\.dat", matching "map01.dat" but not
		 * "map01xdat". Characters such as ? or [ ] keep their regex meaning.
		 */
		public boolean match(String rexp, String str)
		{
			return Pattern.matches(rexp.replace(".", "\\.").replace("*", ".*"), str);
		}

		@Override
		public boolean accept(File dir, String fname) {
			
			// Both the whole-name match and the isFile test must hold, so subdirectories never
			// pass.
			return match(regularExpression, fname)&&(new File(dir, fname).isFile());
		}
    }
	
	private class FileREList{
		String[] file;
		int currentIdx;
		private long threadId;
		
		private FileREList(String[] file,long threadId)
		{
			this.file=file;
			this.threadId=threadId;

			currentIdx=0;
		}
		
		/**
		 * Advances only while a later name exists; it returns false at the last index or on an
		 * empty array, which findFile takes as the end of the search.
		 */
		boolean increaseIdx()
		{
			boolean ret=false;
			if((currentIdx>=0)&&(currentIdx<file.length-1))
			{
				currentIdx++;
				ret = true;
			}
			
			return ret;
		}
		
		String getFile()
		{
			// Outside the array, e.g. for an empty listing, the method returns null.
			if((currentIdx>=0)&&(currentIdx<=file.length-1))
			{
				return file[currentIdx];
			}
			else
			{
				return null;
			}
		}
	}

}
