/*
 * Shows a page's photo inside an editable frame: the source file is decoded at a reduced sample
 * size, its image matrix is restored or computed, and the user can drag, pinch-scale and rotate
 * it. addImageView builds the frame and calls handleBitmap, which decodes through createBitmap,
 * sets the matrix, reapplies stored color filters and the spliter maker, then reports a status
 * code to the OnLoadedListener. Rotation calls and pinch gestures end in checkScale, which
 * compares the output size with the decoded pixels and reports to maxListener; checkMin reports to
 * minListener. needSave records user edits, and getFixImageViewMatrix converts the on-screen
 * matrix to full-resolution coordinates.
 */
package cn.valtafen.build.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.spliter.PXSpliterMaker;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.image.util.BitmapUtils.ScalingLogic;
import cn.valtafen.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 编辑视图
 * 
 */
public class EditPageView extends PageView {

	/**
	 * Effect layer of the color filter; getColorMatrix applies it after fillLightFilter, and
	 * setColorMatrixColorFilter with type 2 or 3 replaces or clears it.
	 */
	private ColorMatrix effectFilter;
	private ColorMatrix fillLightFilter;
	private PXSpliterMaker maker;

	private Bitmap source;// 原图
	protected int outWidth;
	protected int outHeight;
	protected int bmWidth;
	protected int bmHeight;

	protected int lWidth;
	protected int lHeight;

	/**
	 * These defaults are replaced by the template's output size in addImageView; they act as
	 * thresholds for the halving loop in createBitmap and for checkMin.
	 */
	protected int outputWidth = 2592;// 输出最小宽度
	protected int outputHeight = 1936; // 输出最小高度
	protected int inSampleSize = 1;// 当前采样系数

	/**
	 * Output width divided by frame width (lWidth), set in handleBitmap; checkScale multiplies the
	 * mapped bitmap by it to get output pixels.
	 */
	protected float fixScale = 1.0f;// 最终缩放比例
	/**
	 * checkScale flags max only when an output pixel would stretch a source pixel by more than
	 * 0.2%.
	 */
	protected float warnScale = 1.002f;

	private ImageEditLayout editLayout;
	private boolean rotate = false;// 顺时锤旋转90读或-90读,需要对宽高进行互换
	private boolean dragLimit = false;// 是否限制拖动(拖动之后图片回到最小值,不可以空出空白部分)

	private boolean allowRotate = true;// 允许旋转图片
	private float degrees = 0;// 角度
	/**
	 * -1 means unset; while below 1, addImageView and handleBitmap start from angle 0. setRotate
	 * stores the resulting angle here.
	 */
	private float offsetDegrees = -1;// 偏移角度

	private boolean max = true;
	private boolean min = true;

	private ScalingLogic scalingLogic = ScalingLogic.CROP;// 剪切或适应

	private float preDegrees = 0;// 上一次选择角度
	private float lastDegrees = 0;// 上一次保存角度
	private OnLoadedListener onLoaded;
	/**
	 * Set by touches under the default listener, by setRotate(float) and by filter changes whose
	 * type is not -1.
	 */
	private boolean needSave;
	private float oldDegrees;// 上一次页正角度
	
	public EditPageView(Context context) {
		super(context);
	}
	
	public EditPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnLoaded(OnLoadedListener onLoaded) {
		this.onLoaded = onLoaded;
	}
	
	@Override
	protected void afterDoInvalidate(Context context) {
		// The bleed box is added only for picture pages and covers the whole page size.
		if (type == Templates.TYPE_PIC) {
			BleeBoxView bleeBoxView = new BleeBoxView(context);
			bleeBoxView.drawBleeBox(width, height);
			RelativeLayout.LayoutParams bleeBoxLayout = new RelativeLayout.LayoutParams(width, height);
			content.addView(bleeBoxView, bleeBoxLayout);
		}
	}


