/*
 * Serializable, mutable holder for a resource id string, its size and position, and a bottom flag.
 */
package cn.valtafen.build.entity.template;

import java.io.Serializable;

public final class ResourcesTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	public String resId;

	public int width;

	public int height;

	public int x;

	public int y;

	public boolean bottom;

}
