package cn.valtafen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.valtafen.App;

/**
 * Screen off sends the app to the background. Screen on and unlock change nothing: the activity in
 * front calls App.appResume() in its onResume.
 */
public class ScreenBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			App.running = false;
		}
	}
}
