/*
 * Finds the storage root that holds a NaviOne map-data directory and derives the data and
 * parameter directories from it. The constructor searches in order: the external storage root,
 * then each entry of mCommonPath, then a depth-first walk of /mnt, and of /storage only when /mnt
 * yields nothing. The first match is stored in strNaviOneCard, which stays null if every search
 * fails. getDefaultInstance(Context) keeps one shared instance and rebuilds it, rerunning the
 * whole search, when it is given a different Context. getParamsPath caches its answer in
 * strParamsPath once it has one.
 */
package cld.navi;

import android.content.Context;
import android.os.Environment;

import cld.custom.AppConfig;

import java.io.File;

public class NaviPath
{
	private static NaviPath currentNaviPath; // 当前的navipath
	
	protected static String[] mCommonPath = null;
	int [] pathType = null; //用于定义使用mCommonPath中哪几项作为默认路径。 
	protected String strNaviOneCard = null; //用于存放NaviOne地址，
	protected String strParamsPath = null;
	
	private boolean bRefreshFlag = false;
	
	private Context mContext = null;
	public NaviPath(Context aContext)
	{	
		mContext = aContext;
		// mCommonPath is static, so it is filled from AppConfig once and every later instance
		// shares it.
		if (mCommonPath == null) {
			mCommonPath = AppConfig.NaviPath_mCommonPath;
		}
		int i;
		if(pathType == null)//用于检索常用路径
		{
			//加上在存储设备中查找
			if(isNaviCardInExternalStorage()){
				return;
			}
			
			for(i=0;i<mCommonPath.length;i++)
			{
				if(isNaviCardExists(mCommonPath[i]))
				{
					strNaviOneCard=mCommonPath[i];
					return;
				}
			}
		}
		else //用于检索指定路径
		{
			for(i=0;i<pathType.length;i++)
			{
				if(isNaviCardExists(mCommonPath[pathType[i]]))
				{
					strNaviOneCard=mCommonPath[pathType[i]];
					return;
				}
			}	
		}
		// Reached only when no earlier check matched. refreshFileList reports through its return
		// value, so /storage is walked only if /mnt gave false.
		if(strNaviOneCard==null)//没有在常用目录找到数据，则直接搜索mnt和storage
		{
			boolean isExist=refreshFileList(new File("/mnt"));
			if(!isExist)
				 refreshFileList(new File("/storage"));	
		}
	}
	
	public static  NaviPath getDefaultInstance()
	
	{
		return currentNaviPath;
	}
	
	public static  NaviPath getDefaultInstance(Context aContext)
	
	{
		// getDefaultInstance() returns null until this overload has run once.
		if(currentNaviPath==null)
		{
			currentNaviPath=new NaviPath(aContext);
		}
		else if(currentNaviPath!=null&&!currentNaviPath.mContext.equals(aContext))
		{
			currentNaviPath=new NaviPath(aContext);
		}
		return currentNaviPath;
	}
	
	/**
	 * 返回NaviOne目录所在存储路径
	 * */
	public String getNaviOneCardPath(){
		return strNaviOneCard;
	}
	
	/**
	 * 返回NaviOne目录的路径
	 * */
	public String getNaviOneDataPath(){
		// Example: a card root of /mnt/sdcard2 gives /mnt/sdcard2/NaviOne. Returns null when no
		// card root was found.
		return (strNaviOneCard!=null?strNaviOneCard+"/NaviOne":null);
	}
	
	/**
	 *  原始的参数目录，即sdcard下的NaviUserInfo目录
	 *  @return 参数目录路径，sdcard未挂载时返回null
	 * */
	public String getPrimitiveParameterDirectory(){
		String strParametersPath = null;
		String state = Environment.getExternalStorageState();
		// Returns null when storage is not mounted. When it is mounted, a plain file named
		// NaviUserInfo is deleted and replaced by a directory of that name.
		if(Environment.MEDIA_MOUNTED.equals(state))
			strParametersPath = Environment.getExternalStorageDirectory().getAbsolutePath();  
	    if(strParametersPath!= null){ 
		    File fileParameter = new File(strParametersPath+"/NaviUserInfo");
		    if(! fileParameter.exists()){
		    	fileParameter.mkdir();
		    }else if(fileParameter.isFile()){
		    	fileParameter.delete();
		    	fileParameter.mkdir();
		    }
		    strParametersPath = fileParameter.getAbsolutePath();
	    }
		return strParametersPath;
	}
	
