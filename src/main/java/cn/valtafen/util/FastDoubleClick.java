/*
 * Treats a call as a double click when it comes under 500 ms after the last accepted call;
 * rejected calls don't reset that time.
 */
package cn.valtafen.util;

/**
 * 防止连续点击
 */
public class FastDoubleClick {

	private static final long INTERVAL = 500;

	private static long lastClickTime;

	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

}
