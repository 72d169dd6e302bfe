/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.WeiboAuthListener (the SDK is not
 * served by any registry): the callbacks of a sign-in.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	/**
	 * @param values "access_token" and "expires_in" (seconds), both as strings
	 */
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
