/*
 * Runs a background heartbeat: a single-thread scheduler calls initTask 2 seconds after creation
 * and then 40 seconds after each run, but only while App.running is true. Each run posts the
 * device state, plus the user id when logged in, to the visit-record endpoint. It caches the
 * returned notice, version and subject data as XML, stores the parsed record on the App instance
 * and broadcasts either SYSTEM_VERSION_INFO or UNREAD_COUNT. The resumed flag ties the scheduler
 * to initTask, so only the first run after a start or a stop sends the version broadcast. Screen
 * and close-system-dialogs receivers stay registered for the service's lifetime.
 */
package cn.valtafen.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import cn.valtafen.App;
import cn.valtafen.Filter;
import cn.valtafen.build.entity.Subjects;
import cn.valtafen.entity.AddVisitRecord;
import cn.valtafen.entity.SystemNotice;
import cn.valtafen.entity.VersionInfo;
import cn.valtafen.my.entity.User;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.receiver.HomeKeyEventBroadCastReceiver;
import cn.valtafen.receiver.ScreenBroadcastReceiver;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 使用线程或者HANDLE去处理进入事件执行的任务
 *
 */
public class InitTaskService extends Service {
	
	private App system;
	private HomeKeyEventBroadCastReceiver mHomeKeyEvenReceiver;
	private ScreenBroadcastReceiver mScreenReceiver;
	private ScheduledThreadPoolExecutor executor;
	// Set at start and whenever a scheduled run sees App.running false; only touched on the executor thread.
	private boolean resumed = true;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		system = (App) getApplication();
		
		executor = new ScheduledThreadPoolExecutor(1);
		// scheduleWithFixedDelay counts the 40 seconds from the end of each run, so a slow request
		// delays the next tick instead of stacking runs.
		executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// 正在运行的状态
				if (App.running){
					initTask();
				} else {
					resumed = true;
				}
			}
		}, 2, 40, TimeUnit.SECONDS);// 初始的第一次执行延迟2秒，以后的间隔为40秒
		
		// Screen on/off broadcasts reach only receivers registered at runtime, which is why they
		// are registered here and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);// 屏幕点亮状态
		filter.addAction(Intent.ACTION_SCREEN_OFF);// 屏幕关闭状态
		
		filter.addAction(Intent.ACTION_USER_PRESENT);
		
		mScreenReceiver = new ScreenBroadcastReceiver();
		registerReceiver(mScreenReceiver, filter);
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mHomeKeyEvenReceiver = new HomeKeyEventBroadCastReceiver();
		registerReceiver(mHomeKeyEvenReceiver, filter1);
	}
	
	@Override
	public void onDestroy() {
		if (mScreenReceiver != null) {
			unregisterReceiver(mScreenReceiver);
		}
		if (mHomeKeyEvenReceiver != null) {
			unregisterReceiver(mHomeKeyEvenReceiver);
		}
		mScreenReceiver = null;
		mHomeKeyEvenReceiver = null;
		// shutdown cancels the periodic task's future runs, but a run already executing is not
		// interrupted.
		if (!executor.isShutdown()) {
			executor.shutdown();
		}
		executor = null;
		super.onDestroy();
	}
	
	/**
	 * 定时任务
	 */
	private void initTask() {
		String response = null;
		// The user id is put into the map that readState returns, so that map must be mutable.
		Map<String, Object> params =  AppUtils.readState();
		User user = App.getInstance().getUser_2();
		if(user != null && user.isLogin()) {
			params.put("userId", user.getUserId());
		}
		boolean first = false;
		// first is true only on the first run after service start or after App.running was seen false.
		// It decides whether the notice is compared and which broadcast goes out.
		boolean running = !resumed;
		// Clearing resumed before the request means a null response or an exception still uses up
		// the first run. For example, the start run gets first=true, and the tick 40 seconds later
		// gets first=false whatever the first run's outcome.
		resumed = false;
		try {
			if(!running) {
				first = true;
			}
			response = HttpClientConnect.doPost("https://www.app-service.example/m/user/v2/visit/record/add", params);//失败或者错误的数据都不处理
			//验证是否有通知公告
			if(response != null) {
				AddVisitRecord record = new AddVisitRecord(response);
				// Notice dedup happens only on the first run; later runs pass any notice through
				// unchanged.
				if (first && record.getSystemNotice() != null) {
					SystemNotice systemNotice = null;
					File file = IOUtils.createFile("/cache", "notice.xml");
					if (file.exists()) {
						systemNotice = AppUtils.readFromXML(file, SystemNotice.class);
					}
					if (systemNotice != null) {
						// Matching content removes the notice from the record, so the published
						// record shows nothing new, while new content overwrites notice.xml. When
						// nothing is read from the cache, the notice is kept and nothing is
						// written.
						if(systemNotice.getContent().equals(record.getSystemNotice().getContent())) {
							record.setSystemNotice(null);
						} else {
							AppUtils.outputXML("notice.xml", record.getSystemNotice());
						}
					}
				}
				//保存
				if(record.getVersionInfo() != null) {
					File file = IOUtils.createFile("/cache", "version.xml");
					VersionInfo versionInfo = null;
					if(file.exists()) {
						versionInfo = AppUtils.readFromXML(file, VersionInfo.class);
					}
					if(versionInfo != null) {
						// With the same version code, the fresh info takes the saved time, so the
						// stored timestamp survives across polls; a different code replaces
						// version.xml. When nothing is read from the cache, nothing is written.
						if(versionInfo.getVersionCode() == record.getVersionInfo().getVersionCode()) {
							record.getVersionInfo().setTime(versionInfo.getTime());
						} else {
							AppUtils.outputXML("version.xml", record.getVersionInfo());
						}
					}
				}
				
				// 保存专题
				Subjects filedToken = record.getSubjects();
				if (filedToken != null) {
					// subjects.xml is overwritten on every run that returns subjects, not only
					// when they change.
					AppUtils.outputXML("subjects.xml", filedToken);
				}
				// Published for ValtaFenPushService, which increments its unread count.
				App.getInstance().record = record;
				// For example, the tick 2 seconds after start sends SYSTEM_VERSION_INFO, and each
				// later tick while running sends UNREAD_COUNT.
				Intent intent = new Intent(first ? Filter.SYSTEM_VERSION_INFO : Filter.UNREAD_COUNT);
				system.sendBroadcast(intent);
			}
		} catch (IOException e) {
			// An IOException from the post or the XML reads and writes ends this run before any
			// broadcast. The scheduler still runs the next tick because the exception is caught
			// here.
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when a process named after this package has foreground importance; false for a
	 * null process list or when no entry matches.
	 */
	private boolean isAppOnForeground() {
		boolean isOnForeground = false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		if (appProcesses != null) {
			String packageName = getPackageName();
			for (RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					isOnForeground = true;
					break;
				}
			}
		}
		return isOnForeground;
	}
}
