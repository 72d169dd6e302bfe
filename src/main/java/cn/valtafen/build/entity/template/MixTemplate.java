/*
 * Serializable list of Template entries. It starts empty, so entries can be added without a null
 * check.
 */
package cn.valtafen.build.entity.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MixTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	public List<Template> templates = new ArrayList<Template>();

}
