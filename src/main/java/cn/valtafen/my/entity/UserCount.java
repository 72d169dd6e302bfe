/*
 * Holds the account counts for orders, score and unread messages, parsed from JSON. setJson hands
 * the object to BasicEntity first, then reads "orderCount", "score" and "unreadCount" through its
 * getInt.
 */
package cn.valtafen.my.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的账户统计：订单数、印豆、未读消息数
 */
public class UserCount extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private int orderCount;
	private int score;
	private int unreadCount;

	public UserCount() {
	}

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		orderCount = getInt("orderCount");
		score = getInt("score");
		unreadCount = getInt("unreadCount");
	}

	public int getOrderCount() {
		return orderCount;
	}

	public int getScore() {
		return score;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

}
