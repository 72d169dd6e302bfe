/*
 * ScrollView whose scrolling can be switched off: while disabled, it neither handles nor
 * intercepts touch events, so it does not scroll and gestures pass through to its children.
 */
package cn.valtafen.build.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class PreviewScrollView extends ScrollView {

	private boolean scrolling = true;
	
	public PreviewScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreviewScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrolling ? super.onTouchEvent(ev) : false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrolling ? super.onInterceptTouchEvent(ev) : false;
	}
	
	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}
}
