/*
 * A ListView whose header row stays hidden behind a negative top padding equal to its measured
 * height, and is pulled into view as the user drags down while the list is at its top.
 * onTouchEvent records the drag start only when firstItemIndex, which onScroll keeps current, is
 * 0. It then moves the header through DONE, PULL_To_REFRESH, RELEASE_To_REFRESH and REFRESHING,
 * setting the padding to a third of the drag distance. The header shows either login buttons or
 * one share button, depending on the current user's bindings. Clicks on those buttons go to the
 * SyncListener, if one is set.
 */
package cn.valtafen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.my.entity.User;

public class ShareListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {
	private static final int RELEASE_To_REFRESH = 0;
	private static final int PULL_To_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	private static final int LOADING = 4;
	// 实际的padding的距离与界面上偏移距离的比例
	private final static int RATIO = 3;
	private LayoutInflater inflater;
	private LinearLayout headView;
	private ImageView share;
	private ImageView tz_xinlangweibodenglu;
	private ImageView tz_tengxunweibodenglu;
	private ImageView tz_qqhaodenglu;
	private LinearLayout loginLogoLayout;
	/**
	 * True once startY holds the start of the current gesture; ACTION_UP clears it so the next
	 * gesture records afresh.
	 */
	private boolean isRecored;
	/**
	 * Measured once in init; it is both the hidden offset and, halved, the pull threshold.
	 */
	private int headContentHeight;
	private int startY;
	private int firstItemIndex;
	/**
	 * Always one of the constants above; init starts it at DONE.
	 */
	private int state;
	private boolean isBack;
	private SyncListener syncListener;

	public ShareListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Call only when the view is finished with: afterwards refreshHeadView, addToHead and any
	 * header padding change dereference these null fields.
	 */
	public void release() {
		inflater = null;
		tz_xinlangweibodenglu = null;
		tz_tengxunweibodenglu = null;
		tz_qqhaodenglu = null;
		share = null;
		headView = null;
		loginLogoLayout = null;
	}


