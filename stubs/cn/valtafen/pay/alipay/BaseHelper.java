/*
 * Stand-in for the helper class shipped with the Alipay secure-payment client library
 * (cn.valtafen.pay.alipay.BaseHelper, not in the project's sources): the small helpers the payment
 * screens call.
 */
package cn.valtafen.pay.alipay;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public class BaseHelper {

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	public static void log(String tag, String info) {
		Log.d(tag, info);
	}
}
