/*
 * Routes broadcasts to ValtaFenPushService. The alarm action starts the service with no action.
 * The disconnect action and any connectivity change both start it with the service's disconnection
 * action, and all other actions are ignored.
 */
package cn.valtafen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.valtafen.service.ValtaFenPushService;

/**
 * 用以接受心跳变化的广播
 *
 */
public class ValtaFenPushReceiver extends BroadcastReceiver {
	
	private static final String TAG = "ValtaFenPushReceiver";
	
	/**
	 * Must match the action that BootBroadcast puts on its repeating alarm intent.
	 */
	public static final String ACTION_ALARM = "cn.valtafen.receiver.ValtaFenPushReceiver.alarm";
	public static final String ACTION_DISCONNECTION = "cn.valtafen.receiver.ValtaFenPushReceiver.disconnect";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		log("action: " + action);
		
		if (ACTION_ALARM.equals(action)) {
			Intent i = new Intent();
			i.setClass(context, ValtaFenPushService.class);
			context.startService(i);
			
		} else if (ACTION_DISCONNECTION.equals(action)) {
			Intent i = new Intent();
			i.setClass(context, ValtaFenPushService.class);
			i.setAction(ValtaFenPushService.ACTION_DISCONNECTION);
			context.startService(i);
			
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			
			// A network change is handled the same way as an explicit disconnect.
			Intent i = new Intent();
			i.setClass(context, ValtaFenPushService.class);
			i.setAction(ValtaFenPushService.ACTION_DISCONNECTION);
			context.startService(i);
		}
	}
	
	private void log(String log) {
	}
}
