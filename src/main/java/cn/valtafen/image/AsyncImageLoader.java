/*
 * Loads local image files as scaled bitmaps, keeps them in an LruCache, and reports results
 * through an ImageCallback carried in a Message to a static Handler. loadBitmap with a path
 * decodes on the caller's thread; loadBitmap with a MediaImage queues a MediaImageThread on the
 * pool. That task prefers a stored thumbnail path, else decodes the original file, rotates camera
 * photos and writes a JPEG thumbnail, then caches the bitmap and sends the callback. setPause,
 * setAllow and setLimit gate the pool tasks: paused tasks wait on lock, and with allow off, items
 * outside the visible range are skipped.
 */
package cn.valtafen.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import cn.valtafen.build.entity.MediaImage;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载本地图片
 */
public class AsyncImageLoader {
	public interface ImageCallback {
		public void imageLoader(Bitmap bitmap, int what, String imageUrl);
	}

	private Object lock = new Object();
	private LruCache<String, Bitmap> mLruCache;
	private ExecutorService pool;// 线程池
	private final int poolMaxCount = 1;// 线程池最大下载数量
	private int firstVisiblePosition;
	private int lastVisiblePosition;
	private boolean stop = false;
	private boolean pause = false;
	private boolean allow = true;
	private int reqWidth = 60;// 设置查询返回结果的列表图片宽
	private int reqHeight = 60;// 设置查询返回结果的列表图片高

	public AsyncImageLoader() {
		init();
	}

	/**
	 * 
	 * @param width
	 *            设置查询返回结果的列表图片宽
	 * @param height
	 *            设置查询返回结果的列表图片高
	 */
	public AsyncImageLoader(int width, int height) {
		this.reqWidth = width;
		this.reqHeight = height;
		init();
	}

	private void init() {
		// Cache units are KB: with a 64 MB heap, maxMemory is 65536 and cacheSize is 8192 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		int mThreads = Runtime.getRuntime().availableProcessors();
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Entry size in KB, matching the cache units; a 60x60 ARGB_8888 bitmap has 240 row
				// bytes, so 240*60/1024 = 14 after integer division.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
		// poolMaxCount is 1, so the pool has one thread per processor, for example 4 threads on 4
		// cores.
		pool = Executors.newFixedThreadPool(mThreads * poolMaxCount);
	}

	/**
	 * 设置查询图片列表位置，用于按顺序加载数据
	 */
	public void setLimit(int start, int end) {
		firstVisiblePosition = start;
		lastVisiblePosition = end;
	}

	public Bitmap loadBitmap(String imageUrl, ImageCallback imageCallback) {
		return loadBitmap(imageUrl, reqWidth, reqHeight, imageCallback);
	}

	public Bitmap loadBitmap(String imageUrl, int what, ImageCallback imageCallback) {
		return loadBitmap(imageUrl, what, reqWidth, reqHeight, imageCallback);
	}

	public Bitmap loadBitmap(String imageUrl, int reqWidth, int reqHeight,
			ImageCallback imageCallback) {
		return loadBitmap(imageUrl, -1, reqWidth, reqHeight, imageCallback);
	}

	public Bitmap loadBitmap(String imageUrl, int what, int reqWidth, int reqHeight,
			ImageCallback imageCallback) {
		if (imageUrl == null)
			return null;
		stop = false;
		Bitmap bitmap = getBitmapFromMemCache(imageUrl);
		if (bitmap != null) {
			if (bitmap.isRecycled()) {
				clearAny(imageUrl);
				loadBitmap(imageUrl, reqWidth, reqHeight, imageCallback);
				return null;
			}
		} else {
			// On a miss the file is decoded synchronously on the caller's thread, cached and also
			// sent through the callback, while this method still returns null. On a hit the bitmap
			// is returned and no callback is sent.
			Bitmap decoded = decodeBitmap(imageUrl, reqWidth, reqHeight);
			if (decoded != null) {
				addBitmapToMemoryCache(imageUrl, decoded);
				sendCallback(imageCallback, imageUrl, what, decoded);
			}
		}
		return bitmap;
	}

	/**
	 * Treats imageUrl as a file path; subclasses can override this to decode from another source.
	 */
	protected Bitmap decodeBitmap(String imageUrl, int reqWidth, int reqHeight) {
		return BitmapUtils.decodeSampledBitmapFromFile(imageUrl,
				reqWidth, reqHeight);
	}

