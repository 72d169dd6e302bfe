/*
 * Loads images by URL on a fixed pool of three threads, scales them to reqWidth by reqHeight (140
 * by 140 by default), keeps them in a soft-reference cache and delivers them through an
 * ImageCallback. loadDrawable returns a cached bitmap at once, or else queues a
 * DownloadImageThread whose run calls handleBitmap. handleBitmap decodes the image, caches it and
 * sends a Message with the bitmap as obj, the caller's what code, and the URL in a bundle. The
 * handler then calls imageLoaded on the thread that built the loader. clear shuts the pool down
 * and recycles cached bitmaps, and a later loadDrawable creates a new pool.
 */
package cn.valtafen.image;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.util.IOUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 从http服务获取图片缩放到指定大小显示
 */
public class AsyncImageFromHttpLoader {
	protected final int poolMaxCount = 3;// 线程池最大下载数量
	/**
	 * Built in the constructor with no Looper argument, so it binds to the constructing thread's
	 * Looper; that thread must have one, and callbacks run there.
	 */
	Handler handler;
	protected ThreadPoolExecutor pool;
	protected ImageCallback imageCallback;
	/**
	 * Soft references let the collector reclaim bitmaps under memory pressure, so an entry can
	 * exist while its get() returns null.
	 */
	protected Hashtable<String, SoftReference<Bitmap>> imageCache;
	protected int reqWidth = 140;
	protected int reqHeight = 140;

	public AsyncImageFromHttpLoader(ImageCallback imageCallback) {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (AsyncImageFromHttpLoader.this.imageCallback != null) {
					Bundle data = msg.getData();
					if (data != null)
						AsyncImageFromHttpLoader.this.imageCallback
								.imageLoaded((Bitmap) msg.obj, msg.what,
										data.getString("imageUrl"));
				}
			}
		};
		this.imageCallback = imageCallback;
		pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(poolMaxCount);
		imageCache = new Hashtable<String, SoftReference<Bitmap>>();
	}

	/**
	 * Sizes are set after this(...) has built the pool and cache; they only affect decodes that
	 * start afterwards.
	 */
	public AsyncImageFromHttpLoader(int rw, int rh, ImageCallback imageCallback) {
		this(imageCallback);
		this.reqWidth = rw;
		this.reqHeight = rh;
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, int what, String imageUrl);
	}

	/**
	 * Returns null on a miss and delivers the bitmap later through the callback; a null URL queues
	 * nothing. Each call for an uncached URL queues a new task, even if one is already pending.
	 */
	public Bitmap loadDrawable(final String imageUrl, int what) {
		if (imageUrl != null) {
			if (imageCache != null && imageCache.containsKey(imageUrl)) {
				SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
				Bitmap bitmap = softReference.get();
				if (bitmap != null) {
					return bitmap;
				}
			}
			// Recreates the pool after clear() has shut it down, so the loader keeps working after
			// a clear.
			if (pool == null || pool.isShutdown()) {
				pool = (ThreadPoolExecutor) Executors
						.newFixedThreadPool(poolMaxCount);
			}
			DownloadImageThread thread = new DownloadImageThread(imageUrl, what);
			pool.execute(thread);
		}
		return null;
	}

	public Bitmap loadDrawable(String imageUrl) {
		return loadDrawable(imageUrl, -1);
	}

	/**
	 * Extends Thread but is only submitted to the pool as a Runnable; subclasses change the work
	 * by overriding handleBitmap.
	 */
	public class DownloadImageThread extends Thread {
		private String imageUrl;
		private int what;

		public DownloadImageThread(String imageUrl, int what) {
			this.imageUrl = imageUrl;
			this.what = what;
		}

		public void run() {
			handleBitmap(imageUrl, what);
		}

	}

	/**
	 * Copies the values before clearing the map, then recycles each live bitmap, including ones
	 * already handed to callers, which can no longer be drawn.
	 */
	private void clearImage() {
		Collection<SoftReference<Bitmap>> vals = new ArrayList<SoftReference<Bitmap>>(
				imageCache.values());
		imageCache.clear();
		Iterator<SoftReference<Bitmap>> it = vals.iterator();
		SoftReference<Bitmap> softReference;
		Bitmap tmp;
		while (it.hasNext()) {
			softReference = it.next();
			if (softReference != null && softReference.get() != null) {
				tmp = softReference.get();
				if (!tmp.isRecycled()) {
					tmp.recycle();
				}
			}
		}
	}

	/**
	 * purge drops cancelled queued tasks; shutdown lets running and queued tasks finish but
	 * rejects new ones until loadDrawable creates a new pool.
	 */
	public void clear() {
		if (pool != null) {
			pool.purge();
			pool.shutdown();
		}
		if (imageCache != null) {
			clearImage();
		}
	}

	/**
	 * If both the direct decode and the file fallback give null, no message is sent and the
	 * callback never fires for this URL.
	 */
	protected void handleBitmap(String imageUrl, int what) {
		try {
			Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromHTTP(imageUrl,
					reqWidth, reqHeight);
			// 服务器如果用了相对路径，在抓取图片的时候补全地址！
			if (bitmap == null) {
				bitmap = loadImageFromUrl("http://www.photoprint.example"+imageUrl);
			}
			if (imageCache == null) {
				imageCache = new Hashtable<String, SoftReference<Bitmap>>();
			}
			if (bitmap != null) {
				imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				// Reads back through the soft reference so the message carries the cached
				// instance, and skips sending if it was already cleared.
				if (imageCache.get(imageUrl) != null
						&& imageCache.get(imageUrl).get() != null) {
					Message message = handler.obtainMessage(0,
							imageCache.get(imageUrl).get());
					Bundle bundle = new Bundle();
					bundle.putString("imageUrl", imageUrl);
					message.setData(bundle);
					message.what = what;
					handler.sendMessage(message);
				}
			}
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError the whole cache is emptied to drop references, and this request
			// ends without a callback.
			imageCache.clear();
		}
	}

	/**
	 * Downloads the bytes, saves them with IOUtils.saveData and decodes a scaled bitmap from the
	 * saved file; returns null when the download is empty or saving fails.
	 */
	Bitmap loadImageFromUrl(String url) {
		Bitmap d = null;
		byte[] bitmapbys = BitmapUtils.returnByte(url);
		if (bitmapbys != null && bitmapbys.length > 0) {
			String imagePath = IOUtils.saveData(null, url,bitmapbys);
			if (imagePath != null) {
				d = BitmapUtils.decodeSampledBitmapFromFile(imagePath,
						reqWidth, reqHeight);
			}
		}
		return d;
	}
	
}
