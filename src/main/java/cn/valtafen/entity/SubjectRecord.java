/*
 * Number of makers for one business and group, parsed from JSON; keyId and count stay strings, for
 * example "005".
 */
package cn.valtafen.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个业务（分类）的制作人数
 */
public class SubjectRecord extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private String keyId;// 业务 "005"
	private int groupId;// 分类
	private String count;

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		keyId = getString("keyId");
		groupId = getInt("groupId");
		count = getString("count");
	}

	public String getKeyId() {
		return keyId;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getCount() {
		return count;
	}

}
