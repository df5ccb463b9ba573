/*
 * Watches for removal of the navigation card and reports it once to the main thread. Depending on
 * AppConfig.mCardRemovedWarning, the constructor starts a thread that polls NaviPath every 500 ms,
 * registers a receiver for media-removal broadcasts, or does both. Either path checks the same
 * static flag and, once MainActivity.mIsInitOK is true, sets it and sends MSG_ID_SDCARD_REMOVED
 * through the NaviMsgWrapper. The flag is only ever set to true here, so later removals are not
 * reported again. endCardMonitor undoes what startCardMonitor started, and freeReference drops the
 * held references.
 */
package cld.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cld.custom.AppConfig;

/** 
 * 客户定制：增加卡拔出提示
*/

public class CldCardRemovedWarning {
	/**是否是sd卡先拔出*/
	private static boolean mIsSDCardRemoved = false;
	/**
	 * Written by the caller of stopGPSCardMonitor and read by the monitor thread; volatile lets
	 * the loop see false and exit, so join returns.
	 */
	private volatile boolean isThreadGPSCardMonitorRun = false;
	private Thread mThreadGPSCardMonitor = null;
	
	private MediaRemovedReceiver mMediaRemovedReceiver = null;	
	
	/**
	 * Static and shared by every instance; freeReference nulls it, which is why both detectors
	 * check it for null before use.
	 */
	private static NaviPath mNaviPath = null;
	
	private MainActivity.NaviMsgWrapper mNaviMsgWrapper = null;
	private Context mContext = null;
	
	
	public CldCardRemovedWarning(Context context, MainActivity.NaviMsgWrapper naviMsgWrapper)
	{
		mContext = context;
		mNaviMsgWrapper = naviMsgWrapper;
		mNaviPath = NaviPath.getDefaultInstance();
		
		startCardMonitor();
	}	
	
	public void startCardMonitor()
	{
		// NoPrompt matches no branch, so nothing is started.
		if(AppConfig.mCardRemovedWarning == CardRemovePromptMethod.ThreadMethodPrompt)
		{
			startGPSCardMonitor();
		}
		else if(AppConfig.mCardRemovedWarning == CardRemovePromptMethod.RegisterMediaRemovedPrompt)
		{
			registerCardReceiver();
		}
		else if(AppConfig.mCardRemovedWarning == CardRemovePromptMethod.BothMethodPrompt)
		{
			registerCardReceiver();
			startGPSCardMonitor();
		}  
	}
	
	public void endCardMonitor()
	{		
		// Branches on the same config value as startCardMonitor, so it stops exactly what was
		// started.
		if(AppConfig.mCardRemovedWarning == CardRemovePromptMethod.ThreadMethodPrompt)
		{
			stopGPSCardMonitor();
		}
		else if(AppConfig.mCardRemovedWarning == CardRemovePromptMethod.RegisterMediaRemovedPrompt)
		{
			unRegisterCardReceiver();
		}
		else if(AppConfig.mCardRemovedWarning == CardRemovePromptMethod.BothMethodPrompt)
		{
			unRegisterCardReceiver();
			stopGPSCardMonitor();
		} 
	}
	
	public void registerCardReceiver()
	{
		mMediaRemovedReceiver = new MediaRemovedReceiver();
		IntentFilter mediaRemovedIF = new IntentFilter();
		mediaRemovedIF.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		mediaRemovedIF.addAction(Intent.ACTION_MEDIA_REMOVED);
		
		// Media removal intents carry a file: URI for the mount point; a filter with no data
		// scheme would match only intents with no data, so without this line these broadcasts
		// would never arrive.
		mediaRemovedIF.addDataScheme("file");
		
		mContext.registerReceiver(mMediaRemovedReceiver, mediaRemovedIF); 
	}
	
	public void unRegisterCardReceiver()
	{
		// Precondition: registerCardReceiver must have run first, because Android throws
		// IllegalArgumentException when asked to unregister a receiver it does not hold.
		mContext.unregisterReceiver(mMediaRemovedReceiver);
		mMediaRemovedReceiver = null;  
	}
	
	public void startGPSCardMonitor()
	{
		// Stops any running thread first, so a second call cannot leave two pollers running.
		stopGPSCardMonitor();
		
		isThreadGPSCardMonitorRun = true;			
		mThreadGPSCardMonitor = new Thread(new ThreadGPSCardMonitorRunnable());
		mThreadGPSCardMonitor.start();
	}
		
	public void stopGPSCardMonitor()
	{
		if(mThreadGPSCardMonitor != null && mThreadGPSCardMonitor.isAlive())
		{
			isThreadGPSCardMonitorRun = false;
			try {
				// Blocks the caller until the loop notices the cleared flag, which takes up to one
				// 500 ms sleep.
				mThreadGPSCardMonitor.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		mThreadGPSCardMonitor = null;
	}
	
	class ThreadGPSCardMonitorRunnable implements Runnable 
	{
        public void run()
        {    
        	while(isThreadGPSCardMonitorRun)
        	{
        		if(!mIsSDCardRemoved)
        		{
        			if(mNaviPath != null && mNaviPath.getNaviOneCardPath() != null && !mNaviPath.isNaviCardExistEx(mNaviPath.getNaviOneCardPath()))
        			{
        				// Before initialisation finishes, the flag stays false and nothing is
        				// sent, so the next poll checks again.
        				if(MainActivity.mIsInitOK)
        				{
        					mIsSDCardRemoved = true;
        					// 通知主线程导航卡已拔出
        					mNaviMsgWrapper.packAndSendMessage(MainActivity.MSG_ID_SDCARD_REMOVED, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), null);
        				}
        			}
        		}
        		
        		NaviUtils.sleepThread(500);
        	}
        }
    }
	
	class MediaRemovedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!mIsSDCardRemoved)
			{
				// Fires when the removed mount is the card path itself, or when the card path no
				// longer exists after some other volume was removed.
				if(mNaviPath != null && mNaviPath.getNaviOneCardPath() != null && (intent.getData().getPath().equals(mNaviPath.getNaviOneCardPath()) || !mNaviPath.isNaviCardExistEx(mNaviPath.getNaviOneCardPath())))
				{
					if(MainActivity.mIsInitOK)
					{
						mIsSDCardRemoved = true;
						// 通知主线程导航卡已拔出
						mNaviMsgWrapper.packAndSendMessage(MainActivity.MSG_ID_SDCARD_REMOVED, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), null);
					}
				}
			}
		}
	}	
   
	public enum CardRemovePromptMethod
	{
		NoPrompt,
		ThreadMethodPrompt,
		RegisterMediaRemovedPrompt,
		BothMethodPrompt,
	}

	
	public static boolean isSDCardRemoved()
	{
		return mIsSDCardRemoved;
	}
	
	void freeReference()
	{
		mNaviPath = null;
		mNaviMsgWrapper = null;
		mContext = null;
	}
}
