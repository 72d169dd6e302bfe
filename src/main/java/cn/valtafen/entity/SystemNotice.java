/*
 * System notice parsed from JSON; only its text content is kept and exposed.
 */
package cn.valtafen.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统公告（缓存于 /cache/notice.xml）
 */
public class SystemNotice extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private String content;

	public SystemNotice() {
	}

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		content = getString("content");
	}

	public String getContent() {
		return content;
	}

}
