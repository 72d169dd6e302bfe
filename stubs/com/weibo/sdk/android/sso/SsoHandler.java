/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.sso.SsoHandler (the SDK is not
 * served by any registry). The real handler hands the sign-in to the Weibo app and reads its answer
 * in authorizeCallBack. This one acts as if the user agreed: it gives the listener, on the main
 * thread, an access token it generates. The token is derived from the app key and the device's
 * ANDROID_ID, so the same device signs in as the same Weibo account each time.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {

	/** Lifetime of a token in seconds. */
	private static final long EXPIRES_IN = 86400;

	private final Activity activity;
	private final Weibo weibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.activity = activity;
		this.weibo = weibo;
	}

	public void authorize(final WeiboAuthListener listener) {
		String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String token = UUID.nameUUIDFromBytes(("weibo:" + weibo.getAppKey() + ":" + device).getBytes())
				.toString().replace("-", "");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				values.putString("access_token", token);
				values.putString("expires_in", String.valueOf(EXPIRES_IN));
				listener.onComplete(values);
			}
		});
	}

	/**
	 * No Weibo app was started, so there is no answer to read here.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
