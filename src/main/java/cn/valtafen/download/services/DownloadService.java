/*
 * Runs template-package downloads in the background, driven by intents whose TYPE extra selects
 * add (6), start or rebroadcast (2), or stop (7). Each new URL becomes a DownloadTask, kept in an
 * insertion-ordered map keyed by URL, and runs on a two-thread pool. The shared listener turns
 * task callbacks into DOWNLOAD_STATUS broadcasts, and when a task ends it also sends a
 * FILTER_COMPLATE broadcast. The map is locked on itself because callbacks arrive on pool threads.
 */
package cn.valtafen.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.valtafen.build.ui.DownloadTemplateActivity;
import cn.valtafen.uploader.utils.StorageUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台下载模板包。type: 2 开始/重新广播进行中的任务, 6 添加下载 download_url, 7 退出
 */
public class DownloadService extends Service {
	/** 下载完成的广播，模板选择界面监听 */
	public static final String FILTER_COMPLATE = ".download.services.DownloadManager.complate";
	public static final String DOWNLOAD_URL = "download_url";
	public static final String TYPE = "type";
	public static final String PROCESS_PROGRESS = "process_progress";

	/** 开始，停止下载 */
	public static final int START = 0x02;
	public static final int STOP = 0x07;
	/** 添加下载 */
	public static final int ADD = 0x06;
	/** 更新进度，下载完成, 下载错误 */
	public static final int PROCESS = 0x00;
	public static final int COMPLETE = 0x01;
	public static final int ERROR = 0x09;

	/** 并发下载任务数 */
	private static final int MAX_THREAD_COUNT = 2;

	/**
	 * Null until the first add or start intent, and null again after close.
	 */
	private ExecutorService executor;
	/** 排队或正在下载的任务 */
	private final Map<String, DownloadTask> tasks = new LinkedHashMap<String, DownloadTask>();

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A missing TYPE reads as -1 and is ignored.
			switch (intent.getIntExtra(TYPE, -1)) {
			case ADD: // 添加下载
				String url = intent.getStringExtra(DOWNLOAD_URL);
				if (!TextUtils.isEmpty(url)) {
					addTask(url);
				}
				break;
			case START: // 界面打开时重新广播进行中的任务
				// A start with no pool only creates the pool; with a pool, it rebroadcasts every
				// queued and running task.
				if (executor == null) {
					startManage();
				} else {
					reBroadcastAddAllTask();
				}
				break;
			case STOP: // 退出下载
				close();
				stopSelf();
				break;
			default:
				break;
			}
		}
		// Not sticky: once killed, the service is restarted only if intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		close();
	}

	private void startManage() {
		executor = Executors.newFixedThreadPool(MAX_THREAD_COUNT);
	}

	private void close() {
		// Clearing the map under the lock means that a cancelled task's later errorDownload finds
		// no entry in completeTask and sends no broadcast.
		synchronized (tasks) {
			for (DownloadTask task : tasks.values()) {
				task.cancel();
				Urls.remove(task.getUrl());
			}
			tasks.clear();
		}
		if (executor != null && !executor.isShutdown()) {
			// shutdownNow interrupts running workers and drops queued tasks.
			executor.shutdownNow();
		}
		executor = null;
	}

	/** 添加下载任务，已在下载的地址跳过 */
	private void addTask(String url) {
		if (executor == null) {
			startManage();
		}
		DownloadTask task;
		synchronized (tasks) {
			// A URL that is already queued or running is skipped with no broadcast.
			if (tasks.containsKey(url)) {
				return;
			}
			try {
				task = new DownloadTask(this, url, StorageUtils.FILE_ROOT, listener);
			} catch (MalformedURLException e) {
				Log.d("DOWNLOAD", "error: " + e.getMessage());
				Urls.remove(url);
				return;
			}
			tasks.put(url, task);
		}
		// Sent before the task is handed to the pool.
		broadcast(url, ADD, 0);
		executor.execute(task);
	}

	/** 重新广播所有的下载任务 */
	private void reBroadcastAddAllTask() {
		ArrayList<DownloadTask> list;
		synchronized (tasks) {
			// Copied under the lock so that the broadcasts happen outside it.
			list = new ArrayList<DownloadTask>(tasks.values());
		}
		for (DownloadTask task : list) {
			broadcast(task.getUrl(), ADD, 0);
			// Each task is announced again as ADD, then with its current percent.
			broadcast(task.getUrl(), PROCESS, (int) task.getDownloadPercent());
		}
	}

	private void completeTask(DownloadTask task, int type) {
		String url = task.getUrl();
		synchronized (tasks) {
			// Identity check: only the task currently mapped to its URL completes it, so callbacks
			// from a cancelled or replaced task do nothing.
			if (tasks.get(url) != task) {
				return;
			}
			tasks.remove(url);
		}
		Urls.remove(url);
		broadcast(url, type, 0);
		Intent intent = new Intent(FILTER_COMPLATE);
		intent.putExtra(TYPE, type);
		intent.putExtra(DOWNLOAD_URL, url);
		sendBroadcast(intent);
	}

	private void broadcast(String url, int type, int progress) {
		Intent intent = new Intent(DownloadTemplateActivity.DOWNLOAD_STATUS);
		intent.putExtra(DOWNLOAD_URL, url);
		intent.putExtra(TYPE, type);
		// Only PROCESS carries a progress value; ADD, COMPLETE and ERROR carry just the URL and
		// the type.
		if (type == PROCESS) {
			intent.putExtra(PROCESS_PROGRESS, progress);
		}
		sendBroadcast(intent);
	}

	/**
	 * Called by running tasks on pool threads.
	 */
	private final DownloadTaskListener listener = new DownloadTaskListener() {

		@Override
		public void updateProcess(DownloadTask task) {
			broadcast(task.getUrl(), PROCESS, (int) task.getDownloadPercent());
		}

		@Override
		public void preDownload(DownloadTask task) {
		}

		@Override
		public void finishDownload(DownloadTask task) {
			completeTask(task, COMPLETE);
		}

		@Override
		public void errorDownload(DownloadTask task, Throwable error) {
			if (error != null) {
				Log.d("DOWNLOAD", "error: " + error.getMessage());
			}
			completeTask(task, ERROR);
		}
	};
}
