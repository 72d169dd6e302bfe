/*
 * Holds one order's shipment, the courier name and the tracking number. setJson hands the JSON to
 * BasicEntity first, then reads "name" and "number" through its getString.
 */
package cn.valtafen.my.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单物流：快递公司和运单号
 */
public class Logistic extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private String name;// 快递公司
	private String number;// 运单号

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		name = getString("name");
		number = getString("number");
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

}
