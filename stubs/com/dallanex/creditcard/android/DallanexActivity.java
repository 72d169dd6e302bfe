/*
 * Stand-in for the card-payment SDK's screen com.dallanex.creditcard.android.DallanexActivity (the SDK
 * is not served by any registry). No payment can be made here, so it always answers unpaid: it
 * finishes at once with result code 88888 and a result code other than the paid "0000".
 */
package com.dallanex.creditcard.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DallanexActivity extends Activity {

	private static final int RESULT_PAY = 88888;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("umpResultCode", "0001");
		data.putExtra("umpResultMessage", "未支付");
		setResult(RESULT_PAY, data);
		finish();
	}
}
