/*
 * Downloads a cover image into a local file under "/download" when it is not there yet, decodes a
 * scaled bitmap from that file, caches it and posts it to the base loader's handler. It overrides
 * handleBitmap, which the base class's pool threads call for each queued request. The synchronized
 * set is shared by those threads so that only one of them downloads a given URL at a time.
 */
package cn.valtafen.image;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class AsyncImage4OrderCover extends AsyncImageFromHttpLoader {

	/**
	 * URLs whose file download is in progress; pool threads read and change it concurrently, hence
	 * the synchronized wrapper.
	 */
	private Set<String> handleing = Collections.synchronizedSet(new HashSet<String>());
	public AsyncImage4OrderCover(ImageCallback imageCallback) {
		super(imageCallback);
	}

	@Override
	protected void handleBitmap(String imageUrl, int what) {
		if (!handleing.contains(imageUrl)) {
			File f = IOUtils.createFile("/download", imageUrl);
			boolean added = false;
			try {
				if (!f.exists()) {
					// add returns false when another thread added the URL after the contains
					// check, so only one thread downloads it and the others return without a
					// callback.
					added = handleing.add(imageUrl);
					if (!added) {
						return;
					}
					long size = IOUtils.copyURLToFile(new URL(
							"http://www.photoprint.example" + imageUrl), f);
					// A zero-byte copy would leave an empty file that later calls take as present;
					// deleting it lets a later request retry the download.
					if (size == 0) {
						f.delete();
						return;
					}
					AppUtils.createThumbnailView(what, f.getAbsolutePath(), true);
				}
				Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(
						f.getAbsolutePath(), reqWidth, reqHeight);
				if (imageCache == null) {
					imageCache = new Hashtable<String, SoftReference<Bitmap>>();
				}
				if (bitmap != null) {
					imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
					bitmap = imageCache.get(imageUrl).get();
					if (bitmap != null) {
						Message message = handler.obtainMessage(0, imageCache
								.get(imageUrl).get());
						Bundle bundle = new Bundle();
						bundle.putString("imageUrl", imageUrl);
						message.setData(bundle);
						message.what = what;
						handler.sendMessage(message);
					}
				}
			} catch (OutOfMemoryError e) {
				imageCache.clear();
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Only the thread that added the URL removes it, so a thread that found the file
				// already present never clears another thread's marker.
				if (added) {
					handleing.remove(imageUrl);
				}
			}
		}
	}

}
