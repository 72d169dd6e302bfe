/*
 * Reads the active network from ConnectivityManager to tell whether a connection is up and what
 * type it is. A missing service or no active network counts as no network.
 */
package cn.valtafen.uploader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// An active network that is still connecting, or is disconnected, reports false.
		return info != null && info.isConnected();
	}

	/**
	 * 当前网络的类型（ConnectivityManager.TYPE_*），没有网络时 -1
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null ? info.getType() : -1;
	}

}
