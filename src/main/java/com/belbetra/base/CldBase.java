/*
 * Holds the application context in a static field that the device helpers read. init puts the
 * given parameter object in place first and then initialises settings, phone and network helpers,
 * because those helpers fetch the context through getAppContext.
 */
package com.belbetra.base;

import android.content.Context;

import com.belbetra.device.CldPhoneManager;
import com.belbetra.device.CldPhoneNet;
import com.belbetra.setting.CldSetting;

// 引擎UI交互基本入口
public class CldBase {
	
	public static class CldBaseParam {
		public Context ctx;			// APP的上下文
	}
	
	public static CldBaseParam mBase = new CldBaseParam();

	public static Context getAppContext() {
		return mBase.ctx;
	}
	
	public static void init(CldBaseParam base) {
		// A null argument is ignored and leaves the previous context in place.
		if(base != null) {
			mBase = base;
			CldSetting.init();
			CldPhoneManager.init();
			CldPhoneNet.init();
		}
	}
}
