/*
 * Static logger. v and d write to logcat only, i/w/e also append to m_logFileName in E-mode, and f
 * appends when the file switch is on. Every message gets a caller suffix and a tag built from the
 * caller's class name. File output goes through logToFile, which rotates a file past 200 KiB into
 * numbered siblings and can prefix a time stamp. The switches are plain statics, set by the
 * setters and read on each call.
 */
package com.belbetra.log;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * log工具，可以将日志记录到控制台，也支持将日志记录到本地文件中。可循环写到多个文件
 */
public class CldLog {

	private static boolean m_bLogCat = true;
	private static boolean m_bLogFile = true;
	private static boolean m_bLogEMode = false;
	/**
	 * Rotation threshold in bytes (204800). It is checked before a write, so a single write can
	 * take a file past it.
	 */
	private static long MAX_LOG_FILE_SIZE = 200 * 1024;
	/**
	 * Number of numbered backup files, with suffixes 0 to 9.
	 */
	private static long MAX_LOG_FILE_NUM = 10;
	
	// 日志文件名
	private static String m_logFileName = "/sdcard/cldlog.txt";

	/**
	 * 该开关决定是否输出到log cat视图中
	 */
	public static void setLogCat(boolean enable) {
		m_bLogCat = enable;
	}
	
	/**
	 * 该开关决定f()是否输出到文件中
	 */
	public static void setLogFile(boolean enable) {
		m_bLogFile = enable;
	}
	
	/**
	 * 该开关决定i/w/e级别的信息是否输出到文件中
	 */
	public static void setLogEMode(boolean enable) {
		m_bLogEMode = enable;
	}
	
	public static void setLogFileName(String pathFile) {
		if (!TextUtils.isEmpty(pathFile) && !pathFile.contains("null"))
			m_logFileName = pathFile;
		else
			m_logFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cldlog.txt";
	}

	/**
	 * Prints to standard output rather than through Log, and adds only the suffix, with no tag.
	 */
	public static void p(String msg) {
		if (m_bLogCat) {
			msg += getLogSuffix();
			System.out.println(msg);
		}
	}
	
	public static void v(String tag, String msg) {
		if (m_bLogCat) {
			tag = generateClsTag(tag);
			msg += getLogSuffix();
			Log.v(tag, msg);
		}
	}
	
