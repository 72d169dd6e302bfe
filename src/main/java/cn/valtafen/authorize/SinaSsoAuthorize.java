/*
 * Logs in through the imported Weibo SSO SDK. authorize builds an SsoHandler from the app key and
 * redirect URL; on success the access token and expiry are posted with the common state, and the
 * reply goes to the shared login handler. Errors, cancellation and SDK exceptions show a long
 * toast and never call the completion listener. The handler is kept so authorizeCallBack can
 * forward activity results to it.
 */
package cn.valtafen.authorize;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.valtafen.R;
import cn.valtafen.net.HttpPost;
import cn.valtafen.util.AppUtils;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SinaSsoAuthorize extends Authorize {

	private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "http://www.app.example/m/weibo/success";

	/**
	 * Null before authorize, so results that arrive earlier are dropped.
	 */
	private SsoHandler mSsoHandler;

	public SinaSsoAuthorize(Activity activity, AuthCompleteListener completeListener) {
		super(activity, completeListener);
	}

	@Override
	public void authorize() {
		Weibo mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
		mSsoHandler = new SsoHandler(activity, mWeibo);
		mSsoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(final Bundle values) {
				new HttpPost(activity, R.string.dialog_login_wait){
					@Override
					protected void requestParams(
							ArrayList<NameValuePair> postParames) {
						// Unlike the QQ and Tencent Weibo flows, only token and expiry are sent
						// here, with no openid.
						String access_token = values.getString("access_token");
						String expires_in = values.getString("expires_in");
						
						postParames.add(new BasicNameValuePair("accessToken", access_token));
						postParames.add(new BasicNameValuePair("expireIn", expires_in));
						AppUtils.readState(postParames);
					}

					@Override
					protected void onHandleData(String data) {
						onHandleLoginData(data);
					}
					
				}.post("https://www.app.example/m/user/login_weibo_c");
			}

			@Override
			public void onError(WeiboDialogError e) {
				Toast.makeText(activity, "认证失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCancel() {
				Toast.makeText(activity, "认证取消", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onWeiboException(WeiboException e) {
				Toast.makeText(activity, "认证异常: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			
		});
		
	}

	@Override
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if(mSsoHandler != null){
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	

}
