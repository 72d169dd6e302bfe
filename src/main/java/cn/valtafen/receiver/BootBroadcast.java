/*
 * On each broadcast, logs in a local user who is missing or unbound through a simple-login
 * request. It then arms a repeating wakeup alarm that sends ValtaFenPushReceiver's alarm action
 * every 90 seconds. The login step needs an App instance, but the alarm is set even when there is
 * none.
 */
package cn.valtafen.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import cn.valtafen.App;
import cn.valtafen.my.entity.User;
import cn.valtafen.net.HttpPost;
import cn.valtafen.util.AppUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * 启动广播：未绑定的本地用户进行简单登录，并设定推送的重复定时器
 */
public class BootBroadcast extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("TEST", "BootBroadcast: " + action);
		App system = App.getInstance();
		if (system != null) {
			User localUser = system.getUser_2();
			if (localUser == null || !localUser.hasBind()) {
				HttpPost ip = new HttpPost() {
					@Override
					protected void requestParams(ArrayList<NameValuePair> params) {
						AppUtils.readState(params);
					}

					@Override
					protected void onHandleData(String data) {
						User user = new User();
						user.setJson(data);
						// A successful reply replaces the stored user; a failed one leaves the
						// current user as it is.
						if (user.isSuccess()) {
							App system = App.getInstance();
							system.removeUser();
							system.setUser(user);
						} else if (user.hasMessage()) {
						}
					}
				};
				ip.post("https://www.app-service.example/m/user/simple_login");
			}
		}
		// 设定一个立即开始的重复定时器
		Intent i = new Intent(context, ValtaFenPushReceiver.class);
		i.setAction(ValtaFenPushReceiver.ACTION_ALARM);
		// The same context, request code and intent yield the same PendingIntent, so each new
		// broadcast re-arms one alarm instead of adding another.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// 90秒一个周期，不停的发送广播 and ELAPSED_REALTIME_WAKEUP
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 90 * 1000, sender);
	}
}
