/*
 * Stand-in for the Tencent Weibo Android SDK's com.tencent.weibo.sdk.android.component.sso.OnAuthListener
 * (the SDK is not served by any registry): the callbacks of a Tencent Weibo sign-in.
 */
package com.tencent.weibo.sdk.android.component.sso;

public interface OnAuthListener {

	void onWeiBoNotInstalled();

	void onWeiboVersionMisMatch();

	void onAuthFail(int result, String err);

	void onAuthPassed(String name, WeiboToken token);
}
