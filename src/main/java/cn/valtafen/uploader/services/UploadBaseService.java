/*
 * An Android Service that turns start intents into UploadManager operations and holds a partial
 * wake lock while uploads are being added. onCreate() registers a receiver for the service's done
 * and notification actions and builds the manager. onStartCommand() dispatches on the "type"
 * extra, and for ADD it writes the book's file list and task row through UploadLogService before
 * handing the task to the manager. uploadDone() drops the wake lock and leaves the foreground once
 * the manager reports no uploading tasks. onDestroy() unregisters the receiver, closes the manager
 * and releases the lock.
 */
package cn.valtafen.uploader.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import cn.valtafen.App;
import cn.valtafen.Filter;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.upload.UploadLogService;
import cn.valtafen.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadBaseService extends Service {
	/**
	 * Action names are prefixed with App.APP_ID, and the receiver registered in onCreate() listens
	 * for both.
	 */
	public static final String FILTER_DONE = App.APP_ID
			+ ".uploader.services.UploadService.done";
	public static final String FILTER_NOTIFICATION = App.APP_ID
			+ ".uploader.services.UploadService.notification";
	protected UploadManager mUploadManager;
	private BroadcastReceiver mHomeKeyEvenReceiver;
	private PowerManager.WakeLock mWakeLock;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		intentFilter.addAction(FILTER_DONE);
		intentFilter.addAction(FILTER_NOTIFICATION);
		mHomeKeyEvenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Only the two service actions lead to work; the system dialog action falls
				// through.
				if (action != null
						&& !action
								.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
					if (action.equals(FILTER_DONE)) {
						uploadDone();
					} else if (action.equals(FILTER_NOTIFICATION)) {
						notification();
					}
				}
			}
		};

		registerReceiver(mHomeKeyEvenReceiver, intentFilter);

		mUploadManager = new UploadManager(this);
	}

	/**
	 * An empty hook that subclasses can override; it is called when a FILTER_NOTIFICATION
	 * broadcast arrives.
	 */
	protected void notification() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHomeKeyEvenReceiver != null) {
			unregisterReceiver(mHomeKeyEvenReceiver);
		}
		mHomeKeyEvenReceiver = null;
		if (mUploadManager != null) {
			mUploadManager.close();
		}
		releaseWakeLock();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A missing "type" extra yields -1, which reaches the default branch and does nothing.
			int type = intent.getIntExtra("type", -1);
			String fpdId = intent.getStringExtra("fpd_id");
			switch (type) {
			case UploadManager.ADD: // 添加上传文件
				String bookPath = intent.getStringExtra("book_path");
				// The manager is started first if it is idle. An existing task with the same fpdId
				// is deleted so the re-added task starts from a freshly written file list. The
				// wake lock is taken only when insertDB() succeeded, and "show" defaults to 1.
				if (!isEmpty(fpdId) && !isEmpty(bookPath)) {
					if (!mUploadManager.isRunning()) {
						mUploadManager.startManage();
					}

					if (mUploadManager.hasTask(fpdId)) {
						mUploadManager.deleteTask(fpdId);
					}

					int show = intent.getIntExtra("show", 1);
					boolean result = insertDB(bookPath, fpdId, show);
					if (result) {
						mUploadManager.addTask(fpdId, show);
						acquireWakeLock();
					}
				}
				break;
			case UploadManager.CONTINUE: // 恢复暂停的任务
				if (!isEmpty(fpdId)) {
					mUploadManager.continueTask(fpdId);
				}
				break;
			case UploadManager.PAUSE: // 暂停上传进程
				mUploadManager.pauseAllTask();
				break;
			case UploadManager.DELETE: // 删除上传文件信息
				if (!isEmpty(fpdId)) {
					// Several ids may arrive joined by '|'; for example, "a|b" deletes task "a"
					// and then task "b". uploadDone() then releases the lock if nothing is left
					// uploading.
					String[] fpdIds = fpdId.split("\\|");
					for (int i = 0; i < fpdIds.length; i++) {
						mUploadManager.deleteTask(fpdIds[i]);
					}
					uploadDone();
				}
				break;
			case UploadManager.START: // 带有task的聚合
				// Starting an idle manager; a running one instead re-broadcasts all of its tasks.
				if (!mUploadManager.isRunning()) {
					mUploadManager.startManage();
				} else {
					mUploadManager.reBroadcastAddAllTask();
				}
				break;
			case UploadManager.STOP: // 退出上传进程
				// The lock is released and the manager closed before stopSelf(), and onDestroy()
				// repeats both steps safely because of its null checks.
				releaseWakeLock();
				mUploadManager.close();
				stopSelf();
				break;
			case UploadManager.BROADCAST: {
				if (mUploadManager.isRunning()) {
					if (mUploadManager.hasUploadingTasks()) {
						Intent newUpload = new Intent(Filter.NEW_UPLOAD);
						sendBroadcast(newUpload);
					}
				}
				break;
			}
			default:
				break;
			}
		}
		// With START_STICKY the system may restart the service with a null intent, which the check
		// above ignores.
		return START_STICKY;
	}

	protected void uploadDone() {
		if (mUploadManager == null || !mUploadManager.hasUploadingTasks()) {
			releaseWakeLock();
			stopForeground(true);
		}
	}

	/**
	 * At most one lock is held, since a second call keeps the existing one. A SecurityException
	 * leaves the field null, so a later call tries again.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE,
							App.APP_ID + ".uploader.services.UploadService");
			if (mWakeLock != null) {
				try {
					mWakeLock.acquire();
				} catch (SecurityException ex) {
					mWakeLock = null;
				}
			}
		}
	}

	/**
	 * Nulling the field lets acquireWakeLock() create a new lock for the next ADD.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		mWakeLock = null;
	}

	/**
	 * Returns false when the folder or book.xml is missing or book.xml reads as null. Otherwise it
	 * records description.js, cover and book.xml without checking whether they exist, then each
	 * existing page image. A page path is reduced to its file name inside bookPath; for example,
	 * "/old/p3.jpg" becomes "<bookPath>/p3.jpg". Empty names and the literal "null" are skipped.
	 */
	private boolean insertDB(String bookPath, String fpdId, int show) {
		File path = new File(bookPath);
		if (path != null && path.exists()) {
			File bookFile = new File(bookPath, "book.xml");
			Book book = null;
			if (bookFile.exists()) {
				book = AppUtils.readFromXML(bookFile, Book.class);
			}

			if (book != null) {
				// 更改lastmodifed
				path.setLastModified(System.currentTimeMillis());

				final List<File> uploadFiles = new ArrayList<File>();

				// 描述文件
				File file = new File(path, "description.js");
				uploadFiles.add(file);
				// 封面文件
				file = new File(path, "cover");
				uploadFiles.add(file);
				// 书页文件
				file = bookFile;
				uploadFiles.add(file);

				for (Pager p : book.getPagers()) {
					String fileName = p.getImage();
					if (!TextUtils.isEmpty(fileName)
							&& !fileName.equals("null")) {
						File name = new File(fileName);
						File parentFile = new File(bookPath);
						File pagerFile = new File(parentFile, name.getName());
						if (pagerFile.exists()) {
							uploadFiles.add(pagerFile);
						}
					}
				}

				// The file list is saved before the task row, and both are keyed by the fpdId that
				// UploadTask later queries.
				UploadLogService.saveUploadFiles(fpdId, uploadFiles);

				UploadLogService.addTask(bookPath, book.getUuid(), fpdId, show);

				return true;
			}
		}

		return false;
	}

	private static boolean isEmpty(String str) {
		return str == null || str.equals("");
	}
}
