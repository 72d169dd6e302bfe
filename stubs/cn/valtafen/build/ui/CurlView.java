// Stand-in for an OpenGL page-curl renderer (see the class comment).
package cn.valtafen.build.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for an OpenGL page-curl renderer (the page-curl library the app built on, a
 * GLSurfaceView, which can't be had here). It shows the pages the code hands it through its
 * PageProvider with a Canvas, one page or a two-page spread, and turns them on the calls the code
 * makes (setCurrentIndex, curl) and on a drag: the turning sheet narrows towards the spine and
 * opens on the other side, showing its back side, which the provider hands over mirrored.
 */
public class CurlView extends View {

	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	private static final long TURN_DURATION = 400;

	public interface PageProvider {
		int getPageCount();

		void updatePage(CurlPage page, int width, int height, int index);
	}

	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	public interface BitmapChangedObserver {
		void onPageSizeChanged(int width, int height);
	}

	public interface PageChangedObserver {
		void onPageChanged(int page);

		void onPageTouch(boolean firstPage);
	}

	private PageProvider pageProvider;
	private SizeChangedObserver sizeChangedObserver;
	private BitmapChangedObserver bitmapChangedObserver;
	private PageChangedObserver pageChangedObserver;

	private int viewMode = SHOW_ONE_PAGE;
	private float marginLeft, marginTop, marginRight, marginBottom;
	private final RectF rectLeft = new RectF();
	private final RectF rectRight = new RectF();
	private int pageWidth, pageHeight;

	private int currentIndex;
	private final SparseArray<CurlPage> pages = new SparseArray<CurlPage>();

	/** A turn is shown while turning: forward turns sheet currentIndex, back sheet currentIndex - 1. */
	private boolean turning, turnForward, dragging;
	private float turnProgress, downX;
	private ValueAnimator animator;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public CurlView(Context context) {
		super(context);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
		clearPages();
		invalidate();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		this.sizeChangedObserver = observer;
	}

	public void setBitmapChangedObserver(BitmapChangedObserver observer) {
		this.bitmapChangedObserver = observer;
	}

	public void setPageChangedObserver(PageChangedObserver observer) {
		this.pageChangedObserver = observer;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		updatePageRects();
	}

	/** Margins are fractions of the view's width and height. */
	public void setMargins(float left, float top, float right, float bottom) {
		marginLeft = left;
		marginTop = top;
		marginRight = right;
		marginBottom = bottom;
		updatePageRects();
	}

	public void setCurrentIndex(int index) {
		endTurn();
		currentIndex = Math.max(0, Math.min(index, pageCount()));
		invalidate();
		pageChanged();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void onPause() {
		endTurn();
	}

	public void onResume() {
		invalidate();
	}

	/**
	 * Turns one page as if touched at (x, y) in screen coordinates: left of the view's middle
	 * turns back, right of it forward.
	 */
	public void curl(float x, float y) {
		if (turning) {
			return;
		}
		int[] location = new int[2];
		getLocationOnScreen(location);
		boolean forward = x >= location[0] + getWidth() / 2f;
		if (beginTurn(forward)) {
			animateTurn(1f);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updatePageRects();
		if (sizeChangedObserver != null) {
			sizeChangedObserver.onSizeChanged(w, h);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		endTurn();
		clearPages();
		super.onDetachedFromWindow();
	}

	private void updatePageRects() {
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		RectF view = new RectF(w * marginLeft, h * marginTop, w * (1 - marginRight), h * (1 - marginBottom));
		rectRight.set(view);
		rectLeft.set(view);
		if (viewMode == SHOW_TWO_PAGES) {
			rectRight.left = view.centerX();
			rectLeft.right = view.centerX();
		} else {
			// One page: the left page lies outside the view.
			rectLeft.offset(-view.width(), 0);
		}
		int width = (int) rectRight.width(), height = (int) rectRight.height();
		if (width != pageWidth || height != pageHeight) {
			pageWidth = width;
			pageHeight = height;
			clearPages();
			if (bitmapChangedObserver != null) {
				bitmapChangedObserver.onPageSizeChanged(width, height);
			}
		}
		invalidate();
	}

	private int pageCount() {
		return pageProvider == null ? 0 : pageProvider.getPageCount();
	}

	private CurlPage getPage(int index) {
		if (index < 0 || index >= pageCount() || pageWidth <= 0 || pageHeight <= 0) {
			return null;
		}
		CurlPage page = pages.get(index);
		if (page == null) {
			page = new CurlPage();
			pageProvider.updatePage(page, pageWidth, pageHeight, index);
			pages.put(index, page);
			// Only the sheets around the current one are kept.
			for (int i = pages.size() - 1; i >= 0; i--) {
				int key = pages.keyAt(i);
				if (key < currentIndex - 2 || key > currentIndex + 1) {
					pages.valueAt(i).recycle();
					pages.removeAt(i);
				}
			}
		}
		return page;
	}

	private void clearPages() {
		for (int i = 0; i < pages.size(); i++) {
			pages.valueAt(i).recycle();
		}
		pages.clear();
	}

	private void pageChanged() {
		if (pageChangedObserver != null) {
			pageChangedObserver.onPageChanged(currentIndex);
		}
	}

	private boolean beginTurn(boolean forward) {
		if (forward ? currentIndex >= pageCount() : currentIndex <= 0) {
			return false;
		}
		turning = true;
		turnForward = forward;
		turnProgress = 0;
		if (pageChangedObserver != null) {
			pageChangedObserver.onPageTouch(!forward);
		}
		return true;
	}

	/** Runs the turn on to 1 (done) or back to 0 (undone). */
	private void animateTurn(final float target) {
		animator = ValueAnimator.ofFloat(turnProgress, target);
		animator.setDuration((long) (TURN_DURATION * Math.abs(target - turnProgress)));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				turnProgress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animator = null;
				turning = false;
				if (target >= 1f) {
					currentIndex += turnForward ? 1 : -1;
				}
				invalidate();
				pageChanged();
			}
		});
		animator.start();
	}

	private void endTurn() {
		if (animator != null) {
			animator.end();
		}
		turning = false;
		dragging = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (turning || pageWidth <= 0) {
				return false;
			}
			float middle = viewMode == SHOW_TWO_PAGES ? rectRight.left : rectRight.centerX();
			dragging = beginTurn(x >= middle);
			downX = x;
			return dragging;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				// A forward drag crosses the spread from right to left, a back drag the other way.
				float distance = viewMode == SHOW_TWO_PAGES ? 2 * rectRight.width() : rectRight.width();
				float moved = turnForward ? downX - x : x - downX;
				turnProgress = Math.max(0f, Math.min(1f, moved / distance));
				invalidate();
			}
			return dragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				animateTurn(turnProgress > 0.25f && event.getActionMasked() == MotionEvent.ACTION_UP ? 1f : 0f);
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pageProvider == null || pageWidth <= 0) {
			return;
		}
		// At index i the left page is the back of sheet i - 1, the right page the front of sheet i.
		int left = currentIndex - 1, right = currentIndex, sheet = -1;
		if (turning) {
			sheet = turnForward ? currentIndex : currentIndex - 1;
			if (turnForward) {
				right = currentIndex + 1;
			} else {
				left = currentIndex - 2;
			}
		}
		drawSide(canvas, getPage(left), CurlPage.SIDE_BACK, rectLeft);
		drawSide(canvas, getPage(right), CurlPage.SIDE_FRONT, rectRight);
		if (sheet >= 0) {
			float spine = rectRight.left, width = rectRight.width();
			// Seen from the side it started on, the sheet narrows to the spine, then opens on the
			// other side.
			float opening = turnForward ? turnProgress : 1 - turnProgress;
			RectF rect;
			int side;
			if (opening < 0.5f) {
				rect = new RectF(spine, rectRight.top, spine + width * (1 - 2 * opening), rectRight.bottom);
				side = CurlPage.SIDE_FRONT;
			} else {
				rect = new RectF(spine - width * (2 * opening - 1), rectLeft.top, spine, rectLeft.bottom);
				side = CurlPage.SIDE_BACK;
			}
			drawSide(canvas, getPage(sheet), side, rect);
		}
	}

	private void drawSide(Canvas canvas, CurlPage page, int side, RectF rect) {
		if (page == null || rect.width() <= 0) {
			return;
		}
		Bitmap bitmap = page.getTexture(side);
		if (bitmap == null) {
			paint.setColor(page.getColor(side));
			canvas.drawRect(rect, paint);
		} else if (side == CurlPage.SIDE_BACK) {
			// Back sides come mirrored, as a sheet's back face is seen through the sheet.
			canvas.save();
			canvas.scale(-1, 1, rect.centerX(), rect.centerY());
			canvas.drawBitmap(bitmap, null, rect, paint);
			canvas.restore();
		} else {
			canvas.drawBitmap(bitmap, null, rect, paint);
		}
	}
}
