/*
 * Wraps a list of Subject objects built from a JSON array, one per element.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务列表显示
 */
public class Subjects extends BasicEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private ArrayList<Subject> subjects = null;

	public Subjects() {
		this.subjects = new ArrayList<Subject>();
	}

	public Subjects(JSONArray jsonArray) {
		this.subjects = new ArrayList<Subject>();
		// A JSONException is only printed. Construction still succeeds, and the list keeps the
		// subjects parsed before the failing element.
		try {
			setJson(jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setJson(JSONArray array) throws JSONException {
		int length = array.length();
		for (int i = 0; i < length; i++) {
			// Each element must be a JSON object. It is turned back into text and parsed by
			// Subject's setJson.
			JSONObject js = array.getJSONObject(i);
			Subject subject = new Subject();
			subject.setJson(js.toString());
			subjects.add(subject);
		}
	}

	public ArrayList<Subject> getSubjects() {
		return subjects;
	}

}
