/*
 * Holds one free-shipping rule read from JSON; setJson copies only the integer payables field
 * after the BasicEntity base has processed the object.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeShipping extends BasicEntity {

	private static final long serialVersionUID = 1L;
	
	private int payables;

	@Override
	protected void setJson(JSONObject json) throws NullPointerException,
			JSONException {
		super.setJson(json);
		payables = getInt("payables");
	}

	public int getPayables() {
		return payables;
	}

	public void setPayables(int payables) {
		this.payables = payables;
	}

}
