/*
 * One guide image parsed from JSON: the link, business type, target screen, group and the two
 * image names under /guides are read once in setJson.
 */
package cn.valtafen.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一张引导图
 */
public class Guide extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private String url;// 广告链接
	private String subjectKeyId;// 业务类型
	private int forward;// 1-选择分类，其他-产品介绍
	private String aGroup;// 分类
	private String pic;// /guides 下的图片
	private String bgPic;// /guides 下的背景图

	public Guide() {
	}

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		url = getString("url");
		subjectKeyId = getString("subjectKeyId");
		// Callers branch on this: 1 opens category selection.
		forward = getInt("forward");
		aGroup = getString("aGroup");
		pic = getString("pic");
		bgPic = getString("bgPic");
	}

	/**
	 * Null and empty links both count as no link.
	 */
	public boolean hasUrl() {
		return url != null && url.length() > 0;
	}

	public String getUrl() {
		return url;
	}

	public String getSubjectKeyId() {
		return subjectKeyId;
	}

	public int getForward() {
		return forward;
	}

	public String getaGroup() {
		return aGroup;
	}

	public String getPic() {
		return pic;
	}

	public String getBgPic() {
		return bgPic;
	}

}
