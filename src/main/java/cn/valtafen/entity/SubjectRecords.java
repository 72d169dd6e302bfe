/*
 * List of per-business maker counts parsed from the "records" array, one SubjectRecord per
 * element.
 */
package cn.valtafen.entity;

import cn.valtafen.entity.basic.BasicEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各业务的制作人数（/cache/subject_record.json）
 */
public class SubjectRecords extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private List<SubjectRecord> subjectRecords = new ArrayList<SubjectRecord>();

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		// The list is replaced on each parse, so a missing "records" leaves it empty rather than
		// holding stale records.
		subjectRecords = new ArrayList<SubjectRecord>();
		JSONArray array = getJSONArray("records");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				SubjectRecord record = new SubjectRecord();
				record.setJson(array.getString(i));
				subjectRecords.add(record);
			}
		}
	}

	public List<SubjectRecord> getSubjectRecords() {
		return subjectRecords;
	}

}
