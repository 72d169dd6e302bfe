/*
 * Logs in without credentials by posting only the common state parameters to the simple-login
 * endpoint. The reply goes to the shared login handler with messages off, so neither success nor
 * failure shows a toast.
 */
package cn.valtafen.authorize;

import android.app.Activity;

import cn.valtafen.net.HttpPost;
import cn.valtafen.util.AppUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class AnonymousAuthorize extends Authorize {

	public AnonymousAuthorize(Activity activity, AuthCompleteListener completeListener) {
		super(activity,completeListener);
	}

	@Override
	public void authorize() {

		new HttpPost(activity){
			@Override
			protected void requestParams(ArrayList<NameValuePair> postParames) {
				// 追加公共参数
				AppUtils.readState(postParames);
			}

			@Override
			protected void onHandleData(String data) {
				onHandleLoginData(data, false);
			}
		}.post("https://www.app.example/m/user/simple_login");
		
	}
}
