package cn.valtafen.build.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds a page and tells its listener the size it got, once per arming: setLayout(false) arms it
 * again for the next layout pass.
 */
public class PageLayout extends RelativeLayout {

	public interface LayoutListener {
		void onLayout(PageLayout layout, int width, int height);
	}

	private LayoutListener layoutListener;

	private boolean layout = false;

	public PageLayout(Context context) {
		super(context);
	}

	public PageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLayoutListener(LayoutListener layoutListener) {
		this.layoutListener = layoutListener;
	}

	public void setLayout(boolean layout) {
		this.layout = layout;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int width = r - l;
		int height = b - t;
		// The listener rebuilds the page, which lays this view out again, so it fires only once.
		if (!layout && layoutListener != null && width > 0 && height > 0) {
			layout = true;
			layoutListener.onLayout(this, width, height);
		}
	}
}
