/*
 * Runs as a service that starts two threads in onCreate and records the app's logcat output to the
 * trace file named by CldCrashHandler. The check thread polls ActivityManager for the pid of the
 * process named after the package. The log thread runs logcat and keeps crash lines plus lines
 * whose parsed pid matches that pid, batching them in a 2048-byte buffer that is appended to the
 * file. mAppProcessId, mExitLogFlag and mLogProcess are shared between the threads. When the app
 * process is gone, the check thread sets the flag, kills logcat and stops the service, and
 * onDestroy then joins both threads and ends the process.
 */
package com.belbetra.log;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

// 应用监控服务
public class CldAppMonitorService extends Service {
	
	//检测APP进程存在的时间间隔
	private static final int CHECK_INTERVAL_TIME = 5000; //5s
	//检测不到APP进程时，再次确认前的延时
	private static final int LOG_PROCESS_EXIT_DELAY_TIME = 10000; //10s
	//读不到日志行时的等待间隔
	private static final int LOG_THREAD_INTERVAL_TIME = 1000; //1s
	
	//LOG缓冲区大小
	private static final int LOG_BUFFER_SIZE = 2048;
	
	/**
	 * Lines containing this text count as crash output. They are kept even when they match
	 * FILTER_LOG_TAG, which itself lists "I/", or carry another pid, because the crash check runs
	 * first in the log loop.
	 */
	private static final String DEBUG_LOG_IDENTIFY = "I/DEBUG"; 
	
	//过滤需要跳过的LOG数据
	private static final String[] FILTER_LOG_TAG = {"dalvikvm", "W/KeyCharacterMap", "W/SignalStrength", 
		"I/", " D/", " V/", "E/asdasd", "nativeGetEnabledTags", "MobclickAgent", "NafRequest",
		"GbaRequest", "rto value", "W/MediaPlayer", "sendUserActionEvent"};

