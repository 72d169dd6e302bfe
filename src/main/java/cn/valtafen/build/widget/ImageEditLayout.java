/*
 * Handles one-finger drag and two-finger pinch, with optional rotation, for the first child by
 * editing that child's image matrix. initPoints must be called with the bitmap size before touches
 * have any effect. It sets nine reference points (corners, edge midpoints and centre) and the
 * bitmap rectangle; these are remapped through the matrix on every change, so dstPoints and
 * dstRect follow where the image sits on screen. With the drag limit on, lifting a finger scales a
 * shrunken image back up until it fits the layout's width or height, then recentres it. During a
 * pinch, checkScale notifies the max listener when the displayed scale crosses full size.
 */
package cn.valtafen.build.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.valtafen.image.util.BitmapUtils;

public class ImageEditLayout extends RelativeLayout {
    private ImageEditView imageView;
    final static int NONE = 0;
    final static int DRAG = 1;
    final static int ZOOM = 2;
    /**
     * NONE ignores moves, DRAG translates by finger movement, and ZOOM scales and rotates from two
     * fingers.
     */
    int mode = NONE;
    float[] src;
    float[] dst;
    /**
     * Nine x,y pairs in bitmap coordinates; indices 16 and 17 are the centre, which getMidPoint
     * reads after mapping.
     */
    public float[] srcPoints;
    public float[] dstPoints;
    public RectF srcRect;
    public RectF dstRect;
    PointF start = new PointF();
    PointF mid = new PointF();
    PointF point1 = new PointF();
    PointF point2 = new PointF();
    /**
     * Finger distance at the last accepted zoom step; its ratio to the new distance gives the step
     * scale.
     */
    float oldDist = 1f;
    private Matrix m = new Matrix();
    private boolean inited = false;
    private float fixScale = 1f;
    private int bmWidth;
    private int bmHeight;
    private int sampleSize = 1;
    private boolean aollowRotate = true;
    private boolean limit = false;
    private BitmapUtils.ScalingLogic scalingLogic = BitmapUtils.ScalingLogic.CROP;
    private EditPageView.MaxListener maxListener;
    private EditPageView.MinListener minListener;
    private boolean max;
    private boolean normal;
    private boolean rotate;

    public ImageEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageEditLayout(Context context) {
        super(context);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Only the first child added is kept, and it is cast to ImageEditView, so a first child of
        // another type throws ClassCastException.
        if (imageView == null) {
            imageView = (ImageEditView) child;
        }
    }

    /**
     * Touches are ignored after this until initPoints runs again and recreates the points, rect
     * and PointF objects.
     */
    public void release() {
        inited = false;
        dst = null;
        src = null;
        point2 = null;
        point1 = null;
        mid = null;
        start = null;
        oldDist = 0;
        dstPoints = null;
        srcPoints = null;
        dstRect = null;
        srcRect = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed even before initialisation, so views beneath never receive them.
        if (imageView == null || !inited) {
            return true;
        }
        // Masking strips the pointer index, so second-finger down and up events match their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            // Lifting either finger ends the gesture; the remaining finger does not drag again
            // until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                mode = NONE;
                if (limit) {
                    m.set(imageView.getImageMatrix());
                    int screenWidth = getWidth();
                    int screenHeight = getHeight();
                    RectF rect = new RectF(0, 0, bmWidth, bmHeight);
                    m.mapRect(rect);
                    float bmWdith = rect.width();
                    float rectHeight = rect.height();//高度
                    float bmRatio = bmWdith / rectHeight;
                    float screenRatio = (float) screenWidth / (float) screenHeight;
                    // Chooses the side the image reaches first; e.g. a 1000x1000 layout and a
                    // shown 500x250 image give a ratio of 2 > 1, so scaleRatio = 1000 / 500 = 2
                    // and the image grows to fill the width.
                    float scaleRatio = bmRatio > screenRatio ? screenWidth / bmWdith : screenHeight / rectHeight;
                    // Only scales up: an image already large enough keeps its size. The scale has
                    // no pivot, which is why the centring step follows.
                    if (scaleRatio > 1) {
                        m.postScale(scaleRatio, scaleRatio);
                        if (minListener != null) {
                            minListener.onMin(true);
                            normal = false;
                        }
                    }
                    if (scalingLogic == BitmapUtils.ScalingLogic.CROP) {
                        BitmapUtils.center(m, bmWidth, bmHeight, screenWidth, screenHeight);
                    } else {
                        BitmapUtils.centerMatrix(m, bmWidth, bmHeight, screenWidth, screenHeight);
                    }
                    // Reference points are remapped after the snap, so getMidPoint returns the
                    // final centre.
                    m.mapPoints(dstPoints, srcPoints);
                    m.mapRect(dstRect, srcRect);
                    imageView.setImageMatrix(m);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode != NONE) {
                    m.reset();
                    // Starts from the view's current matrix, so each move applies only the change
                    // since the previous event.
                    m.set(imageView.getImageMatrix());
                    if (mode == DRAG) {
                        // Translates by the delta since the last move and then advances start, so
                        // motion accumulates without double counting.
                        m.postTranslate(event.getX() - start.x, event.getY() - start.y);
                        m.mapPoints(dstPoints, srcPoints);
                        m.mapRect(dstRect, srcRect);
                        start.set(event.getX(), event.getY());
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        // Skips steps with fingers closer than 10 px, where tiny distances would
                        // give extreme ratios.
                        if (newDist > 10f) {
                            float scale = newDist / oldDist;
                            // A step outside (0.4, 2] is skipped and oldDist is kept, so the next
                            // step is measured against the last accepted distance; e.g. 100 to 150
                            // gives 1.5, which is applied.
                            if (scale > 0.4f && scale <= 2f) {
                                // Scaling and rotation pivot on the image's mapped centre, not on
                                // the midpoint between the fingers.
                                PointF midPoint = getMidPoint();
                                m.postScale(scale, scale, midPoint.x, midPoint.y);
                                float rotate = computeDegree(event);
                                // computeDegree yields NaN when, e.g., both finger lines are
                                // vertical (infinity minus infinity), so that step scales without
                                // rotating.
                                if (aollowRotate && !Float.isNaN(rotate)) {
                                    m.postRotate(rotate, midPoint.x, midPoint.y);
                                }
                                m.mapPoints(dstPoints, srcPoints);
                                m.mapRect(dstRect, srcRect);
                                point1.set(event.getX(0), event.getY(0));
                                point2.set(event.getX(1), event.getY(1));
                                oldDist = newDist;
                            }
                        }
                        // Runs on every zoom move, including skipped steps.
                        checkScale();
                    }
                    imageView.setImageMatrix(m);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                point1.set(event.getX(0), event.getY(0));
                point2.set(event.getX(1), event.getY(1));
                if (oldDist > 10f) {
                    mode = ZOOM;
                }
                break;
        }
        return true;
    }