	/**
	 * @param mediaImage
	 *            图片信息
	 * @param imageCallback
	 *            设置为空不返回，否则通过handler返回结果
	 */
	public Bitmap loadBitmap(MediaImage mediaImage,
			ImageCallback imageCallback) {
		// The tag is the cache key; the pool task reads file paths from getThumbnails and getData
		// instead.
		String imageUrl = mediaImage.getTag();
		if (imageUrl == null)
			return null;
		stop = false;
		Bitmap bitmap = getBitmapFromMemCache(imageUrl);
		if (bitmap != null) {
			if (bitmap.isRecycled()) {
				clearAny(imageUrl);
				loadBitmap(mediaImage, imageCallback);
				return null;
			}
		} else {
			// After clear() has shut the pool down, misses queue nothing and return null, because
			// no new pool is created here.
			if (pool != null && !pool.isShutdown())
				pool.execute(new MediaImageThread(mediaImage, imageCallback));
		}
		return bitmap;
	}

	/**
	 * 缓存缩略图
	 */
	private String outputCache(MediaImage mediaImage, Bitmap bitmap) {
		String data = mediaImage.getData();
		File thumbnails = IOUtils.createFile("/cache/thumbnails",
				data.substring(0, data.lastIndexOf(".")));
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(thumbnails);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}
		try {
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out); // 图片压缩
			} else {
				return null;
			}
			return thumbnails.getAbsolutePath();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the first usable bitmap stored for a key, and stores nothing while stop is true.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (!stop && key != null && bitmap != null) {
			if (getBitmapFromMemCache(key) == null) {
				mLruCache.put(key, bitmap);
			}
		}
	}

	/**
	 * Null or empty keys and recycled bitmaps both return null, so callers treat them as a miss.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		if (!TextUtils.isEmpty(key)) {
			final Bitmap mem = mLruCache.get(key);
			if (mem != null) {
				if (!mem.isRecycled()) {
					return mem;
				}
			}
		}
		return null;
	}

	public void clear() {
		clear(false);
	}

	/**
	 * @param recycle 是否回收
	 */
	public void clear(boolean recycle) {

		// Shutting the pool down is permanent for this instance, so later MediaImage loads on a
		// miss queue nothing.
		if (pool != null)
			pool.shutdown();
		try {
			// Removes keys taken from a snapshot instead of iterating the live cache. With recycle
			// true the bitmaps are also recycled, which breaks any view still showing them.
			Map<String, Bitmap> snapshot = mLruCache.snapshot();
			Iterator<String> iter = snapshot.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				if (recycle) {
					Bitmap bm = mLruCache.remove(key);
					if (bm != null && !bm.isRecycled())
						bm.recycle();
				} else {
					mLruCache.remove(key);
				}
			}
			BitmapUtils.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void clearAny(String tag) {
		if (mLruCache != null) {
			mLruCache.remove(tag);
		}
	}

	/**
	 * 发送回调
	 */
	private void sendCallback(ImageCallback imageCallback, String imageUrl, int what, Bitmap bitmap) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = imageCallback;
		Bundle bundle = new Bundle();
		bundle.putString("imageUrl", imageUrl);
		bundle.putParcelable("bm", bitmap);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	final class MediaImageThread implements Runnable {
		private MediaImage image;
		private ImageCallback callback;

		public MediaImageThread(MediaImage image, ImageCallback callback) {
			this.image = image;
			this.callback = callback;
		}

		@Override
		public void run() {
			// Blocks while pause is true until setPause(false) calls notifyAll on the same lock;
			// an interrupt ends the wait and the task goes on.
			synchronized (lock) {
				try {
					while (pause) {
						lock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			String imageUrl = image.getTag();
			if (imageUrl != null) {
				int pos = image.getPos();
				// With allow off, positions outside the setLimit range are skipped without a
				// callback; for example, with a limit of 10 to 20, position 25 returns.
				if (!allow
						&& (pos < firstVisiblePosition || pos > lastVisiblePosition)) {
					return;
				}
				// Locking on the MediaImage stops two tasks for the same object from decoding and
				// writing its thumbnail at the same time.
				synchronized (image) {
					Bitmap bitmap = null;
					if (image.getThumbnails() != null
							&& !image.getThumbnails().equals("")) {
						try {
							bitmap = BitmapUtils.decodeSampledBitmapFromFile(
									image.getThumbnails(), image.getReqWidth(),
									image.getReqHeight());
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					} else {
						String label = imageUrl.toLowerCase();
						// When a thumbnail file from an earlier run exists, its path is recorded
						// and loading restarts through loadBitmap, which queues a task that takes
						// the stored-thumbnail branch. An empty-string thumbnail skips this step
						// and the original-file decode, so nothing loads.
						if (image.getThumbnails() == null
								&& (label.endsWith(".jpg") || label
										.endsWith(".png"))) {
							File resultFile = IOUtils.createFile(
									"/cache/thumbnails", imageUrl.substring(0,
											imageUrl.lastIndexOf(".")));
							if (resultFile.exists()) {
								image.setThumbnails(resultFile.getAbsolutePath());
								loadBitmap(image, callback);
								return;
							}
						}
						if (image.getThumbnails() == null) {
							try {
								bitmap = BitmapUtils.decodeSampledBitmapFromFile(
										image.getData(), image.getReqWidth(),
										image.getReqHeight());

							} catch (OutOfMemoryError e) {
							}
							if (bitmap != null) {
								try {
									String dcim = image.getData().toUpperCase();
									// Rotation applies only to paths containing DCIM, MEDIA or
									// CAMERA in any case, by the angle from
									// AppUtils.getOrientation. If building the rotated copy runs
									// out of memory, the unrotated bitmap is kept.
									if (dcim.indexOf("DCIM") >= 0
											|| dcim.indexOf("MEDIA") >= 0
											|| dcim.indexOf("CAMERA") >= 0) {
										float rotate = AppUtils
												.getOrientation(image.getData());
										if (rotate != 0) {
											Matrix mtx = new Matrix();
											mtx.reset();
											mtx.setRotate(rotate);
											try {
												bitmap = Bitmap
														.createBitmap(bitmap, 0, 0,
																bitmap.getWidth(),
																bitmap.getHeight(),
																mtx, true);
											} catch (OutOfMemoryError e) {
												e.printStackTrace();
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Stores the written thumbnail path, or null if writing failed, so
								// later loads decode the small file instead of the original.
								image.setThumbnails(outputCache(image, bitmap));
							}
						}
					}
					if (bitmap != null) {
						addBitmapToMemoryCache(imageUrl, bitmap);
						// The image id becomes the what value that the callback receives.
						sendCallback(callback, imageUrl, image!=null?image.getId():0, bitmap);
					}
				}
			}
		}
	}

	/**
	 * Static, so it binds to the Looper of the thread that initializes the class, and every
	 * instance shares it.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ImageCallback imageCallback = (ImageCallback) msg.obj;
			if (imageCallback != null) {
				Bundle bundle = msg.getData();
				String imageUrl = bundle.getString("imageUrl");
				Bitmap bitmap = bundle.getParcelable("bm");
				imageCallback.imageLoader(bitmap, msg.what, imageUrl);
			}
		};
	};

	@Override
	protected void finalize() throws Throwable {
		// Clears the cache at collection time without recycling and shuts down the pool.
		super.finalize();
		if (!stop)
			clear();
		pool = null;
	}

	/**
	 * 是否不限制加载类型，允许不在列表范围内的也加载
	 * 
	 * @param allow
	 *            如果为true，不限制范围，false，只能再列表范围内的加载，范围在setLimit中设置
	 */
	public void setAllow(boolean allow) {
		this.allow = allow;
	}

	/**
	 * 是否暂停
	 * 
	 * @param pause
	 *            如果为true，暂停图片加载，false，解除暂停，继续加载
	 */
	public void setPause(boolean pause) {
		// Every call turns allow off, so the setLimit range applies from then on, even after
		// unpausing.
		this.allow = false;
		this.pause = pause;
		if (!pause) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * 图片显示加载尺寸，宽
	 */
	public int getReqWidth() {
		return reqWidth;
	}

	/**
	 * 图片显示加载尺寸，高
	 */
	public int getReqHeight() {
		return reqHeight;
	}
}
