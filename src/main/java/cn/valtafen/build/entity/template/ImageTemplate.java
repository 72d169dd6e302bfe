/*
 * Serializable, mutable holder for an image region's position and size plus an output size. usePx
 * defaults to true.
 */
package cn.valtafen.build.entity.template;

import java.io.Serializable;

public final class ImageTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	public int width;

	public int height;

	public int x;

	public int y;

	public int outputWidth;

	public int outputHeight;

	public boolean usePx = true;

}
