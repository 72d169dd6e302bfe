/*
 * Reads and writes one business type's template category list as JSON: setJson takes name, keyId,
 * type and each Category from an object, and toJSONObject writes the same four keys back. setJson,
 * setCategories and the field initializer each leave categories as a list, never null.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一种业务的模板分类列表（build/<type>/category）
 */
public class Categories extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private String name;
	private String keyId;
	private int type;
	private ArrayList<Category> categories = new ArrayList<Category>();

	public Categories() {
	}

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		name = getString("name");
		keyId = getString("keyId");
		// A missing or null type keeps the current value, which is 0 on a fresh object.
		if (!json.isNull("type")) {
			type = getInt("type");
		}
		// Replaced rather than appended to, so calling setJson twice does not duplicate entries; a
		// missing array leaves it empty.
		categories = new ArrayList<Category>();
		JSONArray array = getJSONArray("categories");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				Category c = new Category();
				// Each array element is fetched as a string and parsed by Category's own setJson.
				c.setJson(array.getString(i));
				categories.add(c);
			}
		}
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("keyId", keyId);
			json.put("type", type);
			JSONArray array = new JSONArray();
			for (Category c : categories) {
				array.put(c.toJSONObject());
			}
			json.put("categories", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<Category> categories) {
		// Null becomes an empty list so the loop in toJSONObject can always run.
		this.categories = categories != null ? categories : new ArrayList<Category>();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
