package cn.valtafen.build.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Order item list that measures to the full height of its rows, since it sits in a ScrollView.
 */
public class OrderItemListView extends ListView {

	public OrderItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
