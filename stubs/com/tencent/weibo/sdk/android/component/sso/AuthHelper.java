/*
 * Stand-in for the Tencent Weibo Android SDK's com.tencent.weibo.sdk.android.component.sso.AuthHelper
 * (the SDK is not served by any registry). The real helper hands the sign-in to the Tencent Weibo app
 * and passes its answer to the registered listener. This one acts as if the user agreed: auth gives
 * the listener, on the main thread, a fresh token and the openid and name of the device's account,
 * which it derives from the app key and the device's ANDROID_ID (the same device signs in as the same
 * account each time).
 */
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;

public class AuthHelper {

	/** Lifetime of a token in seconds. */
	private static final long EXPIRES_IN = 604800;

	private static long appKey;
	private static OnAuthListener listener;

	public static synchronized void register(Context context, long appKey, String appSecret, OnAuthListener listener) {
		AuthHelper.appKey = appKey;
		AuthHelper.listener = listener;
	}

	public static synchronized void unregister(Context context) {
		listener = null;
	}

	/**
	 * @return false when no listener is registered, else true: the listener gets the answer
	 */
	public static synchronized boolean auth(Context context, String url) {
		final OnAuthListener authListener = listener;
		if (authListener == null) {
			return false;
		}
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final WeiboToken token = new WeiboToken();
		token.openID = UUID.nameUUIDFromBytes(("qqweibo:" + appKey + ":" + device).getBytes()).toString().replace("-", "");
		token.accessToken = UUID.randomUUID().toString().replace("-", "");
		token.omasKey = UUID.randomUUID().toString().replace("-", "");
		token.expiresIn = EXPIRES_IN;
		final String name = "qqweibo_" + token.openID.substring(0, 8);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				authListener.onAuthPassed(name, token);
			}
		});
		return true;
	}
}
