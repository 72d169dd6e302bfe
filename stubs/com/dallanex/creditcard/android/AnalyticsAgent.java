/*
 * Stand-in for the card-payment SDK's usage statistics agent com.dallanex.creditcard.android.AnalyticsAgent
 * (the SDK is not served by any registry). It records nothing remote: each call is only written to
 * the log.
 */
package com.dallanex.creditcard.android;

import android.content.Context;
import android.util.Log;

public class AnalyticsAgent {

	private static final String TAG = "AnalyticsAgent";

	private final String appKey;
	private final String terminalId;

	private AnalyticsAgent(String appKey, String terminalId) {
		this.appKey = appKey;
		this.terminalId = terminalId;
	}

	public static AnalyticsAgent init(Context context, String appKey, String terminalId) {
		return new AnalyticsAgent(appKey, terminalId);
	}

	public void start() {
		Log.d(TAG, "start " + appKey + " " + terminalId);
	}

	public static void onPageStart(Context context, Class<?> page) {
		Log.d(TAG, "page start " + page.getName());
	}

	public static void onPageEnd(Context context, Class<?> page) {
		Log.d(TAG, "page end " + page.getName());
	}

	public static void onEvent(Context context, Class<?> page, String eventId) {
		Log.d(TAG, "event " + eventId + " " + page.getName());
	}

	public static void onEventWithLabel(Context context, Class<?> page, String eventId, String label) {
		Log.d(TAG, "event " + eventId + " (" + label + ") " + page.getName());
	}

	public static void reportError(Context context, String error) {
		Log.d(TAG, "error " + error);
	}

	public static void reportErrorWithTag(Context context, String error, String tag) {
		Log.d(TAG, "error " + error + " (" + tag + ")");
	}

	public static void updateConfig(Context context) {
	}

	public static void sendData(Context context) {
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context);
	}
}
