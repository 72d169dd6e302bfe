/*
 * Stand-in for the Tencent open SDK's com.tencent.tauth.UiError (the SDK version the app calls is not
 * served by any registry): why a QQ sign-in failed.
 */
package com.tencent.tauth;

public class UiError {

	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
