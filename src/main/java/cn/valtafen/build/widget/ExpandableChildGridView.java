package cn.valtafen.build.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid inside an ExpandableListView child: it measures all its rows, so the outer list scrolls
 * and the grid never does.
 */
public class ExpandableChildGridView extends GridView {

	public ExpandableChildGridView(Context context) {
		super(context);
	}

	public ExpandableChildGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableChildGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
