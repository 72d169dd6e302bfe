package cn.valtafen.build.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Page turn of the calendar preview: the page lifts away upwards under the binding strip
 * (startNext) or comes down over the page shown (startPrevious). It takes no touches.
 */
public class PageWidget extends View {

	private static final long DURATION = 400;

	private int width, height;

	private Bitmap current, next;

	private boolean forward;

	private float progress;

	private ValueAnimator animator;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public PageWidget(Context context) {
		super(context);
	}

	public void setScreen(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setBitmaps(Bitmap current, Bitmap next) {
		this.current = current;
		this.next = next;
	}

	public void startNext(int delay) {
		start(true, delay);
	}

	public void startPrevious(int delay) {
		start(false, delay);
	}

	private void start(boolean forward, int delay) {
		// A turn still running ends first; the caller has just made this view visible.
		int visibility = getVisibility();
		finished();
		setVisibility(visibility);
		this.forward = forward;
		progress = 0;
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(DURATION);
		animator.setStartDelay(delay);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The page view underneath shows the page turned to.
				animator = null;
				progress = 1;
				setVisibility(View.INVISIBLE);
			}
		});
		animator.start();
	}

	public void finished() {
		if (animator != null) {
			animator.end();
		}
	}

	public void release() {
		if (animator != null) {
			animator.removeAllListeners();
			animator.cancel();
			animator = null;
		}
		current = null;
		next = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (current == null || next == null || current.isRecycled() || next.isRecycled()) {
			return;
		}
		// next() hands (old, new) and curls the old page up; previous() hands (new, old) and
		// brings the new page down over the old one.
		Bitmap under = next;
		Bitmap over = current;
		float edge = forward ? height * (1 - progress) : height * progress;
		Rect page = new Rect(0, 0, width, height);
		canvas.drawBitmap(under, null, page, paint);
		canvas.save();
		canvas.clipRect(0, 0, width, edge);
		canvas.drawBitmap(over, null, page, paint);
		canvas.restore();
		// The back of the lifted page, folded over its lower edge.
		float back = Math.min(edge, (height - edge) / 2);
		paint.setColor(0xFFE0E0E0);
		canvas.drawRect(0, edge - back, width, edge, paint);
		paint.setColor(0xFF808080);
		canvas.drawRect(0, edge - 2, width, edge, paint);
	}
}
