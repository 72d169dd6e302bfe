/*
 * Runs a dedicated thread with its own Looper that decodes bitmaps one at a time and hands each to
 * an ImageLoadListener. Callers must start() the thread and let run create the handler; until
 * then, queueImageLoad and stopThread do nothing because handler is null. Queued work runs on this
 * thread, so the listener is called off the UI thread. Paths that start with the fixed host prefix
 * are fetched over HTTP; other paths are cropped from local files, using a cached thumbnail first
 * when one exists.
 */
package cn.valtafen.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.util.IOUtils;

import java.io.File;

public class ImageLoader extends Thread {
	ImageLoadListener mListener = null;
	/**
	 * Assigned only inside run on the loader thread, and read by the synchronized queue methods on
	 * other threads.
	 */
	private Handler handler;
	private static final String TAG = ImageLoader.class.getSimpleName();
	private int width = 60;
	private int height = 60;

	/*
	 * This interface is used to signal the ViewSwitcher objects that an image
	 * has been loaded
	 */
	public interface ImageLoadListener {
		public void handleImageLoaded(ViewSwitcher aViewSwitcher,
				ImageView aImageView, Bitmap aBitmap);
	}

	public interface ImageLoadRunner {
		public Bitmap run();
	}

	public ImageLoader(ImageLoadListener lListener) {
		mListener = lListener;
	}

	public ImageLoader(ImageLoadListener lListener, int width, int height) {
		mListener = lListener;
		this.width = width;
		this.height = height;
	}

	public void run() {
		try {

			// prepare must come before new Handler() so the handler binds to this thread's Looper;
			// loop then blocks until quit is called.
			Looper.prepare();

			handler = new Handler();

			Looper.loop();

		} catch (Throwable t) {

			Log.e(TAG, "ImageLoader halted due to a error: ", t);

		}
	}

	public synchronized void stopThread() {
		if (handler != null) {
			// Posting the quit lets tasks queued before it run first; tasks posted after it are
			// never run.
			handler.post(new Runnable() {
				public void run() {
					Log.i(TAG, "DownloadThread loop quitting by request");
					Looper.myLooper().quit();
				}
			});
		}
	}

	/*
	 * Load image at specified URL or local path, and signal specified listener
	 * when image is loaded
	 */
	public synchronized void queueImageLoad(final String aPath,
			final ImageView aImageView, final ViewSwitcher aViewSwitcher) {
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					try {
						// Download bitmap
						Bitmap lBitmap = null;
						// Locking the ImageView means only one task at a time decodes for a view,
						// and other code that synchronizes on the view waits.
						synchronized (aImageView) {
							// Decodes straight from the URL first; if that gives null, downloads
							// the image to a file and decodes the file.
							if(aPath.startsWith("http://www.photoprint.example")){
								lBitmap = BitmapUtils.decodeSampledBitmapFromURL(aPath, width,
										height, true);
								if(lBitmap==null){
									lBitmap = loadImageFromUrl(aPath);
								}
							}else{
								lBitmap = handleImage(aPath, width, height);
							}
							if (lBitmap != null) {
								// Signal image load
								signalUI(aViewSwitcher, aImageView, lBitmap);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Returns null when the download is empty or saving fails, in which case the listener is not
	 * called.
	 */
	private Bitmap loadImageFromUrl(String url) {
		Bitmap d = null;
		byte[] bitmapbys = BitmapUtils.returnByte(url);
		if (bitmapbys != null && bitmapbys.length > 0) {
			String imagePath = IOUtils.saveData(null, url,bitmapbys);
			if (imagePath != null) {
				d = BitmapUtils.decodeSampledBitmapFromFile(imagePath,
						width, height);
			}
		}
		return d;
	}

	/*
	 * Run the given loader, and signal specified listener with its result
	 */
	public synchronized void queueImageLoad(final ImageView aImageView,
			final ImageLoadRunner runner) {
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					try {
						synchronized (aImageView) {
							Bitmap lBitmap = runner.run();
							// Signal image load
							signalUI(null, aImageView, lBitmap);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * For .jpg or .png paths, looks for the thumbnail that AsyncImageLoader writes under
	 * "/cache/thumbnails", named by the path without its extension; for example, "/sdcard/a.png"
	 * maps to "/sdcard/a". If that file is missing or cropping it gives null, the original path is
	 * cropped instead.
	 */
	protected Bitmap handleImage(String aPath, int width, int height) {
		Bitmap lBitmap = null;
		String label = aPath.toLowerCase();
		String filePath = aPath;
		if (label.endsWith(".jpg") || label.endsWith(".png")) {
			File resultFile = IOUtils.createFile("/cache/thumbnails",
					aPath.substring(0, aPath.lastIndexOf(".")));
			if (resultFile.exists()) {
				filePath = resultFile.getAbsolutePath();
				lBitmap = BitmapUtils.crop(
						filePath, width, height);
			}
		}
		if (lBitmap == null) {
			lBitmap = BitmapUtils.crop(
					aPath, width, height);
		}
		return lBitmap;
	}

	/*
	 * Used to signal the result of the image load to the listener installed
	 * on the ViewSwitch
	 */
	private void signalUI(final ViewSwitcher aViewSwitcher,
			final ImageView aImageView, final Bitmap aImage) {
		// With a null listener, loaded bitmaps are dropped.
		if (mListener != null) {
			mListener.handleImageLoaded(aViewSwitcher, aImageView, aImage);
		}
	}
}
