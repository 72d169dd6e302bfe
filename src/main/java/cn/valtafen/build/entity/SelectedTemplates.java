/*
 * Keeps a selection of Template objects, shared across the whole process, in one static field. All
 * helper methods reach it through getList.
 */
package cn.valtafen.build.entity;

import cn.valtafen.build.entity.template.Template;

import java.io.Serializable;
import java.util.ArrayList;

public class SelectedTemplates implements Serializable {
	private static final long serialVersionUID = 1L;

	public static ArrayList<Template> templates = new ArrayList<Template>();

	/**
	 * The given list itself becomes the shared one, so changes through this class also show up in
	 * it.
	 */
	public static void setTemplates(ArrayList<Template> _templates) {
		templates = _templates;
	}

	public static ArrayList<Template> getList() {
		// A null stored by setTemplates is replaced by a new empty list here instead of causing a
		// NullPointerException later.
		if (templates == null) {
			templates = new ArrayList<Template>();
		}
		return templates;
	}

	public static boolean isEmpty() {
		return getList().isEmpty();
	}

	public static int size() {
		return getList().size();
	}

	public static boolean add(Template template) {
		return getList().add(template);
	}

	public static boolean contains(Template template) {
		return getList().contains(template);
	}

	public static boolean remove(Template template) {
		return getList().remove(template);
	}

	public static void clear() {
		getList().clear();
	}

}
