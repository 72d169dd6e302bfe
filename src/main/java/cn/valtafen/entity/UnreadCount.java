/*
 * Unread message total parsed from JSON; callers may also overwrite it with setAll.
 */
package cn.valtafen.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未读消息数
 */
public class UnreadCount extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private int all;

	public UnreadCount() {
	}

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		all = getInt("all");
	}

	public int getAll() {
		return all;
	}

	public void setAll(int all) {
		this.all = all;
	}

}
