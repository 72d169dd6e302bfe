/*
 * Posts a message notification that reopens the last recorded activity, or the main tab screen
 * tagged with the splash fragment when none is recorded, and can later cancel the notifications it
 * posted. showMessageNotification builds the intent and notification and derives the ID from the
 * message text. showMessageNotificationLocal then sets the LED, sound and auto-cancel options,
 * records the ID in the static list and posts it. clearNotification cancels each recorded ID and
 * empties that list.
 */
package cn.valtafen.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.ui.fragment.AdSplashFragment_;

import java.util.ArrayList;
import java.util.zip.Adler32;

public class NotificationHelper {

	public static ArrayList<Integer> notificationIds = new ArrayList<Integer>();

	public static void showMessageNotification(Context context, String title,
			String msgContent, String orderId) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 新建Intent，启动上次的Activity或主界面
		Intent messageIntent = null;

		String lastActivity = App.LAST_ACTIVITY;
		if (!TextUtils.isEmpty(lastActivity)) {
			messageIntent = new Intent(Intent.ACTION_MAIN);
			messageIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			messageIntent.setComponent(new ComponentName(context
					.getPackageName(), lastActivity));

		} else {
			messageIntent = new Intent(context, MainTabActivity_.class);
			messageIntent.putExtra("intent_tag",AdSplashFragment_.class.getCanonicalName());
		}
		
		messageIntent
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = new Notification(R.drawable.logo, msgContent,
				System.currentTimeMillis());
		// Equal message texts give the same ID, so a repeated message replaces the earlier
		// notification rather than adding another.
		int notificationId = NotificationHelper.getNofiticationID(msgContent);
		// With request code 0 and FLAG_UPDATE_CURRENT, notifications whose intents match reuse one
		// PendingIntent, updated with the newest extras.
		PendingIntent appIntent = PendingIntent.getActivity(context, 0,
				messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, title, msgContent, appIntent);
		NotificationHelper.showMessageNotificationLocal(context,
				notificationManager, notification, notificationId);
	}

	private static void showMessageNotificationLocal(Context context,
			NotificationManager notificationManager, Notification notification,
			int notificationId) {

		notification.ledARGB = Color.GREEN;
		// 呼吸灯闪烁的控制
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// With these fixed values only the sound default is applied.
		boolean bPlaySound = true;
		boolean bVibrate = false;
		if (bPlaySound && bVibrate) {
			notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		} else if (bPlaySound) {
			notification.defaults = Notification.DEFAULT_SOUND;
		} else if (bVibrate) {
			notification.defaults = Notification.DEFAULT_VIBRATE;
		}

		if (notificationIds == null) {
			notificationIds = new ArrayList<Integer>();
		}
		notificationIds.add(notificationId);
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Null or empty text gives ID 0. Otherwise the Adler-32 checksum of the text's default-charset
	 * bytes is cast to int, and a negative result is replaced by its absolute value;
	 * Integer.MIN_VALUE stays negative because Math.abs cannot negate it.
	 */
	public static int getNofiticationID(String friend) {
		int nId = 0;
		if (TextUtils.isEmpty(friend)) {
			return nId;
		}

		Adler32 digest = new Adler32();
		digest.update(friend.getBytes());
		nId = (int) digest.getValue();
		if (nId < 0) {
			nId = Math.abs(nId);
		}
		if (nId < 0) {
			nId = Math.abs(nId);
		}
		return nId;
	}

	public static void clearNotification(Context context) {
		if (notificationIds == null || notificationIds.isEmpty()) {
			return;
		}
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Integer notificationId : notificationIds) {
			notificationManager.cancel(notificationId);
		}
		notificationIds.clear();
	}

}
