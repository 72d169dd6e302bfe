/*
 * Describes a product category parsed from JSON through BasicEntity's setJson: ids, name,
 * thumbnails, draw size, template count, creation time, version, type and a build sort order.
 * toJSONObject writes back the scalar fields and buildSort, but not type, thumbnails or
 * introduces. Draw sizes are stored as given: the getDraw methods convert them with
 * DensityUtil.px, while the getView methods return the stored values.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;
import cn.valtafen.util.DensityUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends BasicEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private ArrayList<Integer> buildSort;
	private int categoryId;
	private String name;
	private String thumbnail;
	private int drawWidth;
	private int drawHeight;
	private int templateSize;
	private long createTime;
	private ArrayList<String> introduces;
	private ArrayList<String> thumbnails;

	private int type;

	private int ver;

	@Override
	protected void setJson(JSONObject json) throws NullPointerException,
			JSONException {
		super.setJson(json);
		setVer(getInt("ver"));
		setType(getInt("type"));
		setCategoryId(getInt("categoryId"));
		setDrawWidth(getInt("drawWidth"));
		setDrawHeight(getInt("drawHeight"));
		setTemplateSize(getInt("templateSize"));
		setCreateTime(getLong("createTime"));
		setName(getString("name"));
		setThumbnail(getString("thumbnail"));
		// The three arrays are optional; each list stays null, not empty, when its key is absent
		// or null.
		if (!json.isNull("buildSort")) {
			buildSort = new ArrayList<Integer>();
			JSONArray Json = json.getJSONArray("buildSort");// 建立类别
			for (int i = 0; i < Json.length(); i++) {
				buildSort.add(Json.getInt(i));
			}
		}
		if(!json.isNull("thumbnails")){
			thumbnails = new ArrayList<String>();
			JSONArray arrayJson = json.getJSONArray("thumbnails");
			for(int i = 0; i < arrayJson.length(); i++){
				thumbnails.add(arrayJson.getString(i));
			}
		}
		if (!json.isNull("introduces")) {
			introduces = new ArrayList<String>();

			JSONArray Json = json.getJSONArray("introduces");
			for (int i = 0; i < Json.length(); i++) {

				introduces.add(Json.getString(i));
			}
		}

	}

	/**
	 * On a JSONException it prints the trace and returns the partly filled object.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ver", ver);
			jsonObject.put("categoryId", categoryId);
			jsonObject.put("name", name);
			jsonObject.put("thumbnail", thumbnail);
			jsonObject.put("drawWidth", drawWidth);
			jsonObject.put("drawHeight", drawHeight);
			jsonObject.put("templateSize", templateSize);
			jsonObject.put("createTime", createTime);
			if (buildSort != null) {
				JSONArray array = new JSONArray();
				for (Integer type : buildSort) {
					array.put(type);
				}
				jsonObject.put("buildSort", array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public ArrayList<Integer> getBuildSort() {
		return buildSort;
	}

	public void setBuildSort(ArrayList<Integer> buildSort) {
		this.buildSort = buildSort;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getDrawWidth() {
		return DensityUtil.px(drawWidth);
	}

	public void setDrawWidth(int drawWidth) {
		this.drawWidth = drawWidth;
	}

	public int getDrawHeight() {
		return DensityUtil.px(drawHeight);
	}

	/**
	 * Returns the stored height unconverted, unlike getDrawHeight; getViewWidth does the same for
	 * width.
	 */
	public int getViewHeight() {
		return drawHeight;
	}

	public int getViewWidth() {
		return drawWidth;
	}

	public void setDrawHeight(int drawHeight) {
		this.drawHeight = drawHeight;
	}

	public int getTemplateSize() {
		return templateSize;
	}

	public void setTemplateSize(int templateSize) {
		this.templateSize = templateSize;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public ArrayList<String> getIntroduces() {
		return introduces;
	}

	public void setIntroduces(ArrayList<String> introduces) {
		this.introduces = introduces;
	}

	public int getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}

	public ArrayList<String> getThumbnails() {
		return thumbnails;
	}

	public void setThumbnails(ArrayList<String> thumbnails) {
		this.thumbnails = thumbnails;
	}

	/**
	 * Uses the converted sizes; with float division a zero height yields Infinity or NaN instead
	 * of an exception.
	 */
	public float drawRatio() {

		return (float) getDrawWidth() / getDrawHeight();
	}
	
	/**
	 * Null when the list is absent or empty.
	 */
	public String getFirstThumbnail(){
		return thumbnails != null && !thumbnails.isEmpty() ? thumbnails.get(0) : null;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
