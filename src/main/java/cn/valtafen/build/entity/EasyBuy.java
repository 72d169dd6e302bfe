/*
 * A delivery address read from JSON: setJson copies the contact fields and builds a fresh Area
 * from the nested area object, and getFullAddress joins the area parts with the street address for
 * display. Area and its three strings start out non-null, and setArea swaps null for an empty
 * Area.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址
 */
public class EasyBuy extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String name;// 收货人
	private String mobileNo;
	private String address;// 街道地址
	private String postcode;
	private Area area = new Area();

	public EasyBuy() {
	}

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		userId = getString("userId");
		name = getString("name");
		mobileNo = getString("mobileNo");
		address = getString("address");
		postcode = getString("postcode");
		// The area object is looked for under "area" first, then under "a".
		JSONObject a = getJSONObject("area");
		if (a == null) {
			a = getJSONObject("a");
		}
		// A new Area is made even when neither key exists, so its parts stay empty strings and
		// getFullAddress does not show values from an earlier read.
		area = new Area();
		if (a != null) {
			// optString with "" means a missing part adds nothing to the joined address.
			area.setProvince(a.optString("province", ""));
			area.setCity(a.optString("city", ""));
			area.setCounty(a.optString("county", ""));
		}
	}

	/**
	 * 省市县加街道地址
	 */
	public String getFullAddress() {
		// Joined with no separators: province P, city C, county X and address "12 Road" give
		// "PCX12 Road"; a null street address adds nothing.
		return area.getProvince() + area.getCity() + area.getCounty() + (address != null ? address : "");
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public Area getArea() {
		return area;
	}

	public void setArea(Area area) {
		this.area = area != null ? area : new Area();
	}

	/**
	 * 省、市、县
	 */
	public static class Area implements Serializable {

		private static final long serialVersionUID = 1L;

		private String province = "";
		private String city = "";
		private String county = "";

		public String getProvince() {
			return province;
		}

		public void setProvince(String province) {
			this.province = province;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public String getCounty() {
			return county;
		}

		public void setCounty(String county) {
			this.county = county;
		}
	}

}
