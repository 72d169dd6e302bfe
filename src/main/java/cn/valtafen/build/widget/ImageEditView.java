/*
 * ImageView that, once given a PXSpliterMaker through initEffect, paints a radial-gradient overlay
 * across the whole view after the image is drawn. The maker supplies the gradient colors and an
 * optional PorterDuff blend mode. The overlay rectangle takes the view's size at the first draw
 * and keeps it afterwards. Construction switches to a software layer on API 11 and above.
 */
package cn.valtafen.build.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.valtafen.build.entity.spliter.PXSpliterMaker;

public class ImageEditView extends ImageView {
    private PXSpliterMaker maker;
    private RectF overlayRect;
    private Paint paint;

    public ImageEditView(Context context) {
        super(context);
        init();
    }

    public ImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maker != null) {
            // The overlay rect is sized only while empty, so a later resize keeps the first size.
            initOverlay();
            drawMaker(canvas);
        }
    }

    /**
     * 画遮罩纹理
     *
     * @param canvas
     */
    public void drawMaker(Canvas canvas) {
        if (maker != null) {
            float w = overlayRect.width();
            float h = overlayRect.height();
            if (maker.getOverlayColor() != null) {
                if (maker.getOverlayMode() > -1) {
                    // The blend mode is set only when getOverlayMode is non-negative, and the
                    // paint keeps it for later draws.
                    paint.setXfermode(new PorterDuffXfermode(maker.getOverlayModeRes()));
                }
                paint.setColorFilter(null);
                // Centred gradient whose radius is the larger side; e.g. a 400x300 view gets
                // radius 400. The null positions space the colors evenly.
                RadialGradient r = new RadialGradient(w / 2, h / 2, Math.max(w, h), maker.getOverlayColor(), null, Shader.TileMode.CLAMP);
                paint.setShader(r);
                canvas.drawRect(overlayRect, paint);
            }
        }
    }

    public void initEffect(PXSpliterMaker maker) {
        this.maker = maker;
        // paint and overlayRect are created only with a non-null maker; drawMaker needs both.
        if (this.maker != null) {
            paint = new Paint();
            overlayRect = new RectF();
        }
    }

    /**
     * 初始化遮罩
     */
    protected void initOverlay() {
        if (overlayRect != null && overlayRect.isEmpty()) {
            overlayRect.set(0, 0, getWidth(), getHeight());
        }
    }

    @SuppressLint("NewApi")
    private void init() {
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        maker = null;
        paint = null;
        overlayRect = null;
        super.finalize();
    }
}
