/*
 * Base for one filter's parameters from the effects file: setJson(String) parses the text, takes
 * the name, then passes the same object to the subclass's setJson(JSONObject), and getJson has the
 * subclass write its values into a given object.
 */
package cn.valtafen.build.entity.spliter;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照片滤镜参数（effects 文件里的一项）
 */
public abstract class PXFilterParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		// A missing or null name keeps the current one.
		if (!obj.isNull("name")) {
			name = obj.getString("name");
		}
		// Runs after the name is set, so the subclass may read it.
		setJson(obj);
	}

	public abstract void setJson(JSONObject json) throws JSONException;

	public abstract void getJson(JSONObject json) throws JSONException;

}
