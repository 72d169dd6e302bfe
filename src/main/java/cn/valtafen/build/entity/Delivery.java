/*
 * Holds one delivery option read from JSON: a key id string, the postage fee as an int and a
 * display name. setJson copies these three fields after the BasicEntity base has processed the
 * object, and plain setters allow changing them later.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class Delivery extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private String keyId;

	private int postFee;
	
	private String name;

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		setKeyId(getString("keyId"));
		setPostFee(getInt("postFee"));
		setName(getString("name"));
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public int getPostFee() {
		return postFee;
	}

	public void setPostFee(int postFee) {
		this.postFee = postFee;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
