/*
 * Static logging helpers. LOG_OUT writes a timestamped line to a log file under the params path,
 * or to logcat, but only while mUseCommonLog is on, and setCommonLogFlag switches it. The file
 * name is chosen on the first file write and reused until cleanCommonLogFile clears it. Line,
 * MethodName and ClassName report their caller's position from a stack trace.
 */
package cld.navi;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class supply some debug methods
 *
 */
public class NaviDebug {
    private static final String COMMON_LOG_TAG = "CldNavi";
    /**
     * Volatile so a change made by setCommonLogFlag is seen by other threads calling LOG_OUT.
     */
    public static volatile boolean mUseCommonLog = false;	//是否采用log
    /**
     * Path of the current log file; null means the next file write picks a new name.
     */
    private static String mCommonLogFile = null;
    /**
     * Cached after the first lookup and looked up again only while null. An empty path stays
     * cached and makes every file write return -1.
     */
    private static String mLogPath = null;

	/**
	 * Only static members are used, so no instances are made.
	 */
	private NaviDebug(){}
	
	/**
	 * Set whether use the common log method or not(run from NaviDebug.LOG_OUT())
	 * @param flag			0 - 重置状态
	 * 						1 - 关闭Log输出
	 * 						2 - 打开Log输出
	 */
    public static void setCommonLogFlag(int flag){
        // Flags 0 and 1 both turn logging off and drop the file name, so switching it on again
        // starts a new file. Other values are ignored.
        switch(flag) {
        case 0:
        	mUseCommonLog = false;
        	cleanCommonLogFile();
        	break;

        case 1:
        	mUseCommonLog = false;
        	cleanCommonLogFile();
        	break;

        case 2:
        	mUseCommonLog = true;
        	break;
        }
    }

    public static void cleanCommonLogFile() {
        mCommonLogFile = null;
    }

    /**
	 * 日志输出方法
	 * @param message	将要输出的内容
	 * @param bLogToFile 	true - 输出到文件中
	 * 						false - 输出到logcat中
	 */
	public static int LOG_OUT(String message,boolean bLogToFile){
		// Returns 0 when logging is off, -1 when no log path is available or the file cannot be
		// created, and 0 otherwise, even when the write fails.
		if(mUseCommonLog == false) return 0;
        if(bLogToFile){
            if (mCommonLogFile == null) {

                    if(mLogPath == null) {
                        NaviPath naviPath = NaviPath.getDefaultInstance();
                        mLogPath = naviPath.getParamsPath();
                    }

                    if(mLogPath == null || mLogPath.equals("")) return -1;

                    // The name uses indices 0, 1, 3, 4, 5 and 6 of the eight fields, each
                    // zero-padded; for example, a field value of 7 becomes 07.
                    int[] data = new int[8];
                    NaviUtils.getCurrentTime(data);
                    String timestr = String.format("%04d%02d%02d_%02d%02d%02d",
                            data[0],
                            data[1],
                            data[3],
                            data[4],
                            data[5],
                            data[6]);
                    mCommonLogFile = mLogPath + "/LOG" + "/log_out_" + timestr + ".txt";

                File filePath = new File(mCommonLogFile);
                try {
                    NaviUtils.createFile(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }

			// The file is opened in append mode and closed on each call, also when write fails.
			try (FileOutputStream fout = new FileOutputStream(mCommonLogFile, true)) {
				Calendar calendar=new GregorianCalendar();
				// The line is [HH:MM:SS], then the message, then CRLF. While logging is on it is
				// also printed to standard output.
				String outPut=String.format("[%02d:%02d:%02d]    %s\r\n",calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND),message);
				if (mUseCommonLog)System.out.println(outPut);
				fout.write(outPut.getBytes());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			Calendar calendar = new GregorianCalendar();
			// Logcat lines add milliseconds, space-padded to three digits by %3d; for example, 5
			// ms becomes two spaces and then 5.
			String outPut = String.format("[%02d:%02d:%02d:%3d]    %s\r\n",calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),
														calendar.get(Calendar.SECOND),calendar.get(Calendar.MILLISECOND),message);
			Log.d(COMMON_LOG_TAG, outPut);
		}
        return 0;
	}

	/**
	 *  return the line number
	 * @return
	 */
	static int Line() {
        // Index 0 of the trace is this method, so index 1 is the line in the method that called
        // Line. The other two helpers use the same index.
        return new Exception().getStackTrace()[1].getLineNumber();
    }
	static String MethodName() {
        return new Exception().getStackTrace()[1].getMethodName();
    }
	static String ClassName() {
        return new Exception().getStackTrace()[1].getClassName();
    }
	
	public static native int InitStaticFieldAndMethod();
}
