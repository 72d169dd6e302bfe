/*
 * An order line read from JSON, holding a name, a count, a page count, a cover, an optional fpdId,
 * an optional nested Subject and a discount. Getters and setters expose each field.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem extends BasicEntity {
	private static final long serialVersionUID = 1L;
	private String name;//相册名称
	private int count;//图片张数
	private int pageCount;//页数
	private String cover;//封面
	private Subject subject;//产品
	private String fpdId;
	private int discount; // in cent 用于与购物车的打折
	
	/**
	 * Runs the parent's setBasic first, then reads each field through the inherited getters. fpdId
	 * and subject are read only when json has them non-null, so otherwise they keep their previous
	 * value (null on a first parse). The other keys are read without that check.
	 */
	@Override
	protected void setBasic(JSONObject json) throws JSONException {
		super.setBasic(json);
		name = getString("name");
		count = getInt("count");
		pageCount = getInt("pageCount");
		if (!json.isNull("fpdId")) {
			fpdId = getString("fpdId");
		}
		cover = getString("cover");
		if (!json.isNull("subject")) {
			subject = new Subject();
			// The nested subject is passed on as text and parsed by Subject's own setJson.
			subject.setJson(getString("subject"));
		}
		discount = getInt("discount");
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public Subject getSubject() {
		return subject;
	}
	public void setSubject(Subject subject) {
		this.subject = subject;
	}
	public String getFpdId() {
		return fpdId;
	}
	public void setFpdId(String fpdId) {
		this.fpdId = fpdId;
	}

	public int getDiscount() {
		return discount;
	}

	public void setDiscount(int discount) {
		this.discount = discount;
	}
}
