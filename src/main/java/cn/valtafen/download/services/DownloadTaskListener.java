/*
 * Callbacks that a DownloadTask makes from its running thread: start, progress, success and
 * failure.
 */
package cn.valtafen.download.services;

public interface DownloadTaskListener
{

	/**
	 * 更新进度
	 * */
	void updateProcess(DownloadTask task);

	/**
	 * 开始下载
	 * */
	void preDownload(DownloadTask task);

	/**
	 * 完成下载
	 * */
	void finishDownload(DownloadTask task);

	/**
	 * 下载错误
	 * */
	void errorDownload(DownloadTask task, Throwable error);
}
