/*
 * Draws a dark grey rectangular outline around the whole view once drawBleeBox has supplied the
 * paint. The stroke width scales with the source width.
 */
package cn.valtafen.build.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 出血线模板视图*/
public class BleeBoxView extends View {
	private Paint paint = null;
	private boolean drawBleeBox = false;

	public BleeBoxView(Context ctx) {
		super(ctx);
	}

	public BleeBoxView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public void drawBleeBox(int srcWidth, int srcHeight) {
		paint = new Paint();
		paint.setColor(0xff333333);
		paint.setStyle(Paint.Style.STROKE);
		// The width is 36 per 628 units of source width, truncated to int. For example, srcWidth
		// 628 gives 36 and srcWidth 1256 gives 72.
		int strokeWidth = (int)(srcWidth / 628.0f * 36);
		
		paint.setStrokeWidth(strokeWidth);
		
		drawBleeBox = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawBleeBox)
		{
			// The stroke is centred on the view's edges, so half of its width falls outside the
			// bounds.
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}
}
