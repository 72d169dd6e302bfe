/*
 * Serializable, mutable holder for a text block's style (bold, color, size, line height,
 * alignment) and its box.
 */
package cn.valtafen.build.entity.template;

import java.io.Serializable;

public final class TextTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	public int bold;

	public int color;

	public int height;

	public int lineHeight;

	public int size;

	public int width;

	public int x;

	public int y;

	public int align;

}
