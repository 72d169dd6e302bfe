// Stand-in for an OpenGL page-curl renderer (see the class comment).
package cn.valtafen.build.ui;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the page of an OpenGL page-curl renderer (the page-curl library the app built on,
 * which can't be had here). It holds what each side of a sheet shows, a bitmap or a colour, for
 * the Canvas-drawn CurlView stand-in. It owns the bitmaps it is given and recycles them when they
 * are replaced or the page is reset.
 */
public class CurlPage {

	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;
	public static final int SIDE_BOTH = 3;

	private Bitmap front, back;

	private int colorFront = Color.WHITE, colorBack = Color.WHITE;

	public void setTexture(Bitmap bitmap, int side) {
		if ((side & SIDE_FRONT) != 0) {
			if (front != bitmap && front != back) {
				recycle(front);
			}
			front = bitmap;
		}
		if ((side & SIDE_BACK) != 0) {
			if (back != bitmap && back != front) {
				recycle(back);
			}
			back = bitmap;
		}
	}

	public void setColor(int color, int side) {
		if ((side & SIDE_FRONT) != 0) {
			colorFront = color;
		}
		if ((side & SIDE_BACK) != 0) {
			colorBack = color;
		}
	}

	Bitmap getTexture(int side) {
		Bitmap bitmap = side == SIDE_BACK ? back : front;
		return bitmap == null || bitmap.isRecycled() ? null : bitmap;
	}

	int getColor(int side) {
		return side == SIDE_BACK ? colorBack : colorFront;
	}

	public void reset() {
		recycle();
		colorFront = Color.WHITE;
		colorBack = Color.WHITE;
	}

	public void recycle() {
		recycle(front);
		if (back != front) {
			recycle(back);
		}
		front = null;
		back = null;
	}

	private static void recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
