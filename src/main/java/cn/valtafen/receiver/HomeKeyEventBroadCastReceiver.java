package cn.valtafen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.valtafen.App;

/**
 * Home key or recent apps: the app goes to the background until the next onResume calls
 * App.appResume().
 */
public class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {

	static final String SYSTEM_REASON = "reason";
	static final String SYSTEM_HOME_KEY = "homekey";
	static final String SYSTEM_RECENT_APPS = "recentapps";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
			String reason = intent.getStringExtra(SYSTEM_REASON);
			if (SYSTEM_HOME_KEY.equals(reason) || SYSTEM_RECENT_APPS.equals(reason)) {
				App.running = false;
			}
		}
	}
}
