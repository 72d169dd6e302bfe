/*
 * A background thread asks the server for the first-purchase-free offer and stores the result, or
 * null, on the App singleton. A null response, a network failure or a parse failure leaves the
 * stored value as it was. Any other answer without an offer clears it.
 */
package cn.valtafen.task;

import cn.valtafen.App;
import cn.valtafen.HTTP;
import cn.valtafen.build.entity.FirstFreeSubject;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.util.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷新“第一次买书免费”的优惠
 */
public class FirstFreeSubjectTask extends Thread {

	@Override
	public void run() {
		try {
			String response = HttpClientConnect.doPost(HTTP.ORDER_GET_FREE_V2, AppUtils.getHttpParamsNeed());
			if (response == null) {
				return;
			}
			JSONObject json = new JSONObject(response);
			FirstFreeSubject firstFreeSubject = null;
			// Only code 200 with a non-null "firstFreeSubject" object builds an offer. For
			// example, code 500 stores null.
			if (json.optInt("code") == 200 && !json.isNull("firstFreeSubject")) {
				firstFreeSubject = new FirstFreeSubject();
				firstFreeSubject.setJson(json.getJSONObject("firstFreeSubject").toString());
			}
			App.getInstance().setFirstFreeSubject(firstFreeSubject);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