	@Override
	protected void addImageView(RelativeLayout content, Pager pager, int width, int height, int marginLeft, int marginTop) {
		Context context = getContext();
		Template template = this.template;
		// The frame size in view pixels is the template image size times the page scale.
		lWidth = (int) (template.image.width * scale);
		lHeight = (int) (template.image.height * scale);
		outputWidth = template.image.outputWidth;
		outputHeight = template.image.outputHeight;
		imageView = new ImageEditView(context);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(lWidth, lHeight);
		layout.setMargins((int) (template.image.x * scale), (int) (template.image.y * scale), 0, 0);
		editLayout = new ImageEditLayout(context);
		// A supplied listener replaces the default one, so touches then no longer set needSave
		// here.
		if (imageTouchListener != null) {
			editLayout.setOnTouchListener(imageTouchListener);
		} else {
			editLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					needSave = true;
					return false;
				}
			});
		}
		content.addView(editLayout, layout);
		RelativeLayout.LayoutParams layout1 = new RelativeLayout.LayoutParams(lWidth, lHeight);
		editLayout.addView(imageView, layout1);
		// A stored offset of 180 gives 90 here; handleBitmap then adds oldDegrees or recomputes
		// the angle.
		degrees = offsetDegrees < 1 ? 0 : offsetDegrees - 90;
		rotate = false;
		handleBitmap(pager, template);
	}

	private void handleBitmap(Pager pager, Template template) {
		// The previous bitmap is recycled before a new decode, so references from getSource()
		// become unusable.
		if (source != null && !source.isRecycled()) {
			source.recycle();
		}
		// Stays 0 when createBitmap returns null without an exception, for example when the file's
		// bounds cannot be read.
		int code = 0;
		try {
			source = createBitmap(pager.getSrc(), 1);
		} catch (FileNotFoundException e) {
			code = 404;
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			code = 500;
			e.printStackTrace();
		}
		if(source != null) {
			bmWidth = source.getWidth();
			bmHeight = source.getHeight();
			imageView.setImageBitmap(source);
			editLayout.initPoints(bmWidth, bmHeight);
			fixScale = template.image.outputWidth / (float)lWidth;
			Matrix matrix = new Matrix();
			if(pager.getMatrix() != null) {
				float[] values = pager.getMatrix();
				matrix.setValues(values);
				// A saved matrix belongs to a page of preWidth×preHeight; scaling by
				// width/preWidth and height/preHeight fits it to the current page, and
				// getImageViewMatrix applies the inverse.
				if(preWidth != 0 && preHeight != 0) {
					matrix.postScale(width / (float)preWidth, height / (float)preHeight);
				}
				degrees += oldDegrees;
				checkScale(matrix);
			} else {
				float degrees = 0;
				// 判断并处理旋转90度
				if (type == Templates.TYPE_PIC) {
					if (template.image.width > template.image.height) {
						if (bmWidth < bmHeight) {
							degrees = 90;
						}
					} else {
						if (bmWidth > bmHeight) {
							degrees = 90;
						}
					}
				} else {
					degrees = AppUtils.getOrientation(pager.getSrc());
					if(template.degrees != 0) {
						degrees += template.degrees;
					}
				}
				// setRotate then adds degrees back: with no offset the result is degrees (say 90);
				// with an offset of 180 it is 180 - 90 + 90 = 180.
				this.degrees =  offsetDegrees < 1 ? 0 : offsetDegrees - degrees;
				setRotate(matrix, degrees);
			}
			imageView.setImageMatrix(matrix);
			if(pager.getColor() != null) {
				effectFilter = new ColorMatrix(pager.getColor());
			}
			if(pager.getLight() != null) {
				fillLightFilter = new ColorMatrix(pager.getLight());
			}
			// 处理PXSpliterMaker
			if(pager.getMaker() != null) {
				setPXSpliterMaker(pager.getMaker());
			}
			// Type -1 reapplies the stored filters without setting needSave.
			setColorMatrixColorFilter(null, -1);
			code = 200;
		}
		if(onLoaded != null) {
			onLoaded.onLoaded(code);
		}
	}

	private Bitmap createBitmap(final String src, int mInSampleSize) throws FileNotFoundException {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Only the first call measures the file; OOM retries arrive with a sample size above 1
			// and skip this step.
			if (mInSampleSize == 1) {
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(src, opts);
				// Unreadable bounds give null, which handleBitmap reports as code 0.
				if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
					return null;
				}
				int width = opts.outWidth;
				outWidth = width;
				int height = opts.outHeight;
				outHeight = height;
				// A 5184×3888 file with 2592×1936 limits halves to 2592×1944 (size 2), then to
				// 1296×972 (size 4), then stops.
				while (width >= outputWidth && height >= outputHeight) {
					width /= 2;
					height /= 2;
					mInSampleSize *= 2;
				}
				opts.inJustDecodeBounds = false;
				// type为0时不进行压缩
				if (type == Templates.TYPE_HEAD) {
					mInSampleSize = 1;
				}
			}
			BitmapUtils.setInNativeAllocTrue(opts);
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inDither = false;
			opts.inSampleSize = mInSampleSize;
			// Records the sample size actually used; checkScale and getFixImageViewMatrix divide
			// by it.
			inSampleSize = mInSampleSize;
			// ParcelFileDescriptor.open throws FileNotFoundException for a missing file, which
			// handleBitmap turns into code 404.
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(src), ParcelFileDescriptor.MODE_READ_ONLY);
			try {
				bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
			} finally {
				try {
					pfd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// On out-of-memory the decode repeats with twice the sample size.
			return createBitmap(src, mInSampleSize * 2);
		} finally {
			BitmapUtils.gc();
		}
		return bitmap;
	}

	void setScale(Matrix matrix) {
		if (minListener != null) {
			minListener.onNormal();
		}
		// rotate is passed so the crop scale is computed with width and height swapped at 90 and
		// 270 degrees.
		float scale = AppUtils.getCropScale(scalingLogic, bmWidth, bmHeight, lWidth, lHeight, rotate);
		checkMin();
		if (scale != 1) {
			matrix.postScale(scale, scale);
		}
		checkScale(matrix);
	}

	public void setRotate(float degrees) {
		// setRotate(Matrix, float) calls matrix.setRotate, which replaces the matrix contents;
		// scale and position are rebuilt there by setScale and the centering call.
		setRotate(new Matrix(getImageViewMatrix()), degrees);
		needSave = true;
	}

	public void setRotate(Matrix matrix, float degrees) {
		// Resetting preDegrees makes the next updateRotate delta start from zero.
		preDegrees = 0;
		this.degrees += degrees;
		// Only angles of 360 or more wrap: 270 + 180 = 450 becomes 90; negative sums stay
		// negative.
		if (this.degrees >= 360) {
			this.degrees %= 360;
		}
		// Set after the wrap; any angle other than 90 or 270 keeps width and height
		// unswapped.
		rotate = this.degrees == 90 || this.degrees == 270;
		
		offsetDegrees = this.degrees;
		matrix.setRotate(this.degrees);
		setScale(matrix);
		if (scalingLogic == ScalingLogic.CROP) {// 裁剪才进行居中操作
			BitmapUtils.center(matrix, bmWidth, bmHeight, lWidth, lHeight);
		} else {
			BitmapUtils.centerMatrix(matrix, bmWidth, bmHeight, lWidth, lHeight);
		}
		imageView.setImageMatrix(matrix);
	}

	public void updateRotate(float degrees) {
		Matrix matrix = new Matrix(imageView.getImageMatrix());
		// 只旋转与上一次角度的差值
		float delta = degrees - preDegrees;
		// The delta is applied around the frame center, so repeated slider moves add up to the
		// slider's absolute angle.
		matrix.postRotate(delta, lWidth / 2, lHeight / 2);
		preDegrees = degrees;
		imageView.setImageMatrix(matrix);
		// The absolute slider angle is passed, and checkScale keeps it as lastDegrees.
		checkScale(matrix, degrees);
	}

	public void setPXSpliterMaker(PXSpliterMaker maker) {
		this.maker = maker;
		if (imageView != null && imageView instanceof ImageEditView) {
			ImageEditView editView = (ImageEditView) imageView;
			editView.initEffect(maker);
		}
	}

	public PXSpliterMaker getPxSpliterMaker() {
		return maker;
	}

	public void setColorMatrixColorFilter(ColorMatrix colorMatrix) {
		ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
		imageView.setColorFilter(colorMatrixColorFilter);
		imageView.postInvalidate();
	}
	
	public void setColorMatrixColorFilter(ColorMatrix colorMatrix, int type) {
		// type为-1时只重新应用当前滤镜
		if(type != -1) {
			// 1 sets fill light, 2 sets effect, 3 clears only the effect, and any other value
			// except -1 clears both.
			if(type == 1) {
				fillLightFilter = colorMatrix;
			} else if(type == 2) {
				effectFilter = colorMatrix;
			} else if(type == 3) {
				effectFilter = null;
			} else {
				fillLightFilter = null;
				effectFilter = null;
			}
		}
		colorMatrix = getColorMatrix();
		setColorMatrixColorFilter(colorMatrix);
		if(type != -1) {
			needSave = true;
		}
	}
	/**
	 * 获取带滤镜的ColorMatrix
	 * @return
	 */
	public ColorMatrix getColorMatrix() {
		// With both layers null this stays the identity matrix, so the image shows unfiltered.
		ColorMatrix colorMatrix = new ColorMatrix();
		if(fillLightFilter != null) {
			colorMatrix.postConcat(fillLightFilter);
		}
		if(effectFilter != null) {
			colorMatrix.postConcat(effectFilter);
		}
		return colorMatrix;
	}

	public Matrix getImageViewMatrix() {
		Matrix matrix = new Matrix(imageView.getImageMatrix());
		if(preWidth != 0 && preHeight != 0) {
			// Inverse of the rescale in handleBitmap, so a matrix saved here and restored on a
			// page of another size lands in the same place.
			matrix.postScale(preWidth / (float)width, preHeight / (float)height);
		}
		return matrix;
	}
	
	/**获取缩放到真实位图后矩阵的变化信息**/
	public Matrix getFixImageViewMatrix() {
		// The scale factor equals fixScale: it takes frame pixels to output pixels.
		Matrix matrix = new Matrix(imageView.getImageMatrix());
		// 缩放到原始比例
		float scale = template.image.outputWidth / (float)lWidth;
		matrix.postScale(scale, scale);
		// 记录采样图映射后的位置
		RectF oldcenter = new RectF(0, 0, outWidth / inSampleSize, outHeight / inSampleSize);
		matrix.mapRect(oldcenter);
		// 然后缩放到1:1比例
		matrix.postScale(1 / (float) inSampleSize, 1 / (float) inSampleSize);
		// 再次获取真实图片的中心位置
		RectF center = new RectF(0, 0, outWidth, outHeight);
		matrix.mapRect(center);
		// 移动偏移值
		matrix.postTranslate(oldcenter.centerX() - center.centerX(), oldcenter.centerY() - center.centerY());
		return matrix;
	}
	

	/*****************
	 * 处理相关参数
	 *****************/

	public int getlWidth() {
		return lWidth;
	}

	public int getlHeight() {
		return lHeight;
	}

	public Bitmap getSource() {
		return source;
	}

	public int getOutWidth() {
		return outWidth;
	}

	public int getOutHeight() {
		return outHeight;
	}

	public int getInSampleSize() {
		return inSampleSize;
	}

	public float getLastDegrees() {
		return lastDegrees;
	}

	public void setLastDegrees(float lastDegrees) {
		this.lastDegrees = lastDegrees;
		// preDegrees is set too, so the next updateRotate rotates only by the difference from the
		// restored angle.
		this.preDegrees = lastDegrees;
	}

	public float getDegrees() {
		return degrees;
	}
	
	public void setOldDegrees(float oldDegrees) {
		this.oldDegrees = oldDegrees;
	}

	public boolean isRotate() {
		return rotate;
	}


	public void setAollowRotate(boolean aollowRotate) {
		this.allowRotate = aollowRotate;
	}

	public void setDragLimit(boolean dragLimit) {
		this.dragLimit = dragLimit;
	}

	public void setScalingLogic(ScalingLogic scalingLogic) {
		this.scalingLogic = scalingLogic;
	}

	public ScalingLogic getScalingLogic() {
		return scalingLogic;
	}

	public void setOffsetDegrees(float offsetDegrees) {
		this.offsetDegrees = offsetDegrees;
	}

	public boolean isNeedSave() {
		return needSave;
	}

	public void setNeedSave(boolean needSave) {
		this.needSave = needSave;
	}

	@Override
	public void release() {
		// The maker is detached from the image view before the base release runs.
		setPXSpliterMaker(null);
		super.release();
		if (source != null && !source.isRecycled()) {
			source.recycle();
		}
		source = null;
		fillLightFilter = null;
		effectFilter = null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Listeners are cleared so they are not called again from this view.
		maxListener = null;
		minListener = null;
	}

	/**
	 * 编辑布局
	 * 
	 */
	private class ImageEditLayout extends RelativeLayout {

		// 触摸模式
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		/**
		 * DRAG starts on the first finger, ZOOM on a second finger more than 10 pixels away, NONE
		 * when any finger lifts.
		 */
		int mode = NONE;

		// Remember some things for zooming
		PointF start = new PointF();
		PointF point1 = new PointF();
		PointF point2 = new PointF();
		float oldDist = 1f;

		/**
		 * Nine bitmap points: four corners, four edge midpoints and the center; dstPoints holds
		 * their mapped positions after each drag or zoom.
		 */
		public float[] srcPoints;
		public float[] dstPoints;
		public RectF srcRect;
		public RectF dstRect;

		private Matrix m = new Matrix();
		private ImageEditView imageView;
		/**
		 * Set by initPoints; until then every touch is consumed and ignored.
		 */
		private boolean inited = false;

		public ImageEditLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ImageEditLayout(Context context) {
			super(context);
		}

		public void addView(View child, LayoutParams params) {
			super.addView(child, params);
			if (imageView == null) {
				// The first child added is kept as the image view and must be an ImageEditView.
				imageView = (ImageEditView) child;
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (imageView == null || !inited) {
				return true;
			}
			RectF src;
			float width, height;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				// Snap-back: a mapped 400×300 image in a 600×400 layout has aspect 1.33 below 1.5,
				// so dstScale = 400/300 and it grows to 533×400; only scales above 1 are applied.
				if (dragLimit) {
					m.set(imageView.getImageMatrix());
					width = getWidth();
					height = getHeight();
					src = new RectF(0, 0, bmWidth, bmHeight);
					m.mapRect(src);

					float dw = src.width();
					float dh = src.height();
					float sw = width;
					float sh = height;
					float daspect = dw / dh;
					float saspect = sw / sh;
					float dstScale = 0;
					if (daspect > saspect) {
						dstScale = sw / dw;
					} else {
						dstScale = sh / dh;
					}
					if (dstScale > 1) {
						m.postScale(dstScale, dstScale);
					}
					if (scalingLogic == ScalingLogic.CROP) {// 裁剪才进行居中操作
						BitmapUtils.center(m, bmWidth, bmHeight, (int) width, (int) height);
					} else {
						BitmapUtils.centerMatrix(m, bmWidth, bmHeight, (int) width, (int) height);
					}
					m.mapPoints(dstPoints, srcPoints);
					m.mapRect(dstRect, srcRect);
					imageView.setImageMatrix(m);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				point1.set(event.getX(0), event.getY(0));
				point2.set(event.getX(1), event.getY(1));
				// Two fingers 10 pixels apart or closer leave the gesture in DRAG mode.
				if (oldDist > 10f) {
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode != NONE) {
					m.reset();
					m.set(imageView.getImageMatrix());
					if (mode == DRAG) {
						m.postTranslate(event.getX() - start.x, event.getY() - start.y);
						m.mapPoints(dstPoints, srcPoints);
						m.mapRect(dstRect, srcRect);
						// start moves with each event, so each translation is relative to the
						// previous move.
						start.set(event.getX(), event.getY());
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 10f) {
							float scale = newDist / oldDist;
							if(newDist > oldDist) {
								max = true;
							}
							// A ratio at or below 0.4 or above 2 is treated as a jump; break
							// leaves the switch, so the matrix is not set for that event.
							if (scale <= 0.4f || scale > 2) {
								break;
							}
							// The pivot is the mapped bitmap center (dstPoints 16 and 17), not the
							// midpoint between the fingers.
							PointF midPoint = getMidPoint();
							m.postScale(scale, scale, midPoint.x, midPoint.y);
							float angle = computeDegree(event);
							if (allowRotate) {
								if (!Float.isNaN(angle)) {
									m.postRotate(angle, midPoint.x, midPoint.y);
								}
							}
							m.mapPoints(dstPoints, srcPoints);
							m.mapRect(dstRect, srcRect);
							point1.set(event.getX(0), event.getY(0));
							point2.set(event.getX(1), event.getY(1));
							oldDist = newDist;
							// checkScale keeps the last saved angle, since a pinch does not change
							// lastDegrees.
							checkScale(m);
						}
					}
					imageView.setImageMatrix(m);
				}
				break;
			}
			return true;
		}

		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}

		private float computeDegree(MotionEvent event) {
			// Uses tan(a−b) = (tan a − tan b)/(1 + tan a·tan b): a previous horizontal line (0)
			// and a current 45° line (1) give 1, so 45 degrees. Vertical lines can make the result
			// NaN, which the caller skips.
			float tana = (event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0));
			float tanb = (point2.y - point1.y) / (point2.x - point1.x);
			float tanc = (tana - tanb) / (1 + tana * tanb);
			return (float) Math.toDegrees((float) Math.atan(tanc));
		}

		public void initPoints(int initBmWidth, int initBmHeight) {
			// Integer halves truncate, so for odd sizes the midpoints sit half a pixel toward the
			// origin.
			srcPoints = new float[] {
			0.0f, 0.0f, initBmWidth / 2, 0.0f, initBmWidth, 0.0f,
					initBmWidth, initBmHeight / 2,
					initBmWidth, initBmHeight,
					initBmWidth / 2, initBmHeight,
					0.0f, initBmHeight,
					0.0f, initBmHeight / 2,
					initBmWidth / 2, initBmHeight / 2
			};
			dstPoints = srcPoints.clone();
			srcRect = new RectF(0, 0, initBmWidth, initBmHeight);
			dstRect = new RectF(srcRect);
			inited = true;
		}

		public PointF getMidPoint() {
			PointF mid = new PointF();
			mid.x = dstPoints[16];
			mid.y = dstPoints[17];
			return mid;
		}
	}
	
	protected boolean checkMin() {
		boolean isMin;
		// 检测放大的最小尺寸
		if (rotate) {
			if (scalingLogic == ScalingLogic.CROP) {
				// CROP flags min when either side is below its output limit, the other modes only
				// when both are; rotate compares each source side with the opposite limit.
				isMin = outHeight < outputWidth || outWidth < outputHeight;
			} else {
				isMin = outHeight < outputWidth && outWidth < outputHeight;
			}
		} else {
			if (scalingLogic == ScalingLogic.CROP) {
				// A 3000×1500 source with 2592×1936 limits is min under CROP (1500 < 1936) but not
				// in the other modes (3000 is not below 2592).
				isMin = outWidth < outputWidth || outHeight < outputHeight;
			} else {
				isMin = outWidth < outputWidth && outHeight < outputHeight;
			}
		}
		if (minListener != null) {
			if (isMin) {
				minListener.onMin(true);
			} else {
				minListener.onNormal();
			}
		} else {
			// min is only tracked here when no minListener is set.
			if (isMin) {
				min = true;
			} else {
				min = false;
			}
		}
		return isMin;
	}
	
	private void checkScale(Matrix matrix) {
		checkScale(matrix, lastDegrees);
	}

	private void checkScale(Matrix matrix, float degrees) {
		lastDegrees = degrees;
		// 短边作宽,长边作高
		int w = bmWidth >= bmHeight ? bmHeight : bmWidth;
		int h = bmWidth >= bmHeight ? bmWidth : bmHeight;
		RectF dst = new RectF(0, 0, w, h);
		Matrix m = new Matrix(matrix);
		m.postScale(fixScale, fixScale);
		m.mapRect(dst);
		// The matrix, scaled by fixScale, maps the bitmap into output pixels; width and height are
		// the bounding box's short and long sides.
		float width = dst.width() >= dst.height() ? dst.height() : dst.width();
		float height = dst.width() >= dst.height() ? dst.width() : dst.height();
		// 计算后的角度
		degrees = degrees < 0 ? 90 - degrees : degrees;
		degrees %= 90;
		float realWidth;
		float realHeight;
		if (degrees > 0 && degrees < 90) {
			float rad = (float) (degrees * Math.PI / 180);
			double sin = Math.sin(rad);
			double cos = Math.cos(rad);
			float aspect = w / (float) h;
			// 计算后的高度
			realHeight = (float) (height / (aspect * sin + cos));
			// 计算后的宽度
			realWidth = aspect * realHeight;
		} else {
			realWidth = width;
			realHeight = height;
		}
		// Output pixels per decoded pixel, divided by the sample size to give output pixels per
		// source-file pixel: w 1000, realWidth 2100 and sample size 2 give 1.05, which flags max.
		float scaleW = realWidth / w / inSampleSize;
		float scaleH = realHeight / h / inSampleSize;
		if (scaleW > warnScale || scaleH > warnScale) {
			if (maxListener != null) {
				maxListener.onMax(true);
			}
			max = true;
			return;
		}
		if (maxListener != null) {
			maxListener.onNormal();
		}
		max = false;
	}


	/**
	 * onMax(true) is sent from checkScale when the output would enlarge the source file's pixels
	 * past warnScale; otherwise onNormal.
	 */
	public interface MaxListener {
		public void onMax(boolean max);
		public void onNormal();
	}

	/**
	 * onMin(true) comes from checkMin when the source is below the output size; setScale calls
	 * onNormal before checking.
	 */
	public interface MinListener {
		public void onMin(boolean min);
		public void onNormal();
	}
	
	public interface OnLoadedListener {
		/**
		 * 资源加载完成
		 * @param code 0:初始状态  200:加载成功   404:文件不存在    500: oom异常
		 */
		public void onLoaded(int code);
	}
}
