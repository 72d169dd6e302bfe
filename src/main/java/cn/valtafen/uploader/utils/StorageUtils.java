/*
 * Reports whether external storage is mounted and how many bytes are free there, checked against a
 * 10 MB floor; FILE_ROOT is resolved once, when the class is first loaded.
 */
package cn.valtafen.uploader.utils;

import android.os.Environment;
import android.os.StatFs;

import cn.valtafen.util.IOUtils;

/**
 * Class for accessing the device storage.
 */
public class StorageUtils {
	private static final long LOW_STORAGE_THRESHOLD = 10 * 1024 * 1024; // 10 MB

    public static boolean isSdCardWrittenable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static final String FILE_ROOT = IOUtils.getFolder("/build").getAbsolutePath();

	// Returns the available storage in SD card, or 0 if it cannot be read.
	public static long getAvailableStorage() {
		String storageDirectory = Environment.getExternalStorageDirectory().toString();
		long size = 0l;
		try {
			StatFs stat = new StatFs(storageDirectory);
			// The block count is widened to long before the multiply so large totals do not
			// overflow int; a RuntimeException from StatFs leaves size at 0, which
			// checkAvailableStorage treats as low space.
			size =  (long) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (RuntimeException ex) {
		}
		return size;
	}

	public static boolean checkAvailableStorage() {
		return getAvailableStorage() >= LOW_STORAGE_THRESHOLD;
	}

	public static boolean isSDCardPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
