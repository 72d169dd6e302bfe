/*
 * Copies bundled assets on its own thread: run passes the configured folder, or "build" when none
 * is set, to AppUtils.copyAssets with the caller's callback or a built-in one. The built-in
 * callback sets the finish flag, stores the app's versionCode under "VersionTemplate" in the
 * "appstart" preferences and logs the elapsed time. run2 is a separate path that lists the
 * folder's top-level asset entries and copies each one on a single-thread executor, blocking on a
 * latch until the workers have counted down.
 */
package cn.valtafen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import cn.valtafen.App;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CopyAssert extends Thread {
	private App app = App.getInstance();
	private CopyAssetsCallBack assetsCallBack;
	private String folder;
	/**
	 * Only the built-in callback sets this, so it stays false when a caller supplies its own
	 * callback.
	 */
	private boolean finish;
	public void setFolder(String folder) {
		this.folder = folder;
	}
	public void setAssetsCallBack(CopyAssetsCallBack assetsCallBack) {
		this.assetsCallBack = assetsCallBack;
	}
	public boolean isFinish() {
		return finish;
	}

	@Override
	public void run() {
		final Resources resources = app.getResources();
		final long start = System.currentTimeMillis();
		AppUtils.copyAssets(resources, folder==null?"build":folder, true,assetsCallBack==null ?new CopyAssetsCallBack() {

			@Override
			public void onFinish() {
				finish = true;
				final PackageManager packageManager = app.getPackageManager();
				int version;
				try {
					PackageInfo packageInfo = packageManager.getPackageInfo(app.getPackageName(), 0);
					version = packageInfo.versionCode;
					SharedPreferences share = app.getSharedPreferences("appstart", Context.MODE_PRIVATE);
					share.edit().putInt("VersionTemplate", version).commit();
				} catch (PackageManager.NameNotFoundException e) {
					
				}
				

				final long end = System.currentTimeMillis();
				
				Log.d("VALTAFEN", "copy use: "+(end - start));
			}

			@Override
			public void onError(Exception e) {
				
			}
		}:assetsCallBack);
	}
	
	public void run2() {
		final long start = System.currentTimeMillis();
		final Resources resources = app.getResources();
		final AssetManager assetManager = resources.getAssets();
		String fileNames[];
		try {
			// Unlike run, no default folder is substituted here; if listing fails, nothing is
			// copied and run2 returns at once.
			fileNames = assetManager.list(folder);
		} catch (IOException e) {
			return;
		}
		
		final ExecutorService pool = Executors.newSingleThreadExecutor();
		// The latch starts at the number of entries and each Worker counts it down once, so await
		// returns after all of them finish; an empty listing gives a count of zero and await
		// returns immediately.
		final CountDownLatch countDownLatch = new CountDownLatch(fileNames.length);
		for (int i = 0; i < fileNames.length; i++) {
			final String fileName = folder + "/" + fileNames[i];
			pool.execute(new Worker(fileName, countDownLatch, resources));
			Log.d("TEST", "fileName: " + fileName);
		}
		pool.shutdown();
		
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		final long end = System.currentTimeMillis();
		Log.d("TEST", "copy use: "+(end - start));

	}
	
	/**
	 * Copies one asset path with no callback and then releases one latch count.
	 */
	private final class Worker implements Runnable {
		private CountDownLatch countDownLatch;
		private String folder;
		private Resources resources;
		
		public Worker(String folder, CountDownLatch countDownLatch, Resources resources) {
			this.folder = folder;
			this.countDownLatch = countDownLatch;
			this.resources = resources;
		}
		@Override
		public void run() {
			AppUtils.copyAssets(resources, folder, false,null);
			countDownLatch.countDown();
		}
	}
}