	private void init(Context context) {
		inflater = LayoutInflater.from(context);
		// Inflated without a parent, so it has no layout params and measureView falls back to
		// FILL_PARENT by WRAP_CONTENT.
		headView = (LinearLayout) inflater.inflate(R.layout.tz_share_layout, null);
		loginLogoLayout = (LinearLayout) headView.findViewById(R.id.login_logo_layout);
		tz_xinlangweibodenglu = (ImageView) headView.findViewById(R.id.tz_xinlangweibodenglu);
		tz_tengxunweibodenglu = (ImageView) headView.findViewById(R.id.tz_tengxunweibodenglu);
		tz_qqhaodenglu = (ImageView) headView.findViewById(R.id.tz_qqhaodenglu);
		share = (ImageView) headView.findViewById(R.id.share);

		tz_xinlangweibodenglu.setOnClickListener(this);
		tz_tengxunweibodenglu.setOnClickListener(this);
		tz_qqhaodenglu.setOnClickListener(this);
		share.setOnClickListener(this);

		measureView(headView);// 保证headView在第一次显示之前就计算宽高
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -1 * headContentHeight, 0, 0);// 先不显示，因为还没有下拉动作
		headView.invalidate();
		// Added as a non-selectable header, so it takes list position 0.
		addHeaderView(headView, null, false);
		state = DONE;
		// The scroll callback keeps firstItemIndex current, and that value decides when a drag may
		// start recording.
		setOnScrollListener(this);
		refreshHeadView();

	}

	/**
	 * Reads the user from App. When a binding exists, the share icon follows the first bound flag
	 * in the order getSinaBind, getQqWeiboBind, getQqBind; if none equals 1, the icon keeps its
	 * previous image.
	 */
	public void refreshHeadView() {
		User user = App.getInstance().getUser_2();
		if (user.hasBind()) {
			loginLogoLayout.setVisibility(View.GONE);
			share.setVisibility(View.VISIBLE);
			if (user.getSinaBind() == 1) {
				share.setImageResource(R.drawable.tz_fenxiangdaoxinlangweibo);
			} else if (user.getQqWeiboBind() == 1) {
				share.setImageResource(R.drawable.tz_fenxiangdaotengxunweibo);
			} else if (user.getQqBind() == 1) {
				share.setImageResource(R.drawable.tz_fenxiangdaoqqkongjian);
			}
		} else {
			loginLogoLayout.setVisibility(View.VISIBLE);
			share.setVisibility(View.GONE);
		}
	}

	/**
	 * Appends below the header's existing children; headContentHeight is not re-measured, so the
	 * hidden offset keeps the height from init.
	 */
	public void addToHead(View v, LinearLayout.LayoutParams layoutParams) {
		this.headView.addView(v, layoutParams);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (firstItemIndex == 0 && !isRecored) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				int tempY = (int) event.getY();
				// Handles a gesture that began while the list was scrolled: recording starts on
				// the first move made at the top.
				if (!isRecored && firstItemIndex == 0) {
					isRecored = true;
					startY = tempY;
				}
				// The state checks below run in sequence, so one move can pass through several
				// transitions before the padding is set. Example: headContentHeight 150 gives a
				// threshold of 75 after dividing by RATIO, so the finger must travel 225 px to
				// reach RELEASE_To_REFRESH.
				if (state != REFRESHING && isRecored && state != LOADING) {
					if (state == RELEASE_To_REFRESH) {
						// Holds the list content at its top while the header is pulled past the
						// threshold.
						scrollTo(0, 0);
						// 往上推了一些，还没有推到能刷新的程度
						if (((tempY - startY) / RATIO < headContentHeight / 2) && (tempY - startY) > 0) {
							state = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
						else if ((tempY - startY) <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					}

					if (state == PULL_To_REFRESH) {
						if ((tempY - startY) / RATIO >= headContentHeight / 2) {
							state = RELEASE_To_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						}
						// 从下往上滑动到安全区域
						else if ((tempY - startY) <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					}

					if (state == DONE) {
						if ((tempY - startY) > 0) {
							state = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
					}

					// 更新padding值
					if (state == PULL_To_REFRESH) {
						// Example: height 150 and a 90 px drag give -150 + 30 = -120, so 30 px of
						// the header shows.
						headView.setPadding(0, -1 * headContentHeight + (tempY - startY) / RATIO, 0, 0);
					}

					if (state == RELEASE_To_REFRESH) {
						headView.setPadding(0, (tempY - startY) / RATIO - headContentHeight, 0, 0);
					}
				}
				break;
			}

			// Only a release past the threshold enters REFRESHING, which leaves the header fully
			// shown; every other state collapses it.
			case MotionEvent.ACTION_UP: {
				if (state != REFRESHING && state != LOADING) {
					if (state == RELEASE_To_REFRESH) {
						state = REFRESHING;
						changeHeaderViewByState();
					} else if (state == PULL_To_REFRESH) {
						state = DONE;
						changeHeaderViewByState();
					} else {
						state = DONE;
						changeHeaderViewByState();
					}
				} else if (state == REFRESHING && firstItemIndex != 0) {
					state = DONE;
					changeHeaderViewByState();
				}
				isRecored = false;
				isBack = false;
				break;
			}
		}

		// Every event still reaches ListView, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(event);
	}

	//更新headView的状态
	private void changeHeaderViewByState() {
		// Only REFRESHING and DONE set the padding here; the pull states set it directly from the
		// drag distance in onTouchEvent.
		switch (state) {
			case REFRESHING: {
				headView.setPadding(0, 0, 0, 0);
				break;
			}
			case DONE: {
				headView.setPadding(0, -1 * headContentHeight, 0, 0);
				break;
			}
		}
	}

	//获取 headView子元素的大小 
	private void measureView(View child) {
		// Measures the header before it is attached, so getMeasuredHeight is valid in init.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A positive explicit height is measured exactly; WRAP_CONTENT and FILL_PARENT are
		// negative constants, so the content decides the height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The header counts as position 0, so 0 means the header row is at the top of the list.
		this.firstItemIndex = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Each button does nothing while no listener is set. Each login button passes a title string
	 * resource and a URL ending in an empty uuid parameter.
	 */
	public void onClick(View v) {
		final int viewId = v.getId();
		switch (viewId) {
			case R.id.share:
				if (syncListener != null) {
					syncListener.onShare();
				}
				break;
			case R.id.tz_xinlangweibodenglu:
				if (syncListener != null) {
					syncListener.onLogin(R.string.login_sina, "https://www.appsite.example/m/weibo/login?uuid=");
				}
				break;
			case R.id.tz_tengxunweibodenglu:
				if (syncListener != null) {
					syncListener.onLogin(R.string.login_qqweibo, "https://www.appsite.example/m/qq/weibo/login?uuid=");
				}
				break;
			case R.id.tz_qqhaodenglu:
				if (syncListener != null) {
					syncListener.onLogin(R.string.login_qq, "https://www.appsite.example/m/qq/login?uuid=");
				}
				break;
		}
	}

	public void setSyncListener(SyncListener syncListener) {
		this.syncListener = syncListener;
	}

	public interface SyncListener {

		public void onLogin(int titleId, String url);

		public void onShare();
	}
}
