/*
 * A discount entry parsed from JSON. It holds an id, a discount value and the keyIds of the
 * subjects the discount applies to.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务方案打折
 */
public class SubjectDiscount extends BasicEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private String discountId;
	private int discount; // 折扣率(95)
	private ArrayList<String> subjectKeyIds; // 被打折的subject列表

	@Override
	protected void setJson(JSONObject json) throws NullPointerException,
			JSONException {
		super.setJson(json);
		// The list is created fresh on every parse. A missing or null subjectKeyIds therefore
		// gives an empty list, not null, and a repeat parse replaces the old ids.
		subjectKeyIds = new ArrayList<String>();
		if (!json.isNull("subjectKeyIds")) {
			JSONArray array = getJSONArray("subjectKeyIds");
			for (int i = 0; i < array.length(); i++) {
				subjectKeyIds.add(array.getString(i));
			}
		}
		// The discount value is stored exactly as read; no conversion to a fraction happens in
		// this class.
		discount = getInt("discount");
		discountId = getString("discountId");
	}

	public String getDiscountId() {
		return discountId;
	}

	public void setDiscountId(String discountId) {
		this.discountId = discountId;
	}

	public ArrayList<String> getSubjectKeyIds() {
		return subjectKeyIds;
	}

	public void setSubjectKeyIds(ArrayList<String> subjectKeyIds) {
		this.subjectKeyIds = subjectKeyIds;
	}

	public int getDiscount() {
		return discount;
	}

	public void setDiscount(int discount) {
		this.discount = discount;
	}

}
