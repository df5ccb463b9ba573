/*
 * Holds process-wide static settings that CldAppMonitorService reads: the trace file path, extra
 * log filters, header text, toast switch and context. start launches that service. When used as an
 * uncaught-exception handler, it shows the error in a toast, prints the trace, waits 3 s and kills
 * the process. init must come before start, which needs the context.
 */
package com.belbetra.log;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * UncaughtException处理类, 当程序发生Uncaught异常的时候, 有该类来接管程序,
 * 提示错误并结束进程.
 */
public class CldCrashHandler implements Thread.UncaughtExceptionHandler {
	private static CldCrashHandler mHandler = null;
	private static String []mLogFilter = null;
	private static String mLogHeader = null;
	private static boolean mbShowErr = true;
	private static Context mCtx = null;
	private static String mLogFileName = "/sdcard/logtrace.cr";

	private CldCrashHandler() {}

	/**
	 * 获取CrashHandler实例 ,单例模式
	 */
	public static synchronized CldCrashHandler getInstance() {
		if (mHandler == null) {
			mHandler = new CldCrashHandler();
		}
		return mHandler;
	}

	/**
	 * 初始化
	 * 
	 * @param pkgCtx
	 * @param pathFile
	 */
	public void init(Context pkgCtx, String pathFile) {
		mCtx = pkgCtx;
		
		// An empty path or one containing "null" falls back to logtrace.cr in external storage.
		if (!TextUtils.isEmpty(pathFile) && !pathFile.contains("null"))
			mLogFileName = pathFile;
		else
			mLogFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/logtrace.cr";
	}

	public void start(){
		Intent intent = new Intent(mCtx, CldAppMonitorService.class);
		mCtx.startService(intent);
	}
	
	public static String getTraceLogFile() {
		return mLogFileName;
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	@Override
	public synchronized void uncaughtException(Thread thread, final Throwable ex) {
		// The message falls back from the localized message to the message to toString, so msg is
		// not null.
		String tmpmsg = ex.getLocalizedMessage();
		if (null == tmpmsg)
			tmpmsg = ex.getMessage();
		if (null == tmpmsg)
			tmpmsg = ex.toString();
		
		final String msg = tmpmsg;
		
		if (mbShowErr) {
			new Thread() {
				@Override
				public void run() {
					if (null != mCtx) {
						// The new thread has no looper for the toast, so one is prepared; loop
						// then blocks that thread until the process is killed.
						Looper.prepare();
						Toast.makeText(mCtx.getApplicationContext(), "程序出错啦: " + msg, Toast.LENGTH_LONG).show();
						Looper.loop();						
					}
				}
			}.start();		
		}
		
		// 打印异常信息
		ex.printStackTrace();

		// 由服务来记录错误
		try {
			// The 3 s wait gives the toast time to appear before the process ends.
			Thread.sleep(3000); // 使错误有足够长时间来显示
		} catch (InterruptedException e) {}
		
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}

	public void addLogFilter(String [] filter) {
		mLogFilter = filter;
	}
	
	public static String [] getLogFilter() {
		return mLogFilter;
	}
	
	public void setLogHeader(String log) {
		mLogHeader = log;
	}
	
	public static String getLogHeader() {
		return mLogHeader;
	}
	
	public void setShowErrToast(boolean bShowErrToast) {
		mbShowErr = bShowErrToast;
	}
}
