/*
 * Writes each message to logcat and appends it, with a timestamp, as one line to the debug log
 * file that IOUtils places in the exception folder. The method is synchronized, so lines from
 * different threads don't interleave, and an I/O failure is only logged as a warning.
 */
package cn.valtafen.util;

import android.util.Log;

import cn.valtafen.Const;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 调试日志：写到 /exception/debug.log
 */
public class FileLog {

	private static final String TAG = "FileLog";

	public static synchronized void log(String msg) {
		Log.d(TAG, msg);
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(IOUtils.getFileByPath(Const.DIR_EXCEPTION, "debug", Const.SUFFIX_LOG), true));
			writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg);
			writer.close();
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

}