	/**
	 * Loops until the exit flag is set. An interrupt from onDestroy during either sleep throws
	 * InterruptedException, which the outer catch takes, so the loop ends there too.
	 */
	private Thread mCheckAppThread = new Thread() {

		@Override
		public void run() {
			
			try {
				while (!mExitLogFlag) {	
					//先更新mAppProcessId，日志线程用它过滤日志行
					mAppProcessId = getAppProcessId(mPackageName);
					if (0 == mAppProcessId)
					{
						//延时后再次确认
						Thread.sleep(LOG_PROCESS_EXIT_DELAY_TIME);
						// The process is declared gone only after two misses 10 s apart, so a
						// brief gap in the process list does not stop the service.
						mAppProcessId = getAppProcessId(mPackageName);
						if (0 == mAppProcessId)
						{
							mExitLogFlag = true;
							
							// Killing logcat makes the log thread's blocking readLine return, so
							// that thread sees the flag and leaves.
							destroyLogProcess();
	
							//App应用进程已经不存在，停止服务
							stopSelf();
						}
					}
					else
					{
						//App进程正常则休眠一段时间
						Thread.sleep(CHECK_INTERVAL_TIME);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Thread mLogThread = new Thread(new Runnable() {

		@Override
		public void run() {
			final String strLogFilePath = mLogFile;
			
			//写日志头部信息
			String strHeadLine = getLogHeader();
			// The header is written once per thread run, before the first logcat start; restarts
			// do not repeat it.
			CldLog.logToFile(strLogFilePath, strHeadLine.getBytes(),
					strHeadLine.getBytes().length, false);
		
			//logcat异常或退出后，只要服务未退出就重新启动logcat
			while (!mExitLogFlag) {
				BufferedReader logReader = null;
				try {
					// Clearing first drops lines already held in the logcat buffer, so each run
					// only sees output produced from this point on.
					final String[] LOG_CLEAR_COMMAND = { "logcat", "-c" };
					Process clearProcess = Runtime.getRuntime().exec(LOG_CLEAR_COMMAND);
					clearProcess.waitFor();
					clearProcess.destroy();
		
					// "-v time" prefixes each line with a timestamp; parseProcessId reads the pid
					// inside the first parentheses.
					final String[] LOG_COMMAND = { "logcat", "-v",
							"time", "process", mPackageName, "&" };
		
					mLogProcess = Runtime.getRuntime().exec(LOG_COMMAND);
					logReader = new BufferedReader(
							new InputStreamReader(mLogProcess.getInputStream()));
		
					String strLine;
					// The 2 s flush is checked only when a new line arrives, and preTimeStamp
					// moves only on a timed flush. A quiet logcat therefore leaves buffered bytes
					// unwritten until the next line, a full buffer or the exit flush.
					long preTimeStamp = System.currentTimeMillis();
					while (!mExitLogFlag) {
						strLine = logReader.readLine();
						// A null line means logcat ended: after a pause it is restarted.
						if (strLine == null) {
							Thread.sleep(LOG_THREAD_INTERVAL_TIME);
							break;
						}
						strLine += "\r\n";
						
						//缓冲区有数据时，超时写LOG
						if (mContentLength > 0) {
							long curTimeStamp = System.currentTimeMillis();
							if (curTimeStamp - preTimeStamp > 2000)
							{
								//超过2s强制写一次
								preTimeStamp = curTimeStamp;
								CldLog.p("try save log length: " + mContentLength);
								// mContentLength is left unchanged when the write fails, so the
								// same bytes are written again at the next flush.
								if (CldLog.logToFile(strLogFilePath, mLogBuffer,
										mContentLength, false))
									mContentLength = 0; //写文件成功才清零
							}
						} 
						
						//无用的log行或者进程ID不匹配，除非是Crash信息，否则过滤
						if (isCrashInfo(strLine)) { }
						else if (isUselessLog(strLine) || (0 == mAppProcessId)
							|| (mAppProcessId != parseProcessId(strLine)) ) {
							// A line is kept when it is crash output, or when it matches no
							// filter, a pid is known and its parsed pid equals the app's. While
							// mAppProcessId is 0, every non-crash line is dropped.
							continue;
						}
						
						//写LOG
						byte[] tempbuf = strLine.getBytes();
						
						// The test is strict: a line that would exactly fill the buffer goes to
						// the else branch, which fills it to 2048 and writes it at once.
						if (mContentLength + tempbuf.length < LOG_BUFFER_SIZE) {
							System.arraycopy(tempbuf, 0, mLogBuffer, mContentLength,
									tempbuf.length);
							mContentLength += tempbuf.length;	
							CldLog.p("try copy length: " + mContentLength);
						} else {
							//缓冲区填满后写文件，剩余部分放回缓冲区
							int cpLen = LOG_BUFFER_SIZE - mContentLength;
							// Example: with 2000 bytes buffered and a 100-byte line, cpLen is 48
							// and the full 2048 bytes are written. The remaining 52 bytes then
							// start the next buffer, so mContentLength becomes 52.
							System.arraycopy(tempbuf, 0, mLogBuffer, mContentLength, cpLen);
							mContentLength += cpLen;	
							
							CldLog.p("try save log length: " + mContentLength);
							boolean bRet = CldLog.logToFile(strLogFilePath, mLogBuffer,
									mContentLength, false);
							if (!bRet) { 
								//写文件失败，关闭logcat进程后重新启动
								mLogProcess.destroy();
								mLogProcess = null;
								// Leaving the inner loop on a failed write runs the exit flush,
								// then restarts logcat in the outer loop; the buffer still holds
								// its 2048 bytes.
								break;
							}
		
							int remainLen = tempbuf.length - cpLen;
							// Example: with 2000 bytes buffered and a 5000-byte line, remainLen is
							// 4952, which cannot fit, so it is written directly and the buffer
							// starts empty.
							if (remainLen >= LOG_BUFFER_SIZE) {
								// a remainder longer than the buffer goes straight to the file
								CldLog.logToFile(strLogFilePath, Arrays.copyOfRange(tempbuf, cpLen,
										tempbuf.length), remainLen, false);
								mContentLength = 0;
							} else if (remainLen > 0) {
								mContentLength = 0;
								System.arraycopy(tempbuf, cpLen, mLogBuffer,
										mContentLength, remainLen);
								mContentLength = remainLen;
							} else {
								mContentLength = 0;
							}
						}
					}
		
					//logcat stop flush the buffer!
					CldLog.p("save log length: " + mContentLength);
					// logToFile returns false for length 0, so an empty buffer is left as it is.
					if (CldLog.logToFile(strLogFilePath, mLogBuffer, mContentLength,
							false))
						mContentLength = 0;
				} catch (Exception e) {
					e.printStackTrace();
					CldLog.p("trace log file error");
				} finally {
					// the ended or failed logcat is killed and its output closed before a restart
					destroyLogProcess();
					if (null != logReader) {
						try {
							logReader.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				CldLog.p("trace log file restart");
			}
		}
	});
	/**
	 * Allocated in onCreate. Only the log thread uses it together with mContentLength, which
	 * counts its valid leading bytes.
	 */
	private byte[] mLogBuffer = null;

	private int mContentLength = 0;
	/**
	 * 0 means the app process was not found. It is written by onCreate and the check thread and
	 * read by the log thread.
	 */
	private volatile int mAppProcessId = 0;
	private volatile boolean mExitLogFlag = false;
	private String mLogFile = null;
	private String mVersionName = null;
	private int mVersionCode = 0;
	private String mPackageName = null;
	private volatile Process mLogProcess = null;
	
	/** Kills logcat. The field is read once, because the check thread, the log thread and onDestroy all end it. */
	private void destroyLogProcess() {
		Process logProcess = mLogProcess;
		if (null != logProcess) {
			logProcess.destroy();
			mLogProcess = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("CldAppMonitorService", "Monitor service onCreate!!!");
		super.onCreate();
		
		mExitLogFlag = false;
		mLogBuffer = new byte[LOG_BUFFER_SIZE];
		// The path is read from CldCrashHandler's static field, so its init must run before the
		// service starts, or the default path is used.
		mLogFile = CldCrashHandler.getTraceLogFile();
		Log.i("CldAppMonitorService", "mLogFile: " + mLogFile);
		
		mPackageName = this.getPackageName();
		mAppProcessId = this.getAppProcessId(mPackageName);

		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					mPackageName, 0);
			mVersionName = packInfo.versionName;
			// If the lookup fails, the header shows a null version name and code 0.
			mVersionCode = packInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Both threads start only after the package name, buffer and file path are set, because
		// both read them.
		mCheckAppThread.start();
		mLogThread.start();
	}

	@Override
	public void onDestroy() {
		Log.i("CldAppMonitorService", "Monitor service onDestroy!!!");
		// Both threads poll this flag between steps; logcat is ended and their sleeps are cut
		// short, so the joins below do not wait for a log line or a whole sleep.
		mExitLogFlag = true; //通知线程退出
		destroyLogProcess();
		mLogThread.interrupt();
		mCheckAppThread.interrupt();
		
		//阻塞等待线程退出，再行退出服务自己
		try {
			mLogThread.join();
			if (mLogThread.isAlive()) {
				mLogThread.stop();
			}
			
			mCheckAppThread.join();
			if (mCheckAppThread.isAlive()) {
				mCheckAppThread.stop();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onDestroy();
		// Ends the whole process the service runs in, once both threads are stopped.
		System.exit(0);
	}

	@Override
	public boolean stopService(Intent name) {
		return super.stopService(name);
	}

	/**
	 * Returns the pid of the running process whose name equals the package name exactly, or 0 when
	 * none matches or no list is available.
	 */
	private int getAppProcessId(String strPackageName) {
		int nProcessId = 0;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (null != am) {
			List<RunningAppProcessInfo> ral = am.getRunningAppProcesses();
			if (null != ral) {
				Iterator<RunningAppProcessInfo> iter = ral.iterator();
				if (null != iter) {
					while (iter.hasNext()) {
						RunningAppProcessInfo rapi = iter.next();
						if (rapi.processName.equals(strPackageName)) {
							nProcessId = rapi.pid;
							break;
						}
					}
				}
			}
		}
		return nProcessId;
	}

	private int parseProcessId(String line) {
		//examples:
		//I/ActivityManager(  508): Killing pid 719: remove task
		//W/InputMethodManagerService( 1573): Got RemoteException sending setActive false notification to pid 16326 uid 10815
	
		//这里采取通用的做法：取第一对括号中间的数字
		int processId = 0;
		final char leftParenthesis = '(';
		final char rightParenthesis = ')';
	
		int startPos = line.indexOf(leftParenthesis);
		if (-1 != startPos) {
			// endPos is the first ')' anywhere in the line, so a ')' before the first '(' yields
			// 0. Example: "W/Foo( 1573): x" gives " 1573", trimmed to 1573. Non-numeric text makes
			// Integer.valueOf throw, and the log thread's catch then restarts logcat.
			int endPos = line.indexOf(rightParenthesis);
			if (-1 != endPos && startPos < endPos) {
				String strProcessId = line.substring(startPos + 1, endPos);
				if (null != strProcessId) {
					processId = Integer.valueOf(strProcessId.trim());
				}
			}
		}
		return processId;
	}

	/**
	 ** 判断是否Crash的信息
	 */
	private boolean isCrashInfo(String line)
	{
		int index = line.indexOf(DEBUG_LOG_IDENTIFY);
		if (-1 != index)
			return true;
		return false;
	}
	
	/**
	 * Checks the built-in substrings first, then the extra ones set through
	 * CldCrashHandler.addLogFilter. Those are read on every call, so later changes apply at once.
	 */
	private boolean isUselessLog(String line) {
		int i = 0;
		for (i = 0; i < FILTER_LOG_TAG.length; ++i) {
			int index = line.indexOf(FILTER_LOG_TAG[i]);
			if (-1 != index) {
				return true;
			}
		}
		
		//集成各个模块时额外加上的过滤语句
		String[] extFilter = CldCrashHandler.getLogFilter();
		if (null != extFilter) {
			for (i = 0; i < extFilter.length; ++i) {
				int index = line.indexOf(extFilter[i]);
				if (-1 != index) {
					return true;
				}
			}			
		}
		
		return false;
	}

	private String getLogTime() {
		Calendar calendar = new GregorianCalendar();
		// Calendar months are zero-based, hence the +1; the result ends with a space.
		String time = String
				.format("%04d-%02d-%02d %02d:%02d:%02d ",
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH) + 1,
						calendar.get(Calendar.DAY_OF_MONTH),
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE),
						calendar.get(Calendar.SECOND));
		return time;
	}

	private String getLogHeader() {
		String strHeadLine = CldCrashHandler.getLogHeader();
		// A header set through CldCrashHandler.setLogHeader replaces the built one completely.
		if (TextUtils.isEmpty(strHeadLine))
		{
			strHeadLine = "\r\ntrace info for " + mPackageName + " V"
					+ mVersionName + "(" + mVersionCode + ")\r\n";
			strHeadLine += "=========================================\r\n";
			strHeadLine += "time: " + getLogTime() + "\r\n";
			strHeadLine += "device: " + Build.DEVICE + "\r\n";
			strHeadLine += "model: " + Build.MODEL + "\r\n";
			strHeadLine += "build: " + Build.VERSION.RELEASE + "\r\n";
			strHeadLine += "=========================================\r\n";
		}
		return strHeadLine;
	}
}
