/*
 * Stand-in for the Alipay secure-payment client library's MobileSecurePayHelper
 * (cn.valtafen.pay.alipay.MobileSecurePayHelper, not in the project's sources), which checks that the
 * Alipay secure-payment app is installed. The stand-in MobileSecurePayer takes that app's place, so
 * the check passes; every payment then ends unpaid (see MobileSecurePayer).
 */
package cn.valtafen.pay.alipay;

import android.content.Context;

public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Context context) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
