/*
 * A ViewAnimator for switching reader pages that also serves as a long-click listener.
 */
package cn.valtafen.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewAnimator;

/**
 *@功能描述 :PageSwither为办成专辑翻页所使用
 * ViewAnimator为系统自带的视图切换分页的布局，如上下页之间的切换
 */
public class ReaderPageSwither extends ViewAnimator implements View.OnLongClickListener{

	public ReaderPageSwither(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Low drawing-cache quality trades image quality for less memory.
		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
	}

	
	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves every long click unconsumed.
		return false;
	}

}
