/*
 * Logs in through a web page. authorize opens SyncLoginActivity for a result with the URL plus the
 * app's uuid and the sns value. On an OK result for request 6000, authorizeCallBack posts that
 * uuid and the returned snsId with the common state, and the reply goes to the shared login
 * handler.
 */
package cn.valtafen.authorize;

import android.app.Activity;
import android.content.Intent;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.my.ui.SyncLoginActivity;
import cn.valtafen.net.HttpPost;
import cn.valtafen.util.AppUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WebAuthorize extends Authorize {

	/**
	 * Request code that identifies this flow's result; any other code, or a result that is not OK,
	 * is ignored.
	 */
	public static final int WEB_AUTHORIZE_CODE = 6000;
	private String url;
	private int sns;

	public WebAuthorize(Activity activity, AuthCompleteListener completeListener, String url, int sns) {
		super(activity, completeListener);
		this.url = url;
		this.sns = sns;
	}

	@Override
	public void authorize() {
		Activity activity = this.activity;
		Intent intent = new Intent(activity, SyncLoginActivity.class);
		// The uuid is appended directly, with no separator added here.
		intent.putExtra("url", url + App.getInstance().getUuid());
		intent.putExtra("sns", sns);
		activity.startActivityForResult(intent, WEB_AUTHORIZE_CODE);
	}

	@Override
	public void authorizeCallBack(int requestCode, int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == WEB_AUTHORIZE_CODE){
			new HttpPost(activity, R.string.dialog_login_wait){
				@Override
				protected void requestParams(
						ArrayList<NameValuePair> postParames) {
					postParames.add(new BasicNameValuePair("uuid", App.getInstance().getUuid()));
					// snsId is 0 when the result Intent is null or lacks the extra.
					postParames.add(new BasicNameValuePair("snsId", String.valueOf(data != null ? data.getIntExtra("snsId", 0) : 0)));
					
					AppUtils.readState(postParames);
				}
				
				@Override
				protected void onHandleData(String data) {
					onHandleLoginData(data);
				}
			}.post("https://www.app.example/m/user/login/uuid");
		}
	}

}
