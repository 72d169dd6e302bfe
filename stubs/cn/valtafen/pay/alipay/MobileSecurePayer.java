/*
 * Stand-in for the Alipay secure-payment client library's MobileSecurePayer
 * (cn.valtafen.pay.alipay.MobileSecurePayer, not in the project's sources), the client of the Alipay
 * app. No payment can be made here, so it always answers unpaid: the callback gets the result string
 * of a payment the user left (resultStatus 6001), never the paid status 9000.
 */
package cn.valtafen.pay.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {

	private static final String RESULT_UNPAID = "resultStatus={6001};memo={支付未完成};result={}";

	/**
	 * @return true: the payment was handed on; the answer comes to callback as message what, its obj
	 *         the result string
	 */
	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		callback.obtainMessage(what, RESULT_UNPAID).sendToTarget();
		return true;
	}
}
