/*
 * New-version notice parsed from JSON: code, name, text, download link and a time before which no
 * prompt is shown.
 */
package cn.valtafen.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新版本信息（缓存于 /cache/version.xml）
 */
public class VersionInfo extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private static final long DELAY = 24 * 60 * 60 * 1000L;// 用户拒绝后推迟一天提示

	private int versionCode;
	private String name;
	private String content;
	private String downloadURL;
	private long time;// 在此时间前不提示

	public VersionInfo() {
	}

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		versionCode = getInt("versionCode");
		name = getString("name");
		content = getString("content");
		downloadURL = getString("downloadURL");
		time = getLong("time");
	}

	/**
	 * 用户暂不更新：一天后再提示
	 */
	public void refresh() {
		// Example: refreshing at t ms stores t + 86,400,000, which the read time field later
		// checks against.
		time = System.currentTimeMillis() + DELAY;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

}
