/*
 * Holds one gift offer read from JSON: buy and free counts, a subject key id and name, a count and
 * a total fee, plus a unit word chosen from the subject type.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class Gift extends BasicEntity {

	private static final long serialVersionUID = -1000988089536021913L;
	
	private int buy;
	
	private int free;
	
	private String subjectKeyId;
	
	private int count;
	
	private int totalFee;
	
	private String subjectName;

	@Override
	protected void setJson(JSONObject json) throws NullPointerException,
			JSONException {
		super.setJson(json);
		buy = getInt("buy");
		free = getInt("free");
		subjectKeyId = getString("subjectKeyId");
		count = getInt("count");
		totalFee = getInt("totalFee");
		// Read from the JSON key "name", not "subjectName".
		subjectName = getString("name");
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getTotalFee() {
		return totalFee;
	}

	public void setTotalFee(int totalFee) {
		this.totalFee = totalFee;
	}

	public String getSubjectName() {
		// Strips carriage returns when read; the stored value keeps them.
		return subjectName != null ? subjectName.replaceAll("\r", "") : subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public int getBuy() {
		return buy;
	}

	public void setBuy(int buy) {
		this.buy = buy;
	}

	public int getFree() {
		return free;
	}

	public void setFree(int free) {
		this.free = free;
	}

	public String getSubjectKeyId() {
		return subjectKeyId;
	}

	public void setSubjectKeyId(String subjectKeyId) {
		this.subjectKeyId = subjectKeyId;
	}
	
	/**
	 * Returns 件 when there is no subject. Otherwise it parses the key id as an integer and returns
	 * 套 for lomo types, 本 for album types and 件 for all others. A non-numeric key id throws
	 * NumberFormatException.
	 */
	public String unit() {
		String s;
		if (subjectKeyId == null) {
			s = "件";
		} else {
			Integer type = Integer.parseInt(subjectKeyId);
			s = Templates.isLomo(type) ? "套" : (Templates.isAlbum(type)? "本" : "件");
		}
		return s;
	}

}