	public String getParamsPath(){
		String strParametersPath;
		// A cached non-null value wins. A null result is not cached, so it is worked out again on
		// the next call.
		if(strParamsPath != null)
			return strParamsPath;
		if(MainActivity.needChangeParameterDirectory()){
			// For this one model, /sdcard/NaviOne is used and strParamsPath is not set, so every
			// call rechecks and recreates that directory.
			if(NaviPhone.getPhoneModel().equals("QROi_X1_S")){
				 File fileParameter = new File("/sdcard/NaviOne");
				    if(! fileParameter.exists()){
				    	fileParameter.mkdir();
				    }else if(fileParameter.isFile()){
				    	fileParameter.delete();
				    	fileParameter.mkdir();
				    }
				    strParametersPath = fileParameter.getAbsolutePath();
					return strParametersPath;
			}else{
				strParametersPath = getPrimitiveParameterDirectory();
				strParamsPath = strParametersPath;
			}
		}
		else
		{
			// Falls back to the NaviOne data directory, which is null when no card root was found.
			strParametersPath = getNaviOneDataPath();
			strParamsPath = strParametersPath;
		}
		return strParametersPath;
	}
	/**
	 * 判断路径的NaviOne目录中是否存在data1.ndz、nvdd_*.ndz或navimap.cld
	 **/
	public boolean isNaviCardExists(String naviPath){
		// naviPath is the card root, not the NaviOne directory. Any one of the three data files
		// counts as a match.
		return new File(naviPath+"/NaviOne/data1.ndz").exists() || NaviUtils.regularExpFileExist(naviPath+"/NaviOne/nvdd_*.ndz") || new File(naviPath+"/NaviOne/navimap.cld").exists();
	}
	
	/**
	 *  判断某路径中是否存在NaviOne/NaviResFile/NaviConfig.dll
	 * */
	public boolean isNaviCardExistEx(String naviPath)
	{
		File tmp = new File(naviPath + "/NaviOne/NaviResFile/NaviConfig.dll");
		return tmp.exists();
	}
	
	/**
	 *  判断外部存储路径中是否存在NaviOne目录,其实就是sdcard下的NaviOne目录
	 * */
	private boolean isNaviCardInExternalStorage(){
		// The test uses getPath, but the stored root uses getAbsolutePath.
		if(isNaviCardExists(Environment.getExternalStorageDirectory().getPath()))
		{
			strNaviOneCard = Environment.getExternalStorageDirectory().getAbsolutePath();
			return true;
		}
		return false;
	}
	/**
	 *  查询所有不只是sdcard卡还有mnt/external_storage卡等，进行整个文件目录的遍历
	 *  @param path 要查找的路径
	 * */
	public boolean refreshFileList(File path) { // **文件筛选具体实现**
		// listFiles gives null for a path that is not a readable directory, and that counts as not
		// found.
		File[] tempFile = path.listFiles();
		if (tempFile == null)
			return false;
		else {
			int len = tempFile.length;
			for (int i = 0; i < len; i++) {
				if (tempFile[i].isDirectory()) {

					// A directory named NaviOne matches only if its parent passes
					// isNaviCardExists. Example: /mnt/ext/NaviOne/data1.ndz sets strNaviOneCard to
					// /mnt/ext and stops the walk.
					if (tempFile[i].getName().equals("NaviOne") && isNaviCardExists(tempFile[i].getParentFile().getPath())) {
						bRefreshFlag = true;
						strNaviOneCard = tempFile[i].getParentFile().getAbsolutePath();
						break;
					} else {
						// The recursive result is written to the shared field bRefreshFlag. The
						// first true result ends the loop at every level on the way back up.
						bRefreshFlag = refreshFileList(tempFile[i]);
						if (bRefreshFlag)
							break;
					}
				} 
			}
		}
		return bRefreshFlag;
	}
}
