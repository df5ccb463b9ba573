package com.belbetra.net;

/**
 * 文件下载回调
 */
public interface CldFileDownloadCallBack {
	/**
	 * 
	 * 连接服务器过程
	 * @param reconnect 是否重连
	 * @param sPercent 文字
	 */
	public void onConnecting(boolean reconnect, String sPercent);
	
	/**
	 * 更新进度条
	 * @param downSize 已下载大小
	 * @param totalSize 总大小
	 * @param downRate 下载速度(字节/秒)
	 */
	public void updateProgress(long downSize, long totalSize, long downRate);

	/**
	 * 下载失败回调
	 * @param reason 失败原因
	 */
	public void onFailure(String reason);
	
	/**
	 * 下载成功回调
	 */
	public void onSuccess();
	
	/**
	 * 下载取消回调
	 */
	public void onCancel();
}
