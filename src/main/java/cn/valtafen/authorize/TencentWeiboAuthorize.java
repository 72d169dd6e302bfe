/*
 * Logs in through the Tencent Weibo SSO helper. authorize reads the app key and secret from the
 * SDK config, registers a listener, then starts authorization. Not installed and version mismatch
 * report -1 and -2 to the completion listener, and a failure shows a toast with the error and
 * code. On success the token, expiry, openid, openkey and name are posted with the common state.
 * The listener is unregistered in every outcome; on success, only after the reply is handled.
 */
package cn.valtafen.authorize;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import cn.valtafen.R;
import cn.valtafen.net.HttpPost;
import cn.valtafen.util.AppUtils;

import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TencentWeiboAuthorize extends Authorize {
	public TencentWeiboAuthorize(Activity activity, AuthCompleteListener completeListener) {
		super(activity, completeListener);
	}

	@Override
	public void authorize() {
		// Long.valueOf throws NumberFormatException when APP_KEY is missing or not numeric, so
		// registration and authorization never start.
		long appKey = Long.valueOf(Util.getConfig().getProperty("APP_KEY"));
		String secretKey = Util.getConfig().getProperty("APP_KEY_SEC");
		auth(appKey, secretKey);
	}

	/**
	 * Only the base no-op runs; this flow gets its outcome through the registered listener.
	 */
	@Override
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		super.authorizeCallBack(requestCode, resultCode, data);
	}

	private void auth(long appKey, String secretKey) {
		// The same activity given to register, captured for the callbacks to toast with and to
		// unregister.
		final Activity activity = this.activity;
		AuthHelper.register(this.activity, appKey, secretKey, new OnAuthListener() {

			@Override
			public void onWeiBoNotInstalled() {
				if (completeListener != null) {
					completeListener.onComplete(-1);
				}
				AuthHelper.unregister(activity);
			}

			@Override
			public void onWeiboVersionMisMatch() {
				if (completeListener != null) {
					completeListener.onComplete(-2);
				}
				AuthHelper.unregister(activity);
			}

			@Override
			public void onAuthFail(int result, String err) {
				AuthHelper.unregister(activity);
				// The completion listener is not told of this failure; only the toast reports it.
				Toast.makeText(activity, "授权错误：" + err + "(" + result + ")", 1000).show();
			}

			@Override
			public void onAuthPassed(final String name, final WeiboToken token) {
				new HttpPost(activity, R.string.dialog_login_wait){
					@Override
					protected void requestParams(
							ArrayList<NameValuePair> postParames) {
						postParames.add(new BasicNameValuePair("accessToken", token.accessToken));
						postParames.add(new BasicNameValuePair("expireIn", String.valueOf(token.expiresIn)));
						postParames.add(new BasicNameValuePair("openid", token.openID));
						postParames.add(new BasicNameValuePair("openkey", token.omasKey));
						postParames.add(new BasicNameValuePair("name", name));
						
						AppUtils.readState(postParames);
					}

					@Override
					protected void onHandleData(String data) {
						onHandleLoginData(data);
						// Unregistering waits until the server reply has been handled, so the
						// registration stays in place for the whole request.
						AuthHelper.unregister(activity);
					}
				}.post("https://www.app.example/m/user/login_qqweibo_c");
			}
		});
		// Started only after register has installed the listener.
		AuthHelper.auth(activity, "");
	}
}
