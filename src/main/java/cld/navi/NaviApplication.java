package cld.navi;

import android.app.Application;

public class NaviApplication extends Application{

	static String tag = "NaviApplication";

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
