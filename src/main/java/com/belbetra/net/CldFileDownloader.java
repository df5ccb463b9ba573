/*
 * Downloads a URL to a local file over HTTP. A first Apache HttpClient GET only reads the content
 * length. Requests through HttpURLConnection with a Range header then stream the bytes into the
 * file, reopening from the bytes already written after each interrupted attempt. downloadFile runs
 * downloadFileSync on a new thread, and stop sets a volatile flag that the copy loops check, so
 * another thread can end the download between reads. Progress, retries and the final result reach
 * the caller only through the optional callback.
 */
package com.belbetra.net;

import android.text.TextUtils;

import com.belbetra.log.CldLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CldFileDownloader {
	/** Attempts in a row that may fail, a second apart, before the download fails. */
	private static final int MAX_RETRY_COUNT = 3;
	/**
	 * Milliseconds slept after a failed attempt before the next one.
	 */
	private static final int RETRY_DELAY_TIME = 1000;

	/**
	 * Set by stop and cleared at each start of downloadFileSync; volatile so the download thread
	 * sees a stop made from another thread.
	 */
	private volatile boolean isStop = false;
	
	/**
	 * Returns at once, and every callback of this download then runs on the new thread, not the
	 * caller's.
	 */
	public void downloadFile(final String url, 
							final String target, 
							final boolean isResume, 
							final CldFileDownloadCallBack callback){
		Thread t = new Thread(){
			public void run(){
				downloadFileSync(url, target, isResume, callback);
			}
		};
		t.start();
	}
	
	public void downloadFileSync(String url, 
							    	String target,
							    	boolean isResume,
							    	CldFileDownloadCallBack callback)
	{
		if(TextUtils.isEmpty(url) || TextUtils.isEmpty(target)){
			if(callback != null){
				callback.onFailure("download parameter error!");
			}
			return;
		}
		// Cleared here, so a stop made before a new download reaches this point has no effect on
		// it.
		isStop = false;
		try{
			HttpClient client = new DefaultHttpClient();  
			client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "CldHttpV1.0");  
			HttpParams httpParameters = client.getParams();  
			int timeoutConnection = 3 * 1000;  
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);  
			int timeoutSocket = 5 * 1000;  
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);  
			
			if(callback != null){
				callback.onConnecting(false, "connecting to server...");
			}
			String strUrl = url;
			if(url.startsWith("www") || !url.contains("://")){
				strUrl = "http://" + url;
				CldLog.i("strUrl: " + strUrl);
			}

			HttpGet get = new HttpGet(strUrl);  
			HttpResponse response = client.execute(get);  
			HttpEntity entity;  
			int statusCode = response.getStatusLine().getStatusCode();  
			long fileSize = 0;  
			// Any status below 300 is read for its size; otherwise fileSize stays 0, and the check
			// below reports failure with the status code, as it does for an unknown length of -1.
			if (statusCode < 300) {  
				entity = response.getEntity();  
				fileSize = entity.getContentLength();  
			}						
			// only the size was needed: the connection of this first request is released
			client.getConnectionManager().shutdown();
			if(fileSize <= 0){
				if(callback != null){
					callback.onFailure("download file size error! size: "+fileSize+", statusCode: "+statusCode);
				}
				return;
			}
			long downloadSize = 0;
			
			byte data[] = new byte[4096];
			String saveFile = target;
			File targetFile = new File(saveFile);
			// A missing target first gets its parent directories and an empty file.
			if(!targetFile.exists()){
				File dir = targetFile.getParentFile();
				if(dir.exists() || dir.mkdirs()){
					targetFile.createNewFile();
				}
			}
			else{
				// When target is an existing directory, the URL's last path segment is appended,
				// slash included, e.g. "/sdcard/dl" and ".../a.bin" save to "/sdcard/dl/a.bin".
				if(targetFile.isDirectory()){
					int pos = url.lastIndexOf("/");
					String fileName = url.substring(pos);
					saveFile += fileName;
					CldLog.i("save file: "+saveFile);
				
					targetFile = new File(saveFile);
					targetFile.createNewFile();
				}
			}
			FileOutputStream fileOutputStream;
			// Resuming appends and starts counting from the existing file length, so the first
			// Range asks only for the missing tail; otherwise the file is overwritten.
			if(isResume){
				downloadSize = targetFile.length();
				fileOutputStream =new FileOutputStream(saveFile, true);
			}
			else{
				fileOutputStream =new FileOutputStream(saveFile);
			}
			URL fileUrl = new URL(strUrl);
			InputStream input = null;
			long lDownSize = 0;
			long lStartTime = System.currentTimeMillis();
			int failCount = 0;
			// 连接中断时从已下载位置续传
			while(downloadSize < fileSize && !isStop && failCount < MAX_RETRY_COUNT){
				try{
					HttpURLConnection httpConnection = (HttpURLConnection)fileUrl.openConnection(); 
					httpConnection.setRequestProperty("User-Agent", "CldHttpV1.0");
					// e.g. 4096 bytes already written gives "bytes=4096-".
					String sProperty = "bytes="+downloadSize+"-";
					httpConnection.setRequestProperty("RANGE", sProperty);
					
					input = httpConnection.getInputStream();  
					// a server that ignores the range sends the whole file: it is written again
					// from its start
					if(downloadSize > 0 && httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
						fileOutputStream.getChannel().truncate(0);
						downloadSize = 0;
					}
					int numRead = 0;
					// An end of stream before fileSize ends this attempt without counting as a
					// failure, and the outer loop reopens from the new downloadSize.
					while((numRead = input.read(data))>0 && downloadSize < fileSize && !isStop){  
						fileOutputStream.write(data, 0, numRead);  
						//更新进度  
						downloadSize += numRead;
						lDownSize += numRead;
						// Clearing the count here lets a long download survive any number of
						// interruptions, as long as each reconnect delivers some data.
						failCount = 0;
						
						if(callback != null){
							long lEndTime = System.currentTimeMillis();
							long lElapse = lEndTime - lStartTime;
							// Progress is reported at most about once a second, with the rate over
							// the elapsed span, e.g. 250000 bytes in 1250 ms gives 200000 bytes/s.
							if(lElapse > 1000){
								long lRate = lDownSize * 1000 / lElapse;
								callback.updateProgress(downloadSize, fileSize, lRate);
								lDownSize = 0;
								lStartTime = lEndTime;
							}
						}
					}
				}
				catch(Exception ex){				
					if(callback != null){
						// With reconnect true, the text passed is the exception message rather
						// than a status line.
						callback.onConnecting(true, ex.getMessage());
					}
					// a connection or write that keeps failing ends the download
					if(++failCount < MAX_RETRY_COUNT){
						Thread.sleep(RETRY_DELAY_TIME);
					}
				}
				// Closed after each attempt, whether it ended by end of stream, stop or exception.
				if(input != null){
					input.close();
				}
			}
			fileOutputStream.flush();
			
			fileOutputStream.close();
			if(callback != null){
				// After a stop before completion only onCancel fires; attempts that kept failing
				// give onFailure.
				if(downloadSize == fileSize){
					callback.onSuccess();
				}
				else if(isStop){
					callback.onCancel();
				}
				else{
					callback.onFailure("download error! failed " + failCount + " times");
				}
			}
		}
		catch(Exception ex){
			// Exceptions outside the retry loop end the download here, such as a failed size
			// request, a failed file creation or an interrupted retry sleep.
			if(callback != null){
				callback.onFailure("download error! exception: "+ex.getMessage());
			}
		}
	}
	
	/**
	 * Only sets the flag. The download ends at its next loop check and reports onCancel unless the
	 * file is already complete.
	 */
	public void stop(){
		isStop = true;
	}
}
