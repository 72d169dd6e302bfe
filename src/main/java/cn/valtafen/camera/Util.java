/*
 * Decodes an image from a file descriptor, or from a content Uri opened for reading, in two
 * passes: a bounds-only pass reads the size, then a sampled ARGB_8888 decode.
 * computeInitialSampleSize turns a pixel cap and a minimum side length into a raw factor, and
 * computeSampleSize rounds that factor for the decoder. The value -1 turns either limit off.
 */
package cn.valtafen.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import cn.valtafen.image.util.BitmapUtils;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * 按像素上限解码图片
 */
public class Util {

	private static final int UNCONSTRAINED = -1;

	public static BitmapFactory.Options createNativeAllocOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Sets the hidden inNativeAlloc field by reflection where it exists; otherwise the options
		// stay as created.
		BitmapUtils.setInNativeAllocTrue(options);
		return options;
	}

	public static Bitmap makeBitmap(int minSideLength, int maxNumOfPixels, ParcelFileDescriptor pfd, boolean useNative) {
		return makeBitmap(minSideLength, maxNumOfPixels, null, null, pfd, useNative ? createNativeAllocOptions() : null);
	}

	/**
	 * 从 pfd 解码；之后 options.outWidth/outHeight 为解码出的尺寸。总会关闭 pfd
	 */
	public static Bitmap makeBitmap(int minSideLength, int maxNumOfPixels, Uri uri, ContentResolver cr, ParcelFileDescriptor pfd, BitmapFactory.Options options) {
		try {
			// The Uri is opened only when no descriptor was passed and both the Uri and the
			// resolver are present.
			if (pfd == null && uri != null && cr != null) {
				pfd = cr.openFileDescriptor(uri, "r");
			}
			if (pfd == null) {
				return null;
			}
			if (options == null) {
				options = new BitmapFactory.Options();
			}
			FileDescriptor fd = pfd.getFileDescriptor();
			// The bounds pass fills outWidth and outHeight without allocating pixels;
			// computeSampleSize needs them.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd, null, options);
			// -1 in either dimension means the bounds pass could not read the image header.
			if (options.outWidth == -1 || options.outHeight == -1) {
				return null;
			}
			options.inSampleSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return BitmapFactory.decodeFileDescriptor(fd, null, options);
		} catch (OutOfMemoryError e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// The descriptor is closed on every path, whether it was passed in or opened here, so
			// callers must not reuse it.
			if (pfd != null) {
				try {
					pfd.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		// Up to 8 the factor rounds up to a power of two (3 gives 4); above 8 it rounds up to a
		// multiple of 8 ((10+7)/8*8 = 16).
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// Example: 4000x3000 with a cap of 1,000,000 pixels gives ceil(sqrt(12)) = 4.
		int lowerBound = (maxNumOfPixels == UNCONSTRAINED) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		// Example: 4000x3000 with a minimum side of 500 gives min(8, 6) = 6.
		int upperBound = (minSideLength == UNCONSTRAINED) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		// If keeping the minimum side would break the pixel cap, the cap wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		if (maxNumOfPixels == UNCONSTRAINED && minSideLength == UNCONSTRAINED) {
			return 1;
		} else if (minSideLength == UNCONSTRAINED) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

}
