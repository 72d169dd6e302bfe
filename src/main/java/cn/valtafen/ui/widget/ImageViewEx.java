/*
 * Records the view's measured height and width into public fields on every global layout pass of
 * its view tree, so other code can read its laid-out size; both stay 0 until the first pass.
 */
package cn.valtafen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ImageViewEx extends ImageView {
	public int finalHeight;
	public int finalWidth;

	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				finalHeight = getMeasuredHeight();
				finalWidth = getMeasuredWidth();
			}
		});
	}
}
