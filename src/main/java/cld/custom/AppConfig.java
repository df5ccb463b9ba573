/*
 * Compile-time settings that select customer-specific behaviour: screen and handwriting geometry,
 * which tnc receivers and broadcasts are used, and how a removed navigation card is detected.
 * Other classes read these fields directly; for example, CldCardRemovedWarning picks its detection
 * method from mCardRemovedWarning, and CldGuidanceInfoMsg copies mUseCameraTurnInfo when it is
 * built. The static final primitive fields are constants that Java inlines into the classes that
 * read them, so changing one needs those classes rebuilt as well.
 */
package cld.custom;

import cld.navi.CldCardRemovedWarning;

/** 
 * Use the file to configurate the application's behaviour.
 * 与客户定制的逻辑都应该放在本文件里进行
 */

public class AppConfig {
	
	public final static boolean mIsOnlineVersion = true; //设置是否为联网版或者车机版本
	
	public final static int MainActivity_mMainScrWidth = 800; // 窗口宽度
	public final static int MainActivity_mMainScrHeight = 480; // 窗口高度
	public final static boolean MainActivity_mIs1024x600Ver = true; //button位置是否是1024*600的位置
	public final static boolean MainActivity_mIsScreenFittable = true; //3d的位置是否需要通过屏幕进行进行调整
	public final static int MainActivity_mHwScrWidth = 426; // 手写宽度
	public final static int MainActivity_mHwScrHeight = 421; // 手写高度
	public final static int MainActivity_dx = 20; // 手写区域左上角x
	public final static int MainActivity_dy = 20; // 手写区域左上角y
	
	public final static int HandwriteView_hw_offsetx = 4; // 手写笔迹x偏移
	public final static int HandwriteView_hw_offsety = 54; // 手写笔迹y偏移
	
	public final static boolean MainActivity_NeedChangeParameterDirectory = true;
	
	public final static int NaviAudio_mUsePlayType = 0; //音频播放类型
	public final static boolean MainActivity_mIs3DAEncry = false; //是否调用3DA加密算法
	
	/**
	 * BothMethodPrompt makes CldCardRemovedWarning register the media-removed receiver and also
	 * start the 500 ms polling thread; NoPrompt starts neither.
	 */
	public static final CldCardRemovedWarning.CardRemovePromptMethod mCardRemovedWarning = CldCardRemovedWarning.CardRemovePromptMethod.BothMethodPrompt;
	/**
	 * Unlike its neighbours this field is not final, so it can be changed while the app runs and
	 * is read at run time rather than inlined.
	 */
	public static int NaviAudio_mUsePlayStreamType = 0;
	
	public final static boolean mActivityStatusReceiver = true; //使用接受activity状态类型的广播接收者
	public final static boolean mActivityStatusBroadcast = true;
	
	public final static boolean mUseLCTNC = true;  // 使用LC tnc
	public final static boolean mUseSMSTNC = true;      //使用短信接收者
	public final static boolean mUseSTDTNC = true;      //使用标准tnc

	/**
	 * With false, CldGuidanceInfoMsg.sendGuidanceMessageForCamera returns 0 without broadcasting
	 * anything.
	 */
	public final static boolean mUseCameraTurnInfo = false;  // 是否使用turninfo中的电子眼信息来播报
	
	public final static boolean mSupportKeyEventPeek = false;  // 是否支持带peek型的按键事件
	
	public final static boolean mUseVolumeChangedSync = false;
	
	public final static boolean mIsBuglyDebug = false; //是否需要编译Bugly调试的Dump信息 
	
	public final static boolean NaviDebug_mUseCommonLog = false; //是否使用通用日志
	public final static boolean NaviLocation_lIsGpsPlusBD = false; //是否为GPS加北斗定位
	public final static boolean mIsUsePositionSev = true; //是否使用定位服务

		/**
		 * Candidate storage roots kept in the order written; "/storage/sdcard1" appears both first
		 * and again among the fixed extra entries.
		 */
		public final static String[] NaviPath_mCommonPath = {
		        "/storage/sdcard1",     //首选sd1
			    "/mnt/sdcard/extStorages/SdCard",  //首选sd1
			    "/SD",                 //sd卡有可能出现在的路径
			    "/mnt/mapSD",           //sd卡有可能出现在的路径
			    "/mnt/SD1",             //sd卡有可能出现在的路径
			    "/mnt/external_sd",     //sd卡有可能出现在的路径
			    "/mnt/extSdCard",
			    "/sdcard",              //标准配置sd卡的路径
			    "/mnt/sdcard",          //标准配置sd卡的路径
			    "/nand",                //nand 卡
			    "/flash",               //flash 卡
			    "/mnt/flash",           //可能sd卡会出现在这个路径
			    "/mnt/D",
			    "/mnt/sdcard/tflash",
			    "/sdcard/extsd",
			    "/tflash",
			    "/sdcard/tflash",       //标准配置sd卡的路径
				"/extsd",
				"/mnt/extsd",
				"/sdcard/external_sd",
				"/sdcard2",
				"/sdcard/sd",
				"/mnt/sdcard-ext",
				"/mnt/sdcard/sdcard1",
				"/mnt/sdcard/extern_sd",
				
				//固定添加例外情况
                "/storage/sdcard1",
                "/storage/emulated/0"
			};
}
