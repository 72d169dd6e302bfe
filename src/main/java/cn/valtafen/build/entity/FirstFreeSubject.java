/*
 * Read-only description of the first-order free offer: setJson loads which business keyIds
 * qualify, the page cap, the per-page fee in fen, the discount rate and the texts shown, and
 * callers only read them back through getters. Nothing here computes a price; it only carries the
 * numbers.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第一次买书免费的优惠
 */
public class FirstFreeSubject extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private ArrayList<String> subjectKeyIds = new ArrayList<String>();// 可免费的业务
	private int maxPage;// 最多免费页数
	private int fee;// 每页价格（分）
	private int discount;// 折扣率
	private String name;
	private String description;// 价格后的说明，可含一个 %d
	private String adInfo;// 产品页提示

	public FirstFreeSubject() {
	}

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		// A new list each time, so a second setJson replaces the keyIds rather than adding to
		// them; a missing array leaves it empty.
		subjectKeyIds = new ArrayList<String>();
		JSONArray array = getJSONArray("subjectKeyIds");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				subjectKeyIds.add(array.getString(i));
			}
		}
		maxPage = getInt("maxPage");
		fee = getInt("fee");
		discount = getInt("discount");
		name = getString("name");
		description = getString("description");
		adInfo = getString("adInfo");
	}

	public ArrayList<String> getSubjectKeyIds() {
		return subjectKeyIds;
	}

	public int getMaxPage() {
		return maxPage;
	}

	public int getFee() {
		return fee;
	}

	public int getDiscount() {
		return discount;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getAdInfo() {
		return adInfo;
	}

}
