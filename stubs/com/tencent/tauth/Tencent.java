/*
 * Stand-in for the Tencent open SDK's com.tencent.tauth.Tencent (the SDK version the app calls is not
 * served by any registry). The real SDK hands the sign-in to mobile QQ and reads its answer in
 * onActivityResult. This one acts as if the user agreed: it gives the listener, on the main thread, a
 * fresh access token and the openid of the device's QQ account, which it derives from the app id and
 * the device's ANDROID_ID (so the same device signs in as the same account each time).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	/** Lifetime of a token in seconds. */
	private static final long EXPIRES_IN = 7776000;

	private final String appId;
	private final Context context;

	private Tencent(String appId, Context context) {
		this.appId = appId;
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	/**
	 * @return 0: the sign-in has started; the listener gets its answer
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String openid = UUID.nameUUIDFromBytes(("qq:" + appId + ":" + device).getBytes()).toString()
				.replace("-", "").toUpperCase(Locale.US);
		final String token = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject response = new JSONObject();
				try {
					response.put("access_token", token);
					response.put("expires_in", EXPIRES_IN);
					response.put("openid", openid);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
					return;
				}
				listener.onComplete(response);
			}
		});
		return 0;
	}

	/**
	 * No QQ screen was started, so no activity result belongs to this SDK.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