    private void checkScale() {
        // When rotate is set, the rectangle swaps the bitmap width and height before mapping.
        RectF rect = new RectF(0, 0, rotate ? bmHeight : bmWidth, rotate ? bmWidth : bmHeight);
        m.mapRect(rect);
        // Shown width divided by bitmap width, then by sampleSize, times fixScale gives the scale;
        // e.g. 800 / 500 / 2 * 1 = 0.8, which counts as normal. The normal and max flags make each
        // listener fire only on a crossing.
        float bmWdith = rect.width();
        //计算缩放比
        if (bmWdith / (float) bmWidth / (float) sampleSize * (float) fixScale <= 1f) {
            if (!normal && maxListener != null) {
                maxListener.onNormal();
                normal = true;
                max = false;
            }
        } else {
            if (!max && maxListener != null) {
                maxListener.onMax(true);
                normal = false;
                max = true;
            }
        }
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Distance between pointers 0 and 1, so it must only run while two fingers are down.
        return FloatMath.sqrt(x * x + y * y);
    }

    private float computeDegree(MotionEvent event) {
        // Uses tan θ = (k1 - k2) / (1 + k1·k2) on the current finger line and the line at the last
        // accepted step, so each step rotates only by the change; atan keeps the result within
        // ±90°.
        float k1 = (event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0));
        float k2 = (point2.y - point1.y) / (point2.x - point1.x);
        float k = (k1 - k2) / (1 + k1 * k2);
        double tan = Math.atan(k);
        return (float) Math.toDegrees((float) tan);
    }

    public void initPoints(int bmWidth, int bmHeight) {
        this.bmWidth = bmWidth;
        this.bmHeight = bmHeight;
        // Midpoints use integer division, so an odd size truncates; e.g. width 301 gives 150.
        srcPoints = new float[]{
                0, 0,
                bmWidth / 2, 0,
                bmWidth, 0,
                bmWidth, bmHeight / 2,
                bmWidth, bmHeight,
                bmWidth / 2, bmHeight,
                0, bmHeight,
                0, bmHeight / 2,
                bmWidth / 2, bmHeight / 2
        };
        // Mapped points start equal to the source values until the first matrix change.
        dstPoints = srcPoints.clone();
        srcRect = new RectF(0, 0, bmWidth, bmHeight);
        dstRect = new RectF(srcRect);
        // Fresh PointF objects replace any that release set to null.
        start = new PointF();
        mid = new PointF();
        point1 = new PointF();
        point2 = new PointF();
        inited = true;
    }

    public void setAollowRotate(boolean aollowRotate) {
        this.aollowRotate = aollowRotate;
    }

    public void setDragLimit(boolean limit) {
        this.limit = limit;
    }

    public void setScalingLogic(BitmapUtils.ScalingLogic scalingLogic) {
        this.scalingLogic = scalingLogic;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void setFixScale(float fixScale) {
        this.fixScale = fixScale;
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    public PointF getMidPoint() {
        PointF mid = new PointF();
        // The ninth pair is the mapped bitmap centre; a new PointF is returned on each call.
        mid.x = dstPoints[16];
        mid.y = dstPoints[17];
        return mid;
    }

    public void setMaxListener(EditPageView.MaxListener maxListener) {
        this.maxListener = maxListener;
    }

    public void setMinListener(EditPageView.MinListener minListener) {
        this.minListener = minListener;
    }
}
