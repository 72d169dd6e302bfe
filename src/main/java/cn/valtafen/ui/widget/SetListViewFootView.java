/*
 * Builds a "load more" row from list_foot_view, wrapped in a white vertical LinearLayout, and
 * attaches it to a ListView as a footer or a header. The row's text switches between the loading
 * and load-more strings. setFoot or setHead must be called before any other method that uses
 * loadingLayout, view or holder, because those are created there. Calling either again builds a
 * new layout, and only the newest one is tracked.
 */
package cn.valtafen.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.valtafen.R;

public class SetListViewFootView {

	private final String footTag = "footer";
	private View view;
	
	/**
	 * These defaults are replaced by string resources in the constructor.
	 */
	private String loading = "加载中...";
	private String toLoad = "点击加载更多";

	private boolean isLoading;
	private ViewHolder holder;
	private LinearLayout loadingLayout;
	private ListView list;
	private LayoutInflater mInflater;
	private Context context;

	public SetListViewFootView(Context context, ListView list) {
		super();
		this.list = list;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		
		loading = context.getString(R.string.label_loading);
		toLoad = context.getString(R.string.label_list_view_more);
	}

	public void setFoot() {
		// As a footer the row gets 30 px of top and bottom padding; as a header it gets 12 px.
		initFootView(30);
		list.addFooterView(loadingLayout, null, true);
	}
	
	public void setHead() {
		initFootView(12);
		list.addHeaderView(loadingLayout, null, true);
	}

	private void initFootView(int padding) {
		view = mInflater.inflate(R.layout.list_foot_view, null);
		view.setPadding(0, padding, 0, padding);
		holder = new ViewHolder();
		holder.next = (TextView) view.findViewById(R.id.next);
		view.setTag(holder);
		
		loadingLayout = new LinearLayout(context);
		loadingLayout.setOrientation(LinearLayout.VERTICAL);
		loadingLayout.setBackgroundColor(0xffffffff);
		loadingLayout.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The "footer" tag is set whether the layout ends up as a footer or a header.
		loadingLayout.setTag(footTag);
	}

	public void startLoading() {
		// The flag makes repeated calls no-ops, so the text changes only on a real start or stop.
		if (!isLoading) {
			holder.next.setText(loading);
			isLoading = true;
		}
	}

	public void stopLoading() {
		if (isLoading) {
			holder.next.setText(toLoad);
			isLoading = false;
		}
	}

	public void addFootView(View v) {
		loadingLayout.addView(v);
	}

	public void removeFootView() {
		// Only the most recently built layout is removed; postInvalidate may also be called off
		// the UI thread.
		list.removeFooterView(loadingLayout);
		list.postInvalidate();
	}
	
	public void removeHeadView() {
		view.setPadding(0, 0, 0, 0);
	}
	public void setHeadView() {
		view.setPadding(0, 12, 0, 12);
	}
	public void setFootView() {
		view.setPadding(0, 12, 0, 12);
	}

	public boolean isLoading() {
		return isLoading;
	}

	/*
	 * 验证是否为footer布局
	 */
	public boolean isContainView(View v) {
		// This is an identity test, true only for the wrapper layout itself and not for the
		// inflated row inside it.
		return loadingLayout == v;
	}
	
	public View getPageView(){
		// Child 0 is the inflated row because it is added first; views added through addFootView
		// come after it.
		return loadingLayout.getChildAt(0);
	}

	public void setVisibility(int visibility) {
		loadingLayout.setVisibility(visibility);
	}
	
	public void setPageViewVisibility(int visibility) {
		loadingLayout.getChildAt(0).setVisibility(visibility);
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		loadingLayout.setOnClickListener(onClickListener);
	}
	
	public void setBackgroundAlapha() {
		loadingLayout.setBackgroundColor(0X00000000);
	}
	
	public int getFootViewCount(){
		return list.getFooterViewsCount();
	}
	
	public void setLoadingColor(int color) {
		holder.next.setTextColor(color);
	}
	
	class ViewHolder {
		TextView next;
	}
}
