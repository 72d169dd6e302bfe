/*
 * Guide-image set parsed from JSON: a version number plus a list of Guide entries, each parsed
 * from one array element.
 */
package cn.valtafen.entity;

import cn.valtafen.entity.basic.BasicEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页引导图（/guides/description.js）
 */
public class Guides extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private int keyId;// 引导图版本
	private ArrayList<Guide> guides = new ArrayList<Guide>();

	public Guides() {
	}

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		keyId = getInt("keyId");
		// The list is replaced rather than appended to, so parsing twice does not duplicate
		// entries.
		guides = new ArrayList<Guide>();
		JSONArray array = getJSONArray("guides");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				Guide guide = new Guide();
				// Each element is read as text and parsed by Guide.
				guide.setJson(array.getString(i));
				guides.add(guide);
			}
		}
	}

	public int getKeyId() {
		return keyId;
	}

	public ArrayList<Guide> getGuides() {
		return guides;
	}

	public Guide get(int index) {
		// An out-of-range index gives null instead of throwing.
		if (index < 0 || index >= guides.size()) {
			return null;
		}
		return guides.get(index);
	}

	public int size() {
		return guides.size();
	}

}
