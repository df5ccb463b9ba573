/*
 * Looks for a newer build of the position-service package among APK files in a directory and asks
 * the user to install it. CheckUpdate walks the directory, and CheckVersion compares each
 * archive's version code with the installed one from getCurRunningSevVerCode. The first newer
 * archive goes to showUpdateDialog. The dialog's only button starts the main activity, if one was
 * passed to setNaviMainActivity, and then opens the system installer through installApk.
 */
package cld.navi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;

import cld.navi.c3525.mainframe.NaviMainActivity;
import cld.navi.c3525.mainframe.R;

import java.io.File;
import java.util.List;

public class UpdateApk {
	 private Context context = null;
	 private static int NOT_NEED_INSTALL = 1;
	 private static int INSTALLED = 2;
	 private static int INSTALL_UPDATE = 3;
	 private static int UNINSTALL = 4;
	 /**
	  * The one package whose archives count as updates and whose installed version is compared.
	  */
	 private static String POSITON_SERVICE_NAME = "cld.navi.position.frame";
	 protected NaviMainActivity mNaviMainActivity = null;
	 
	 public UpdateApk(Context context)
	 {
		 this.context = context;
	 }
	 
	 public void setNaviMainActivity(NaviMainActivity activity) {
		 mNaviMainActivity = activity;
	 }
	 
	 public int getCurVersionCode() {
		PackageManager packageManager = context.getPackageManager();
		// Stays -1 if the lookup fails.
		int versioncode = -1;

		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
 
			versioncode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versioncode;
	}
	public String getCurVersionName() { 
		PackageManager packageManager = context.getPackageManager();
		String versionname=null;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
				 
			// Removes every space, so "2.1 beta" becomes "2.1beta"; the method returns null if the
			// lookup fails.
			versionname = packInfo.versionName.replace(" ", "");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionname;
	}
	
	/**
	 * Returns INSTALL_UPDATE only when the archive parses, names the position service, and has a
	 * version code of at least 1 that is above the installed one. Every other case gives
	 * NOT_NEED_INSTALL. E.g. with 5 installed, archive 6 updates and archive 5 does not; with
	 * nothing installed (0), archive 1 updates.
	 */
	public int CheckVersion(String apk_path)
	{
	  PackageManager pm = context.getPackageManager();  		
	  PackageInfo packageInfo = pm.getPackageArchiveInfo(apk_path,PackageManager. GET_ACTIVITIES );  
	  if(packageInfo == null)
	  {
		  return NOT_NEED_INSTALL;
	  }
	             
	  String apkPackageName = packageInfo.packageName;//显示包名  
	  int apkVersionCode = packageInfo.versionCode ;//显示VersionCode  
		    
	  int curVersionCode = getCurRunningSevVerCode(); 

		if(apkPackageName.equals(POSITON_SERVICE_NAME))
		{
			if(apkVersionCode > curVersionCode &&apkVersionCode>=1)
			{
				return INSTALL_UPDATE;
			}
			else
			{
				return NOT_NEED_INSTALL;
			}
			
		}
		else
		{
			return NOT_NEED_INSTALL;
		}
		
	}

	/**
	 * The path must be a directory; a missing path or a plain file gives false. The .apk test
	 * ignores case. The loop stops at the first qualifying APK in listFiles order and returns true
	 * once its dialog is shown.
	 */
	public boolean CheckUpdate(String apkpackagepath)
	{ boolean ret=false;
		if(apkpackagepath != null)
		{
	   		File f = new File(apkpackagepath);
    		if(f.exists())
    		{
    			 File files[] = f.listFiles();
	    		for(int i=0;files!=null && i<files.length;i++)
	    		{
					if(files[i].isFile())
					{
						if (files[i].getName().toLowerCase().endsWith(".apk"))
						{
							String filePath = files[i].getAbsolutePath();
							int result = CheckVersion(filePath);
							if(result== INSTALL_UPDATE)
							{
								showUpdateDialog(filePath);
								ret = true;
								break;
							}
						}
					}
	    		}
    		}
		}
		
		return ret;
	}
	public void showUpdateDialog(String apkpath)
	{
		String updateMessage = "安途移动导航需要更新,"+
							"点击\"确定\"按钮后开始更新";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("更新提示");
		builder.setIcon(R.drawable.message_dialog_icon);
		builder.setMessage(updateMessage);
		// Along with the key listener, which consumes every key including Back, this leaves the
		// positive button as the only way to close the dialog.
		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event)
            {
                return true;
            }
        });
		builder.setPositiveButton("确定",
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				 // The main activity starts before the installer; with no activity set, only the
				 // installer opens.
				 if(mNaviMainActivity != null) {
					mNaviMainActivity.startUpMainActivity();
				 } 
				installApk(apkpath);
			}
		});
		System.out.println("showUpdateDialog");
		builder.show();
	}
    //卸载应用程序   
    void uninstallApk(){   
        // Asks the system to uninstall the position service; the user confirms in the system
        // screen.
        Uri packageURI = Uri.parse("package:"+POSITON_SERVICE_NAME);   
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);   
        context.startActivity(uninstallIntent); 
    }

    void installApk(String apk_path)
    {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apk_path)),
				"application/vnd.android.package-archive");
		// NEW_TASK lets this start from a Context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
    }
    
    
    //获取已安装定位服务的版本号   
    public int getCurRunningSevVerCode(){
    	// Stays 0 when the service package is not installed, so any archive with version 1 or more
    	// counts as newer. Only installation is checked, not whether the service is running.
    	int versionCode=0;
        PackageManager pm = context.getPackageManager();     
        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(0);   
        try {   
            PackageInfo packageInfo ;   
            String packageName = null;     
            for(ApplicationInfo info : installedApplications)   
            {      
                packageName = info.packageName;    
                if(packageName!=null)
                {
                    if(packageName.equals(POSITON_SERVICE_NAME))   
                    {   
                        //得到包信息   
                        packageInfo = pm.getPackageInfo(packageName, 0);     
                        if(packageInfo!=null)
                        {
                            versionCode = packageInfo.versionCode;   
                            break;
                        }
                    }
                }
            }
            
         } catch (PackageManager.NameNotFoundException e) {   
            e.printStackTrace();   
         }   
         return versionCode;
    }

    public int getNewSevVerCode(String sevapkpath)
    {
    	
    	// Returned unchanged when the archive at sevapkpath cannot be parsed.
    	int versionCode=1;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(sevapkpath, PackageManager.GET_ACTIVITIES);   	
        if(packageInfo!=null)
        {
            versionCode = packageInfo.versionCode;
        }   
    	
		return versionCode;
	
	    	
    }


}
