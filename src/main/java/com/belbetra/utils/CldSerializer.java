/*
 * Static helpers that convert numbers to and from little-endian byte arrays. Others turn
 * durations, byte counts, coordinates and string arrays into display text or list form. The
 * methods share no state.
 */
package com.belbetra.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CldSerializer {
	/**
	 * Writes n into buff[i..i+3], lowest byte first, e.g. 0x01020304 gives 04 03 02 01. The return
	 * value is 0 in every case.
	 */
	public static int int2byte(int n, byte[] buff, int i)
	{
		for (int bit_i = 0; bit_i < 4; ++bit_i) {
			buff[i + bit_i] = (byte) (n & 0xff);
			n = n >> 8;
		}
		return 0;
	}

	/**
	 * Inverse of int2byte. Starting from the highest byte at i+3, it adds each byte and shifts
	 * left after each of the first three, so 04 03 02 01 gives 0x01020304.
	 */
	public static int byte2int(byte[] buff, int i)
	{
		int val = 0;
		int bit_i;
		for (bit_i = 4; bit_i > 1; --bit_i) {

			val = (val + (buff[i + bit_i - 1] & 0xff)) << 8;
		}
		// The loop leaves bit_i at 1, so this adds the lowest byte, buff[i].
		val += (buff[i + bit_i - 1] & 0xff);

		return val;
	}		
	
	public static String timeFormat(int second) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		// When the default time zone is UTC+8 this shows the plain duration, e.g. 3725 gives
		// "01:02:05".
		String formatResult = dateFormat.format(second * 1000 - (8 * 60 * 60 * 1000));
		// HH wraps at 24, so whole days are added back to the hour, e.g. 90000 is one day plus
		// "01:00:00", giving "25:00:00".
		int dayNum = second / (24 * 60 * 60);
		if (dayNum != 0) {
			String[] times = formatResult.split(":");
			int hour = dayNum * 24 + Integer.valueOf(times[0]);
			formatResult = hour + ":" + times[1] + ":" + times[2];
		}
		return formatResult;
	}
	
	     /** * bytearray to uint */
	     public static long bytesToUint(byte[] array) {
	          // Built in a long so values above Integer.MAX_VALUE stay positive, e.g. FF FF FF FF
	          // gives 4294967295.
	          return ((long) (array[0] & 0xff)) | ((long) (array[1] & 0xff)) << 8
	               | ((long) (array[2] & 0xff)) << 16
	               | ((long) (array[3] & 0xff)) << 24;
	     }

	     /**
	      * uint to bytearray
	      */
	     public static byte[] uintToBytes(long n) {
	          byte[] b = new byte[4];
	          // Keeps only the low 32 bits of n, lowest byte first.
	          b[0] = (byte) (n & 0xff);
	          b[1] = (byte) ((n >> 8) & 0xff);
	          b[2] = (byte) ((n >> 16) & 0xff);
	          b[3] = (byte) ((n >> 24) & 0xff);
	          return b;
	     }
	     
	  /**
	   * 小端在前 大端在后的两个字节
	   * byte 数组 转为int
	   * @param b 字节码byte
	   */
		public static int bytesToUshort(byte[] b) {
			// e.g. 34 12 gives 0x1234; the result lies in 0..65535.
			return (b[0] & 0xff) | (b[1] & 0xff) << 8;
		}
	    
	     /**
	      * short(2bytes) to bytearray
	      */
	     public static byte[] ushortToBytes(int n) {
	          byte[] b = new byte[2];
	          b[0] = (byte) (n & 0xff);
	          b[1] = (byte) ((n >> 8) & 0xff);
	          return b;
	     }
	     
	     /**
	      * Divides by 1024 while the value exceeds 1024, stopping at GB. Values above 100 of the
	      * unit show no decimals and others show two, e.g. 1536 gives "1.50 KB" and 157286400
	      * gives "150 MB". Zero or a negative size gives "0KB".
	      */
	     public static String formatByteSize(long mapSize)
		{
			String s = "";
			DecimalFormat fnum = new DecimalFormat("##0.00 ");
			DecimalFormat fnum2= new DecimalFormat("##0 ");
			float mapcount = mapSize;
			if(0 < mapcount)
			{
				mapcount = mapcount / 1024f;
				if(mapcount > 1024)
				{ 
					mapcount = mapcount / 1024f; 
					if(mapcount > 1024)
					{
						mapcount = mapcount / 1024f; 
						if(mapcount > 100)
						{
							s = fnum2.format(mapcount) + "GB";
						}
						else
						{
			
							s = fnum.format(mapcount) + "GB";
						}
					}
					else
					{
						if(mapcount > 100)
						{
							s = fnum2.format(mapcount) + "MB";
						}
						else
						{
							s = fnum.format(mapcount) + "MB";
						}
					}
				}
				else
				{
					if(mapcount > 100)
					{
						s = fnum2.format(mapcount) + "KB";
					}
					else
					{
						s = fnum.format(mapcount) + "KB";
					}
				}
			}
			else
			{
				s = "0KB";
			}
			return s;
		}
	     
	    /**
		 * 格式化文件大小 KB为单位
		 */
		public static String formatKBSize(long mapSize)
		{
			String s = "";
			DecimalFormat fnum = new DecimalFormat("##0.00 ");
			DecimalFormat fnum2 = new DecimalFormat("##0 ");
			float mapcount = mapSize;
			if(0 < mapcount)
			{
				mapcount = mapcount / 1024f;
				if(mapcount > 1024)
				{ 
					mapcount = mapcount / 1024f; 
					if(mapcount > 1024)
					{
						if(mapcount > 100)
						{
							s = fnum2.format(mapcount) + "GB";
						}
						else
						{
							s = fnum.format(mapcount) + "GB";
						}
					}
					else
					{
						if(mapcount > 100)
						{
							s = fnum2.format(mapcount) + "GB";
						}
						else
						{
							s = fnum.format(mapcount) + "GB";
						}
					}
				}
				else
				{
					if(mapcount > 100)
					{
						s = fnum2.format(mapcount) + "MB";
					}
					else
					{
						s = fnum.format(mapcount) + "MB";
					}
				}
			}
			else
			{
				s = "0KB";
			}
			return s;
		}
	    
		/**
		 * Splits decimal degrees into rational degrees, minutes and thousandths of seconds, e.g.
		 * 30.5 gives "30/1,30/1,0/1000".
		 */
		public static String formatLatLongToExif(double in_dLatLong)
		{
			long lDegree = (long)in_dLatLong;
			long lMinute = (long)(in_dLatLong * 60) - lDegree * 60;
			long lSecond = (long)(((in_dLatLong - lDegree * 1d) * 3600 - lMinute * 60) * 1000d);

			String strLatLong = String.format("%d/%d,%d/%d,%d/%d",
					lDegree, 1, lMinute, 1, lSecond, 1000);

			return strLatLong;
		}
		
		/**
		 * Returns null, not an empty list, for a null or empty array.
		 */
		public static List<String> stringsToList(String[] strArgs)
		{
			List<String> listStrs = null;
			if(null != strArgs && 0 != strArgs.length)
			{
				listStrs = new ArrayList<String>();
				for(int i = 0; i < strArgs.length; i++)
				{
					listStrs.add(strArgs[i]);
				}
			}

			return listStrs;
		}
}
