package cn.valtafen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal strip inside a ListView header: once a drag is more horizontal than vertical, the
 * parents are asked not to intercept the rest of the gesture.
 */
public class CustomHScrollView extends HorizontalScrollView {

	private float downX;
	private float downY;

	public CustomHScrollView(Context context) {
		super(context);
	}

	public CustomHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomHScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
				ViewParent parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
