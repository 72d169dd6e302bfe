/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.Weibo (the SDK is not served by any
 * registry). Holds the app key that SsoHandler signs in with.
 */
package com.weibo.sdk.android;

public class Weibo {

	private static Weibo instance;

	private String appKey;

	private Weibo() {
	}

	/**
	 * One instance per process; each call sets the app key it signs in with. The redirect URL is
	 * only used by the web sign-in page, which this stand-in does not show.
	 */
	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		instance.appKey = appKey;
		return instance;
	}

	public String getAppKey() {
		return appKey;
	}
}
