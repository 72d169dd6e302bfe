/*
 * Base for the login providers. Each subclass starts its own flow in authorize, receives activity
 * results through authorizeCallBack and sends the server reply to onHandleLoginData. On success
 * that handler makes the parsed user the current one on App, reports 200 to the listener and sends
 * the disconnection action to the push service.
 */
package cn.valtafen.authorize;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.my.entity.User;
import cn.valtafen.service.ValtaFenPushService;

public abstract class Authorize {
	protected Activity activity;
	protected AuthCompleteListener completeListener;

	public Authorize(Activity activity, AuthCompleteListener completeListener) {
		this.activity = activity;
		this.completeListener = completeListener;
	}
	
	public abstract void authorize();

	/**
	 * No-op by default. Callers can pass any activity result here; overriding flows act only on
	 * results they recognise.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	public interface AuthCompleteListener {
		void onComplete(int result);
	}

	public boolean onHandleLoginData(String data){
		return onHandleLoginData(data, true);
	}
	
	/**
	 * Returns true only when the parsed User reports success. A failed reply leaves the current
	 * user unchanged, skips the listener, and shows the server message only if one exists and
	 * showmsg is true.
	 */
	public boolean onHandleLoginData(String data, boolean showmsg) {
		boolean rlt = false;
		User user = new User();
		user.setJson(data);
		if (user.isSuccess()) {
			App app = App.getInstance();
			app.removeUser();
			app.setUser(user);
			
			if(showmsg){
				Toast.makeText(activity, R.string.login_succ,
						Toast.LENGTH_SHORT).show();
			}
			if (completeListener != null) {
				completeListener.onComplete(200);
			}
			rlt = true;
			
			// 重新连接
			Intent intent = new Intent();
			intent.setClass(App.getInstance(), ValtaFenPushService.class);
			intent.setAction(ValtaFenPushService.ACTION_DISCONNECTION);
			App.getInstance().startService(intent);
			
		} else if(user.hasMessage() && showmsg) {
			Toast.makeText(activity, user.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return rlt;
	}

}
