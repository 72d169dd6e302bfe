/*
 * Converts between dp and px with scale = densityDpi / 160, rounding by adding 0.5 before
 * truncating to int.
 */
package cn.valtafen.util;

import android.util.DisplayMetrics;

import cn.valtafen.App;

/**
 * 根据手机的分辨率从 dp(像素) 的单位 转成为 px
 */

public final class DensityUtil {

	private DisplayMetrics dm;
	private float dmDensityDpi = 0.0f;
	private static float scale = 0.0f;
	
	public DensityUtil(DisplayMetrics _dm) {
		dm = _dm;
		dmDensityDpi = dm.densityDpi;
		// Scale is static, so each new instance sets the value px uses; 320 dpi gives 2.0, so
		// dip2px(10) returns 20.
		scale = dmDensityDpi/160;
	}
	
	public float getScale() {
		return scale;
	}
	
	/**
	 * 根据手机的分辨率从 dip(像素)的单位 转成为 px
	 */
	public int dip2px(float dipValue) {
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素)的单位 转成为 dip
	 */
	public int px2dip(float pxValue) {
		return (int) (pxValue / scale + 0.5f);
	}

	public static int px(float dipValue) {
		// Until an instance has set scale, px takes it from the App.
		if (scale == 0.0f)
			scale = App.getInstance().scale; 
		
		return (int) (dipValue * scale + 0.5f);
	}
}