	public static void v(String msg) {
		if (m_bLogCat) {
			final String tag = generateClsTag("");
			msg += getLogSuffix();
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (m_bLogCat) {
			tag = generateClsTag(tag);
			msg += getLogSuffix();
			Log.d(tag, msg);
		}
	}

	public static void d(String msg) {
		if (m_bLogCat) {
			String tag = generateClsTag("");
			msg += getLogSuffix();
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		// Log.i runs whenever either switch is on, so E-mode alone still writes to logcat.
		if (m_bLogCat || m_bLogEMode) {
			tag = generateClsTag(tag);
			msg += getLogSuffix();
			Log.i(tag, msg);
			
			if (m_bLogEMode)
			{
				byte [] outbytes = ("[" + tag + "]" + msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}

	public static void i(String msg) {
		if (m_bLogCat || m_bLogEMode) {
			String tag = generateClsTag("");
			msg += getLogSuffix();
			Log.i(tag, msg);
			
			if (m_bLogEMode)
			{
				byte [] outbytes = ("[" + tag + "]" + msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}

	public static void w(String tag, String msg) {
		if (m_bLogCat || m_bLogEMode) {
			tag = generateClsTag(tag);
			msg += getLogSuffix();
			Log.w(tag, msg);
			
			if (m_bLogEMode)
			{
				byte [] outbytes = ("[" + tag + "]" + msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}

	public static void w(String msg) {
		if (m_bLogCat || m_bLogEMode) {
			String tag = generateClsTag("");
			msg += getLogSuffix();
			Log.w(tag, msg);
			
			if (m_bLogEMode)
			{
				byte [] outbytes = ("[" + tag + "]" + msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}
	
	public static void e(String tag, String msg) {
		if (m_bLogCat || m_bLogEMode) {
			tag = generateClsTag(tag);
			msg += getLogSuffix();
			Log.e(tag, msg);
			
			if (m_bLogEMode)
			{
				byte [] outbytes = ("[" + tag + "]" + msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}
	
	public static void e(String msg) {
		if (m_bLogCat || m_bLogEMode) {
			String tag = generateClsTag("");
			msg += getLogSuffix();
			Log.e(tag, msg);
			
			if (m_bLogEMode)
			{
				byte [] outbytes = ("[" + tag + "]" + msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}	
	}
	
	public static void f(String tag, String msg) {
		// As in i/w/e, the file switch alone still sends the message to logcat.
		if (m_bLogCat || m_bLogFile) {
			tag = generateClsTag(tag);
			msg += getLogSuffix();
			Log.d(tag, msg);
			
			if (m_bLogFile)
			{
				byte [] outbytes = ("[" + tag + "]" + msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}
	
	public static void f(String msg) {
		if (m_bLogCat || m_bLogFile) {
			String tag = generateClsTag("");
			msg += getLogSuffix();
			Log.d(tag, msg);
			
			if (m_bLogFile)
			{
				byte [] outbytes = ("[" + tag + "]" + msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}	
	}
	
	/**
	 * Returns false when length is below 1 or on any exception, and true once the bytes are
	 * appended.
	 */
	public static boolean logToFile(String fileName, byte[] buffer, int length, boolean logTime) {
		if (length < 1) return false;
				
		// Locks on the fileName String object, so only callers passing the same instance are
		// serialised.
		synchronized(fileName){
			try {
				File logFile = new File(fileName);
				if (!logFile.exists())
					logFile.createNewFile();
				else if (logFile.length() > MAX_LOG_FILE_SIZE)
				{
					// Example with 10 files: if name9 exists, name1 to name9 are each renamed one
					// index down and the current file becomes name9. Otherwise it takes the lowest
					// free index. Either way, a new empty file is then created under the base
					// name.
					File lastFile = new File(fileName + (MAX_LOG_FILE_NUM - 1));
					if (lastFile.exists()) {
						//重命名文件，原0文件会被覆盖
						for (int i = 1; i < MAX_LOG_FILE_NUM; i++) {
							File curFile = new File(fileName + i);
							if (curFile.exists()) {
								curFile.renameTo(new File(fileName + (i - 1)));
							}
						}
						
						logFile.renameTo(lastFile);
					} else {
						for (int i = 0; i < MAX_LOG_FILE_NUM; i++) {
							File curFile = new File(fileName + i);
							if (!curFile.exists()) {
								logFile.renameTo(curFile);
								break;
							}
						}
					}					
					
					logFile.createNewFile();
				}
				// Opens in append mode; try-with-resources closes the stream even when a write
				// throws.
				try (FileOutputStream fout = new FileOutputStream(logFile, true)) {
					if (logTime)
					{
						final Calendar time = new GregorianCalendar();
						// The prefix looks like "03-07 14:05:09 ", with month and day but no year.
						String outPut = String.format("%02d-%02d %02d:%02d:%02d ",
								time.get(Calendar.MONTH) + 1, 
								time.get(Calendar.DAY_OF_MONTH),
								time.get(Calendar.HOUR_OF_DAY), 
								time.get(Calendar.MINUTE), 
								time.get(Calendar.SECOND));
						fout.write(outPut.getBytes());
					}
					fout.write(buffer, 0, length);
					// CRLF is added only when the data does not already end in '\n'; lines from
					// the monitor service end in "\r\n".
					if (buffer[length-1] != '\n')
						fout.write("\r\n".getBytes());
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
	}
	
	public static void logToFile(String fileName, String msg) {
		byte [] byteMsg = msg.getBytes();
		logToFile(fileName, byteMsg, byteMsg.length, true);
	}
	
	/**
	 * True when any of the three switches is on.
	 */
	public static boolean isLogOpen() {
		if (m_bLogCat || m_bLogFile || m_bLogEMode)
			return true;
		
		return false;
	}
	
	/**
	 * Example: caller class com.x.Foo gives "Foo"; with tag "net", the result is "net:Foo".
	 */
	protected static String generateClsTag(String tag) {
		StackTraceElement caller = getStackTraceElement();
		String cls = caller.getClassName();
		cls = cls.substring(cls.lastIndexOf(".") + 1);

		return TextUtils.isEmpty(tag) ? cls : (tag + ":" + cls);
	}

	protected static String getLogSuffix() {
		StackTraceElement caller = getStackTraceElement();
		return String.format(" @%s:%s(%d)", caller.getMethodName(),
				caller.getFileName(), caller.getLineNumber());
	}

	/**
	 * 注意栈的结构，最好不要动。栈深度固定为5，
	 * 只适用于经由generateClsTag/getLogSufix在日志接口中调用的情况
	 */
	protected static StackTraceElement getStackTraceElement() {
		// Index 5 assumes the stack getStackTrace, getStackTraceElement,
		// generateClsTag/getLogSuffix, the public log method, then its caller. An extra wrapper
		// would report the wrong class and line.
		return Thread.currentThread().getStackTrace()[5];
	}
}
