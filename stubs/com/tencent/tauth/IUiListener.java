/*
 * Stand-in for the Tencent open SDK's com.tencent.tauth.IUiListener (the SDK version the app calls is
 * not served by any registry): the callbacks of a QQ sign-in.
 */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	/**
	 * @param response "access_token", "expires_in" (seconds) and "openid"
	 */
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
