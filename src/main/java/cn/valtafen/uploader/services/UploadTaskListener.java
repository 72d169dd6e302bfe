/*
 * Callbacks through which an UploadTask reports progress, per-file errors and its final outcome;
 * UploadManager supplies one implementation per task.
 */
package cn.valtafen.uploader.services;

public interface UploadTaskListener
{

	/**
	 * 更新进度
	 * */
	void updateProcess(UploadTask task, int progress); 

	/**
	 * 完成上传
	 * */
	void finish(UploadTask task);

	/**
	 * 上传错误
	 * */
	void error(UploadTask task, Throwable error);

	/**
	 * 上传未完成
	 * */
	void unComplate(UploadTask task); 
	
	/**
	 * 文件不存在
	 * */
	void fileNotExits(UploadTask task); 
}
