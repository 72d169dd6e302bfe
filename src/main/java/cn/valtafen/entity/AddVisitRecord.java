/*
 * Parses a visit-record reply: after the base fields, each of the four sections is built only when
 * it is present in the JSON, and is otherwise left null. The nested objects are turned back into
 * text and handed to each entity's own setJson; the subjects array goes straight to the Subjects
 * constructor.
 */
package cn.valtafen.entity;

import cn.valtafen.build.entity.Subjects;
import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 访问记录的回复：系统公告、版本信息、业务列表和未读数
 */
public class AddVisitRecord extends BasicEntity {

	private static final long serialVersionUID = 1L;

	private SystemNotice systemNotice;
	private VersionInfo versionInfo;
	private Subjects subjects;
	private UnreadCount unreadCount;

	public AddVisitRecord() {
	}

	public AddVisitRecord(String json) {
		// Parses at construction, so getters are filled once this returns.
		setJson(json);
	}

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		super.setJson(json);
		JSONObject obj = getJSONObject("systemNotice");
		if (obj != null) {
			systemNotice = new SystemNotice();
			systemNotice.setJson(obj.toString());
		}
		obj = getJSONObject("versionInfo");
		if (obj != null) {
			versionInfo = new VersionInfo();
			versionInfo.setJson(obj.toString());
		}
		JSONArray array = getJSONArray("subjects");
		if (array != null) {
			// Subjects has no setter, so it is set only by parsing.
			subjects = new Subjects(array);
		}
		obj = getJSONObject("unreadCount");
		if (obj != null) {
			unreadCount = new UnreadCount();
			unreadCount.setJson(obj.toString());
		}
	}

	public SystemNotice getSystemNotice() {
		return systemNotice;
	}

	public void setSystemNotice(SystemNotice systemNotice) {
		this.systemNotice = systemNotice;
	}

	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(VersionInfo versionInfo) {
		this.versionInfo = versionInfo;
	}

	public Subjects getSubjects() {
		return subjects;
	}

	public UnreadCount getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(UnreadCount unreadCount) {
		this.unreadCount = unreadCount;
	}

}
