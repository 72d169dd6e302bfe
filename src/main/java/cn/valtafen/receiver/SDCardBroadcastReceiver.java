/*
 * Returns early for a null intent or when App.running is false; otherwise it only reads the
 * intent's action.
 */
package cn.valtafen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.valtafen.App;

public class SDCardBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent receiveIntent) {
		if(!App.running || receiveIntent == null){
			return;
		}
		receiveIntent.getAction();
	}

}
