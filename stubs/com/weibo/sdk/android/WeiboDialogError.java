/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.WeiboDialogError (the SDK is not
 * served by any registry): an error of the sign-in page.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
