/*
 * A DragSortListView with a hidden header holding login and share buttons, revealed by pulling
 * down while the list is at its top. The header is measured once and kept above the list by a
 * negative top padding equal to its height. onTouchEvent moves it through the DONE,
 * PULL_To_REFRESH, RELEASE_To_REFRESH and REFRESHING states based on finger travel divided by
 * RATIO. onScroll supplies the first visible position that gates the pull. Button clicks are
 * forwarded to an optional SyncListener, and refreshHeadView picks between the login row and the
 * share button from the app user's binding flags.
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

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.my.entity.User;
import cn.valtafen.util.DragDropManager;

import com.mobeta.android.dslv.DragSortListView;

public class ShareDragSortListView extends DragSortListView implements
		AbsListView.OnScrollListener, View.OnClickListener {

	private LinearLayout headView;
	private LinearLayout loginLogoLayout;
	private ImageView share;
	private ImageView tz_xinlangweibodenglu;
	private ImageView tz_tengxunweibodenglu;
	private ImageView tz_qqhaodenglu;

	/**
	 * The header moves one pixel for every three pixels of finger travel.
	 */
	private static final int RATIO = 3;
	private static final int RELEASE_To_REFRESH = 0;
	private static final int PULL_To_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	private static final int LOADING = 4;

	private int headContentHeight;
	private int startY;
	private int firstItemIndex;

	private int state;

	/**
	 * Set once startY is captured for the current gesture; cleared on ACTION_UP.
	 */
	private boolean isRecored;

	private boolean isBack;

	private SyncListener syncListener;

	private LayoutInflater inflater;

	public ShareDragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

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
		headView = (LinearLayout) inflater.inflate(R.layout.tz_share_layout,
				null);

		loginLogoLayout = (LinearLayout) headView
				.findViewById(R.id.login_logo_layout);
		tz_xinlangweibodenglu = (ImageView) headView
				.findViewById(R.id.tz_xinlangweibodenglu);
		tz_tengxunweibodenglu = (ImageView) headView
				.findViewById(R.id.tz_tengxunweibodenglu);
		tz_qqhaodenglu = (ImageView) headView
				.findViewById(R.id.tz_qqhaodenglu);
		share = (ImageView) headView.findViewById(R.id.share);

		tz_xinlangweibodenglu.setOnClickListener(this);
		tz_tengxunweibodenglu.setOnClickListener(this);
		tz_qqhaodenglu.setOnClickListener(this);
		share.setOnClickListener(this);

		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();

		// A negative top padding equal to the measured height hides the header fully; a height of
		// 120 gives a padding of -120.
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();
		// The header is added as a non-selectable item.
		addHeaderView(headView, null, false);
		state = DONE;
		setOnScrollListener(this);

		refreshHeadView();
	}

	public void refreshHeadView() {
		User user = App.getInstance().getUser_2();
		// When bound, the login row is hidden and the share icon is taken from the first flag
		// equal to 1, checked in this order: getSinaBind, getQqWeiboBind, getQqBind. If none
		// equals 1, the share button shows its existing image.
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

	public void addToHead(View view, LinearLayout.LayoutParams params) {
		headView.addView(view, params);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// a page being dragged follows the finger until it lifts, whatever the list re-binds meanwhile
		return DragDropManager.getInstance().onTouchEvent(event) || super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is tracked only when the list's first visible position is 0.
			if (firstItemIndex == 0 && !isRecored) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			// On lift, RELEASE_To_REFRESH becomes REFRESHING, which leaves the header fully shown;
			// any other idle state collapses it. A REFRESHING header collapses on a later lift
			// only if the list has scrolled away from the top.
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

		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// Moves can start the tracking too, covering a gesture that began while the list was
			// not at the top.
			if (!isRecored && firstItemIndex == 0) {
				isRecored = true;
				startY = tempY;
			}
			if (state != REFRESHING && isRecored && state != LOADING) {
				if (state == RELEASE_To_REFRESH) {
					scrollTo(0, 0);
					// Integer division sets the threshold. With a height of 120 the threshold is
					// 60: a 200 px pull gives 66, which releases, while a 150 px pull gives 50,
					// which stays in the pull state.
					if (((tempY - startY) / RATIO < headContentHeight / 2)
							&& (tempY - startY) > 0) {
						state = PULL_To_REFRESH;
						changeHeaderViewByState();
					} else if (tempY - startY <= 0) {
						state = DONE;
						changeHeaderViewByState();
					}
				}
				if (state == PULL_To_REFRESH) {
					if ((tempY - startY) / RATIO >= headContentHeight / 2) {
						state = RELEASE_To_REFRESH;
						isBack = true;
						changeHeaderViewByState();
					} else if (tempY - startY <= 0) {
						state = DONE;
						changeHeaderViewByState();
					}
				}
				// The checks are sequential, so one move can take DONE to PULL_To_REFRESH and set
				// the padding in the same pass.
				if (state == DONE) {
					if (tempY - startY > 0) {
						state = PULL_To_REFRESH;
						changeHeaderViewByState();
					}
				}
				if (state == PULL_To_REFRESH) {
					// With a height of 120 and a 90 px pull, the padding is -120 + 30 = -90, so 30
					// px of the header shows.
					headView.setPadding(0, -1 * headContentHeight
							+ (tempY - startY) / RATIO, 0, 0);
				}
				if (state == RELEASE_To_REFRESH) {
					// Past the threshold, padding can go positive. A 450 px pull gives 150 - 120 =
					// 30, which pushes the header down with extra space above it.
					headView.setPadding(0, (tempY - startY) / RATIO
							- headContentHeight, 0, 0);
				}
			}
			break;
		}
		// The event always continues into DragSortListView's own handling; this method only tracks
		// the pull.
		return super.onTouchEvent(event);
	}

	/**
	 * Only REFRESHING and DONE set the padding here; in the two pull states, onTouchEvent sets it
	 * directly.
	 */
	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_To_REFRESH:
			break;

		case PULL_To_REFRESH:
			break;

		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			break;

		case DONE:
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			break;
		}
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The header is measured before it is attached, using a zero-size parent spec for width.
		// Height is exact only when the layout params give a positive height; otherwise it is
		// unspecified, so the header takes its natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// firstItemIndex counts the header as position 0, so it is 0 only when the list is
		// scrolled to its top.
		firstItemIndex = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onClick(View view) {
		// Each login button passes its string resource id and a fixed URL prefix to the listener;
		// with no listener set, a click does nothing.
		int id = view.getId();
		switch (id) {
		case R.id.share:
			if (syncListener != null) {
				syncListener.onShare();
			}
			break;
		case R.id.tz_xinlangweibodenglu:
			if (syncListener != null) {
				syncListener.onLogin(R.string.login_sina,
						"https://www.app.example/m/weibo/login?uuid=");
			}
			break;
		case R.id.tz_tengxunweibodenglu:
			if (syncListener != null) {
				syncListener.onLogin(R.string.login_qqweibo,
						"https://www.app.example/m/qq/weibo/login?uuid=");
			}
			break;
		case R.id.tz_qqhaodenglu:
			if (syncListener != null) {
				syncListener.onLogin(R.string.login_qq, "https://www.app.example/m/qq/login?uuid=");
			}
			break;
		}
	}

	public interface SyncListener {

		public void onLogin(int loginName, String loginUrl);

		public void onShare();
	}

	public void setSyncListener(SyncListener syncListener) {
		this.syncListener = syncListener;
	}

}
