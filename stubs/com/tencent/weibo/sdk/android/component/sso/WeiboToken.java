/*
 * Stand-in for the Tencent Weibo Android SDK's com.tencent.weibo.sdk.android.component.sso.WeiboToken
 * (the SDK is not served by any registry): the token of a passed sign-in.
 */
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {

	public String accessToken;
	/** Seconds. */
	public long expiresIn;
	public String openID;
	public String omasKey;
}
