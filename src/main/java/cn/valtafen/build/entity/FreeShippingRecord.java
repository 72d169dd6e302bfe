/*
 * Holds one free-shipping record read from JSON with two integers, payables and freeFee. setJson
 * copies both after the BasicEntity base has processed the object, and setters allow changing them
 * afterwards.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeShippingRecord extends BasicEntity {
	
	private static final long serialVersionUID = 1L;
	
	private int payables;
	private int freeFee;

	@Override
	protected void setJson(JSONObject json) throws NullPointerException,
			JSONException {
		super.setJson(json);
		freeFee = getInt("freeFee");
		payables = getInt("payables");
	}

	public int getPayables() {
		return payables;
	}

	public void setPayables(int payables) {
		this.payables = payables;
	}

	public int getFreeFee() {
		return freeFee;
	}

	public void setFreeFee(int freeFee) {
		this.freeFee = freeFee;
	}

}
