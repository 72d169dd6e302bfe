/*
 * Image helpers: sampled decoding from files, resources, assets, byte arrays and HTTP, a centre
 * crop, matrix centring, and MediaStore queries. Every decode first runs a bounds-only pass, then
 * picks a power-of-two inSampleSize from calculateInSampleSize, then decodes for real. The HTTP
 * and asset paths first read the whole stream into memory through readAll. Most failures give null
 * rather than throwing.
 */
package cn.valtafen.image.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片解码、缩放和媒体库查询
 */
public class BitmapUtils {

	/** 剪切（铺满）或适应 */
	public static enum ScalingLogic {
		CROP, FIT
	}

	private static final int TIMEOUT = 20000;

	/**
	 * 保持两边都不小于要求尺寸的最大的2的幂
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Non-positive requested sizes give 1, a full-size decode.
		if (reqWidth > 0 && reqHeight > 0) {
			// Example: 4000x3000 with a 1000x1000 request: 2 passes (2000 and 1500), 4 fails (750
			// < 1000), so the factor is 2.
			while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		// A null path or a path that is not a regular file returns null without decoding.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A bounds pass that cannot read the image leaves outWidth at 0 or below.
		if (options.outWidth <= 0) {
			return null;
		}
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// No failure check here; an undecodable resource reaches the second decode as is.
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static Bitmap decodeSampledBitmapFromAssets(Resources res, String assetPath, int reqWidth, int reqHeight) {
		try {
			// The whole asset is read into memory and readAll closes the stream; an IOException
			// gives null.
			return decodeSampledBitmapFromBytes(readAll(res.getAssets().open(assetPath)), reqWidth, reqHeight);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 下载并解码；相对或错误的地址返回 null
	 */
	public static Bitmap decodeSampledBitmapFromHTTP(String url, int reqWidth, int reqHeight) {
		// A failed fetch gives null bytes, which decodeSampledBitmapFromBytes turns into null.
		return decodeSampledBitmapFromBytes(returnByte(url), reqWidth, reqHeight);
	}

	/**
	 * 下载并解码，crop 为 true 时剪切成 width x height
	 */
	public static Bitmap decodeSampledBitmapFromURL(String url, int width, int height, boolean crop) {
		Bitmap bitmap = decodeSampledBitmapFromHTTP(url, width, height);
		// Decoding only samples to at least the requested size, so the crop brings it to exactly
		// width x height.
		return crop && bitmap != null ? cropBitmap(bitmap, width, height) : bitmap;
	}

	private static Bitmap decodeSampledBitmapFromBytes(byte[] data, int reqWidth, int reqHeight) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0) {
			return null;
		}
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * HTTP GET 的内容，失败时 null
	 */
	public static byte[] returnByte(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status other than 200 gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			// 相对路径、错误地址或网络错误
			return null;
		} finally {
			// Disconnects on every path, after the body has been read fully.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Takes ownership of the stream and always closes it, even if a read fails.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * 解码后缩放并居中剪切成 width x height
	 */
	public static Bitmap crop(String path, int width, int height) {
		Bitmap bitmap = decodeSampledBitmapFromFile(path, width, height);
		return bitmap != null ? cropBitmap(bitmap, width, height) : null;
	}

	private static Bitmap cropBitmap(Bitmap src, int width, int height) {
		// The source comes back unchanged when the target is not positive or already matches.
		if (width <= 0 || height <= 0 || (src.getWidth() == width && src.getHeight() == height)) {
			return src;
		}
		// Example: 800x600 to 200x200: scale = max(0.25, 0.333) = 0.333, so a 600x600 region at
		// (100, 0) is scaled down to 200x200.
		float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
		float srcW = width / scale;
		float srcH = height / scale;
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		Bitmap result = Bitmap.createBitmap(src, (int) ((src.getWidth() - srcW) / 2), (int) ((src.getHeight() - srcH) / 2),
				Math.max(1, Math.min(src.getWidth(), Math.round(srcW))), Math.max(1, Math.min(src.getHeight(), Math.round(srcH))), m, true);
		// The source is recycled whenever a new bitmap was made, so callers must not use it
		// afterwards.
		if (result != src) {
			src.recycle();
		}
		return result;
	}

	/**
	 * 把矩阵变换后的图片移到视图中央
	 */
	public static void center(Matrix m, int bmWidth, int bmHeight, int viewWidth, int viewHeight) {
		RectF rect = new RectF(0, 0, bmWidth, bmHeight);
		m.mapRect(rect);
		// Moves the mapped bitmap's centre onto the view's centre, even when that leaves gaps or
		// overflow on both sides.
		m.postTranslate(viewWidth / 2f - rect.centerX(), viewHeight / 2f - rect.centerY());
	}

	/**
	 * 适应模式：比视图小的一边居中，比视图大的一边不留空白
	 */
	public static void centerMatrix(Matrix m, int bmWidth, int bmHeight, int viewWidth, int viewHeight) {
		RectF rect = new RectF(0, 0, bmWidth, bmHeight);
		m.mapRect(rect);
		// Each axis is adjusted on its own through offset.
		m.postTranslate(offset(rect.left, rect.right, viewWidth), offset(rect.top, rect.bottom, viewHeight));
	}

	private static float offset(float start, float end, int size) {
		float length = end - start;
		// Example: content 0..500 in a 1000 view gives (1000-500)/2 - 0 = 250, which centres it.
		if (length < size) {
			return (size - length) / 2 - start;
		}
		// Larger content is shifted so that no gap shows: start 100 gives -100; start -600 and end
		// 900 in 1000 gives +100.
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	public static void gc() {
		// Only a request; the runtime may ignore it.
		System.gc();
	}

	/**
	 * 媒体库里的全部图片（_ID, DATA, DATE_ADDED），失败时 null
	 */
	public static Cursor queryImages(Context context) {
		try {
			// Newest first; the caller owns the cursor and must close it.
			return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED },
					null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String queryImagePathById(Context context, int id) {
		Cursor cursor = null;
		try {
			// The id is bound as a selection argument, and the cursor is closed in finally
			// whatever the outcome.
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media._ID + " = ?",
					new String[] { String.valueOf(id) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 旧系统的隐藏字段 inNativeAlloc，没有时忽略
	 */
	public static void setInNativeAllocTrue(BitmapFactory.Options options) {
		try {
			// Any reflection failure is swallowed, leaving the options as they were.
			BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(options, true);
		} catch (Exception e) {
			// 新系统没有这个字段
		}
	}

}
