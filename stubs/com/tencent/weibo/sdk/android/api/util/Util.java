/*
 * Stand-in for the Tencent Weibo Android SDK's com.tencent.weibo.sdk.android.api.util.Util (the SDK is
 * not served by any registry): the SDK's configuration, the app key (a number) and its secret.
 */
package com.tencent.weibo.sdk.android.api.util;

import java.util.Properties;

public class Util {

	public static Properties getConfig() {
		Properties config = new Properties();
		config.setProperty("APP_KEY", "100000000");
		config.setProperty("APP_KEY_SEC", "YOUR_TENCENT_WEIBO_APP_SECRET");
		return config;
	}
}
