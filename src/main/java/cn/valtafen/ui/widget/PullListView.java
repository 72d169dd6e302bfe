/*
 * A ListView with a pull-down refresh header and a tap-to-load footer. The header is hidden by a
 * negative top padding equal to its measured height. Dragging from the top reveals it by half the
 * finger's distance, and the states DONE, PULL, RELEASE and REFRESHING set the header's arrow,
 * spinner and label. The caller must call onRefreshComplete after each load to hide the header,
 * allow the footer again and decide whether the footer shows.
 */
package cn.valtafen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.entity.basic.PageModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pull-to-refresh list. Pulling the header down past its height and releasing calls
 * onRefresh(true); the "load more" footer, shown while more pages remain, calls onRefresh(false).
 * The header is not selectable, so item positions start at 1.
 */
public class PullListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh(boolean down);
	}

	/**
	 * Header states: DONE is hidden, PULL is partly shown, RELEASE is fully shown so lifting
	 * refreshes, and REFRESHING is held open until onRefreshComplete.
	 */
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	// The header moves half as far as the finger.
	private static final int RATIO = 2;

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private View headView;
	private ImageView arrow;
	private ProgressBar progress;
	private TextView text;
	private TextView updatedAt;
	private int headHeight;

	private TextView footText;
	/**
	 * Blocks repeated footer taps until onRefreshComplete clears it.
	 */
	private boolean loadingMore;

	private int state = DONE;
	/**
	 * Y of the pull's start while the list is at its top; -1 means no pull is being tracked.
	 */
	private float startY = -1;
	private OnRefreshListener onRefreshListener;

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		headView = inflater.inflate(R.layout.app_pull_to_refresh_header, this, false);
		arrow = (ImageView) headView.findViewById(R.id.pull_to_refresh_image);
		progress = (ProgressBar) headView.findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) headView.findViewById(R.id.pull_to_refresh_text);
		updatedAt = (TextView) headView.findViewById(R.id.pull_to_refresh_updated_at);
		// The header is measured without constraints before layout, so its natural height is known
		// and can be used to hide it.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		// A top padding of -headHeight pushes the whole header above the list's top edge.
		setHeadPadding(-headHeight);
		addHeaderView(headView, null, false);

		View footView = inflater.inflate(R.layout.list_foot_view, this, false);
		footText = (TextView) footView.findViewById(R.id.next);
		footText.setVisibility(View.GONE);
		footText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loadingMore && onRefreshListener != null) {
					loadingMore = true;
					footText.setText(R.string.label_loading);
					onRefreshListener.onRefresh(false);
				}
			}
		});
		addFooterView(footView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * Ends the refreshing state and shows the footer only while page has a next page.
	 */
	public void onRefreshComplete(PageModel page) {
		state = DONE;
		loadingMore = false;
		setHeadPadding(-headHeight);
		showState();
		updatedAt.setText(getContext().getString(R.string.pull_to_refresh_updated_at, dateFormat.format(new Date())));
		updatedAt.setVisibility(View.VISIBLE);
		footText.setText(R.string.label_list_view_more);
		// The footer shows only while another page remains. For example, nextPage 3 with 3 total
		// pages hides it, and a null page hides it too.
		footText.setVisibility(page != null && page.nextPage() < page.getTotalPage() ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is tracked only if the touch starts while the header row is the first visible
			// position.
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// While refreshing, moves leave the header open and unchanged.
			if (state == REFRESHING) {
				break;
			}
			// If the list scrolled back to its top during the move, the pull starts from this
			// point.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
			}
			if (startY >= 0) {
				// With headHeight 100, a finger 250 px below the start gives pulled 125, so the
				// state is RELEASE with padding 25. At 120 px it gives 60, PULL, with padding -40.
				int pulled = (int) ((ev.getY() - startY) / RATIO);
				if (pulled > 0) {
					state = pulled >= headHeight ? RELEASE : PULL;
					setHeadPadding(pulled - headHeight);
					showState();
				} else if (state != DONE) {
					// Moving back above the start hides the header again.
					state = DONE;
					setHeadPadding(-headHeight);
					showState();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL is handled like UP, so a gesture cancelled past the threshold still starts a
			// refresh.
			startY = -1;
			if (state == RELEASE) {
				state = REFRESHING;
				// Padding 0 keeps the full header visible while the refresh runs.
				setHeadPadding(0);
				showState();
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh(true);
				}
			} else if (state == PULL) {
				state = DONE;
				setHeadPadding(-headHeight);
				showState();
			}
			break;
		}
		// The event is always passed on, so the list keeps scrolling normally under the pull.
		return super.onTouchEvent(ev);
	}

	private void setHeadPadding(int top) {
		headView.setPadding(headView.getPaddingLeft(), top, headView.getPaddingRight(), headView.getPaddingBottom());
	}

	private void showState() {
		arrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE:
			text.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			text.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		default:
			text.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}
}
