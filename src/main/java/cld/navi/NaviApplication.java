/*
 * Initializes the CldBase library when the application starts, giving it the application context.
 */
package cld.navi;

import android.app.Application;

import com.belbetra.base.CldBase;

public class NaviApplication extends Application{

	static String tag = "NaviApplication";

	@Override
	public void onCreate() {
		super.onCreate();
		CldBase.CldBaseParam param = new CldBase.CldBaseParam();
		param.ctx = getApplicationContext();
		CldBase.init(param);
	}
}
