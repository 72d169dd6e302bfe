/*
 * Renders one page of a build project as a white content RelativeLayout inside this LinearLayout,
 * holding an optional image, an overlay image and a text block, each placed from the Template that
 * the pager's template index selects. Callers first set the type and category, which fixes the
 * unscaled draw size. They then call revise to fit that size to the screen and derive scale, and
 * then invalidate(Pager) to rebuild the children at that scale. Click and touch listeners stored
 * beforehand are attached to the rebuilt children. viewToBitmap renders the content back at
 * template size, and release drops the bitmaps and touch listeners.
 */
package cn.valtafen.build.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.camera.Util;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class PageView extends LinearLayout {
	
	/**
	 * Only in this mode does layout give the calendar top and bottom strips their background
	 * drawables; in any other mode they stay blank.
	 */
	public static final int MODE_EDIT = 1;
	
	protected int type;
	protected int categoryId;
	
	protected ImageView imageView;
	protected ImageView resources;
	protected TextView textView;
	protected TextView warn;
	
	protected RelativeLayout content;
	
	protected int width;
	protected int height;
	/**
	 * Ratio from template coordinates to on-screen pixels, set by revise; every template position,
	 * size and font size is multiplied by it.
	 */
	protected float scale = 1.0f;
	
	/**
	 * Unscaled page size taken from the category; setType copies it into width and height before
	 * revise scales them.
	 */
	protected int drawWidth, drawHeight;
	
	private OnClickListener imageViewClick;
	private OnClickListener textViewClick;
	protected OnTouchListener imageTouchListener;
	/**
	 * Becomes true only at the end of a template-based build, so a full-page image or an unknown
	 * template index leaves it false.
	 */
	private boolean finish;
	
	/**
	 * Set by release and cleared when a new page is built, so isRelease reports whether the
	 * current children have had their bitmaps dropped.
	 */
	private boolean release = false;
	
	protected Template template = null;
	protected int mode = 0;
	
	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PageView(Context context) {
		super(context);
	}
	
	/**
	 * Captured on the first revise that finds them unset, so later revises do not overwrite the
	 * first fitted size.
	 */
	protected int preWidth, preHeight;
	
	protected EditPageView.MaxListener maxListener;
	protected EditPageView.MinListener minListener;
	
	public void setMaxListener(EditPageView.MaxListener maxListener) {
		this.maxListener = maxListener;
	}
	
	public void setMinListener(EditPageView.MinListener minListener) {
		this.minListener = minListener;
	}
	
	/**
	 * The listener is reset to normal first; addImageView may switch it back to min if the pager
	 * carries a warning. All children and their references are dropped before rebuilding, so the
	 * setters never reach views of the previous page.
	 */
	private void doInvalidate(Pager pager) {
		if (this.minListener != null) {
			this.minListener.onNormal();
		}
		finish = false;
		
		removeAllViews();
		
		warn = null;
		imageView = null;
		textView = null;
		
		if (pager != null) {
			release = false;
			// Recreates content, which must exist before addResources, addImageView and the text
			// block add children to it.
			layout();
			// A template index of -1 means the page is one image filling the whole content area at
			// (0,0), with no overlay or text.
			if (pager.getTemplate() != -1) {
				Templates templates = Templates.get(type, categoryId);
				// Page 1 uses the cover template set when the category has one; every other page
				// takes the same index from the regular templates.
				if (pager.getPage() == 1 && templates.hasCover()) {
					template = templates.getCoverTemplate(pager.getTemplate());
				} else {
					template = templates.getTemplate(pager.getTemplate());
				}
				if (template != null) {
					Context context = getContext();
					// Children draw in the order they are added, so an overlay flagged bottom is
					// added before the image and sits beneath it, and otherwise it goes on top.
					if (template.resources != null && template.resources.bottom) {
						addResources();
					}
					
					if (template.image != null) {
						addImageView(content, pager, (int) (template.image.width * scale), (int) (template.image.height * scale), (int) (template.image.x*scale), (int) (template.image.y*scale));
					}
					
					if (template.resources != null && template.resources.bottom == false) {
						addResources();
					}
					
					if (template.text != null) {
						textView = new TextView(context);
						if (imageTouchListener != null) {
							textView.setOnTouchListener(imageTouchListener);
						}
						textView.setText(pager.getContent());
						textView.setGravity(template.text.align);
						// Subtracts a further 10*(1-scale) from the scaled size; for example size
						// 20 at scale 0.5 gives (int)10 - 5 = 5, while at scale 1 the size is
						// unchanged.
						textView.setTextSize((int)(template.text.size*scale) - (10f - 10f * scale));
						if (template.text.lineHeight > 0) {
							// Extra spacing is the scaled font size and the multiplier is
							// size/lineHeight times scale; size 20, lineHeight 40 and scale 0.5
							// give 10 and 0.25.
							textView.setLineSpacing((int)(template.text.size*scale), (float)((float)template.text.size / (float)template.text.lineHeight)*scale);
						}
						textView.setTextColor(template.text.color);
						if (template.text.bold == 1) {
							textView.getPaint().setFakeBoldText(true);
						}
						// The click listener is attached only when the page already has non-empty
						// text.
						if (pager.getContent() != null && !pager.getContent().equals("")) {
							textView.setOnClickListener(textViewClick);
						}
						RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int)(template.text.width*scale), (int)(template.text.height*scale));
						layout.setMargins((int)(template.text.x*scale), (int)(template.text.y*scale), 0, 0);
						content.addView(textView, layout);
					}
					
					// The subclass hook runs after all children exist but before finish is set;
					// the default lifts the warn view above the rest.
					afterDoInvalidate(context);
					finish = true;
				}
			} else {
				addImageView(content, pager, width, height, 0, 0);
			}
		}
		invalidate();
	}
	
	protected void afterDoInvalidate(Context context) {
		if (warn != null) {
			warn.bringToFront();
		}
	}
	
	public void invalidate(Pager pager) {
		if (pager != null) {
			doInvalidate(pager);
		}
	}

	/**
	 * Places the overlay at its scaled template rectangle, and adds it to content before loading,
	 * so the slot exists even when the file cannot be opened.
	 */
	protected void addResources() {
		resources = new ImageView(getContext());
		resources.setScaleType(ImageView.ScaleType.FIT_XY);
		final int resourcesWidth = (int)(template.resources.width * scale);
		final int resourcesHeight = (int)(template.resources.height * scale);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(resourcesWidth, resourcesHeight);
		layout.setMargins((int)(template.resources.x*scale), (int)(template.resources.y*scale), 0, 0);
		content.addView(resources, layout);
		loadResources(resources, resourcesWidth, resourcesHeight);
	}
	
	protected void loadResources(ImageView resourcesView, int resourcesWidth, int resourcesHeight) {
		// The size limit passed to makeBitmap is derived from the target area; a missing file only
		// prints the exception and leaves the overlay empty.
		int bitmapSize = resourcesWidth * resourcesHeight * 8;
		try {
			Bitmap bitmap = Util.makeBitmap(-1, bitmapSize,
					ParcelFileDescriptor.open(new File(template.resources.resId), ParcelFileDescriptor.MODE_READ_ONLY), true);
			resources.setImageBitmap(bitmap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Picks the image source in this order: a bitmap decoded from the file in getImage, then a
	 * crop of getSrc at the slot size, and otherwise a centred add-media icon on a light grey
	 * background.
	 */
	protected void addImageView(RelativeLayout content, Pager _pager, int imageWidth, int imageHeight, int imageX, int imageY) {
		Context context = getContext();
		final Pager pager = _pager;
		
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setBackgroundColor(Color.LTGRAY);
		if (imageTouchListener != null) {
			imageView.setOnTouchListener(imageTouchListener);
		}
		if (imageViewClick != null) {
			imageView.setOnClickListener(imageViewClick);
		}
		Bitmap bitmap = null;
		if (pager.getImage() != null && !pager.getImage().equals("")) {
			int bitmapSize = imageWidth * imageHeight * 4;
			try {
				bitmap = Util.makeBitmap(-1, bitmapSize,
						ParcelFileDescriptor.open(new File(pager.getImage()), ParcelFileDescriptor.MODE_READ_ONLY), true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			imageView.setImageBitmap(bitmap);
		} else if (pager.getSrc() != null && !pager.getSrc().equals("")) {
			bitmap = BitmapUtils.crop(pager.getSrc(), imageWidth, imageHeight);
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageResource(R.drawable.tz_add_media);
		}
		
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		layout.setMargins(imageX, imageY, 0, 0);
		content.addView(imageView, layout);
		
		// A warned pager switches the min listener to min; doInvalidate's earlier onNormal call is
		// what resets it for the next page.
		if (pager.isWarn() && this.minListener != null) {
			this.minListener.onMin(true);
		}
	}

	/**
	 * For calendar types a nested RelativeLayout holds content, pushed down by half the top
	 * strip's height. The strip is added after content, so it draws over content's top edge. An 8
	 * px bottom strip follows as a second child of this LinearLayout. At scale 1 the strip is
	 * (int)26.9 = 26 px and the margin (int)13.45 = 13 px.
	 */
	protected void layout() {
		Context context = getContext();
		if (Templates.isCalendar(type)) {
			RelativeLayout layout = new RelativeLayout(context);
			this.addView(layout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			content = new RelativeLayout(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.setMargins(0, (int)((scale*26.0f+0.9f)/2), 0, 0);
			layout.addView(content, params);
			
			View top = new View(context);
			if (mode == MODE_EDIT) {
				top.setBackgroundResource(R.drawable.build_calendar_top);
			}
			layout.addView(top, new RelativeLayout.LayoutParams(width, (int)(scale*26.0f+0.9f)));
			
			View bottom = new View(context);
			if (mode == MODE_EDIT) {
				bottom.setBackgroundResource(R.drawable.build_calendar_bottom);
			}
			this.addView(bottom, new LinearLayout.LayoutParams(width, 8));
		} else {
			content = new RelativeLayout(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			this.addView(content, params);
		}
		content.setBackgroundColor(Color.WHITE);
	}
	
	public void setType(int type, int categoryId) {
		// A null category keeps the previous draw size and categoryId.
		Category category = AppUtils.readCategory(type, categoryId);
		this.setType(type, category);
	}
	
	public void setType(int type, Category category) {
		if (category != null) {
			drawWidth = category.getDrawWidth();
			drawHeight = category.getDrawHeight();
			categoryId = category.getCategoryId();
		}
		this.setType(type);
	}
	

	/**
	 * Resets width and height to the unscaled draw size, discarding any scaling applied by an
	 * earlier revise.
	 */
	public void setType(int type) {
		this.type = type;
		width = drawWidth;
		height = drawHeight;
	}

	public void setTextViewClick(OnClickListener textViewClick) {
		this.textViewClick = textViewClick;
	}

	public void setImageViewClick(OnClickListener imageViewClick) {
		this.imageViewClick = imageViewClick;
	}
	
	public void setImageTouchListener(OnTouchListener imageTouchListener) {
		this.imageTouchListener = imageTouchListener;
	}
	
	public void setImageView(Bitmap bitmap) {
		if (imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Returns the overlay's file path from the current template, or null when there is no template
	 * or no overlay.
	 */
	public String getImageResourceId() {
		String id = null;
		if (template != null && template.resources != null) {
			try {
				id = template.resources.resId;
			} catch (NullPointerException e) {
			}
		}
		return id;
	}
	
	public void setImageResource(Bitmap bitmap) {
		if (resources != null) {
			resources.setImageBitmap(bitmap);
		}
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setText(String content) {
		if (textView != null) {
			textView.setText(content);
		}
	}
	
	public String getText() {
		return textView != null ? textView.getText().toString() : "";
	}
	
	/**
	 * Touch listeners are cleared only when one was set. A content with exactly one child is the
	 * layout left by setView, and the children of its last_group LinearLayout get their touch
	 * listeners cleared too.
	 */
	protected void removeListener() {
		if (imageTouchListener != null) {
			if (imageView != null) {
				imageView.setOnTouchListener(null);
			}
			if (textView != null) {
				textView.setOnTouchListener(null);
			}
		}
		
		if (content != null && content.getChildCount() == 1) {
			LinearLayout child = (LinearLayout) content.getChildAt(0).findViewById(R.id.last_group);
			if (child != null) {
				int childcount = child.getChildCount();
				for (int i = 0; i < childcount; ++i) {
					child.getChildAt(i).setOnTouchListener(null);
				}
			}
		}
	}
	
	/**
	 * If content has not been laid out, the whole view is measured without limits and laid out at
	 * its measured size. The bitmap is content's size divided by scale, drawn through a canvas
	 * scaled by 1/scale, so output is in template pixels: 540x900 at scale 0.9 gives 600x1000. It
	 * returns null when content has no size or OutOfMemoryError is thrown.
	 */
	public Bitmap viewToBitmap() {
		if (content.getWidth() == 0 || content.getHeight() == 0) {
			setDrawingCacheEnabled(true);
			measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
			buildDrawingCache();
		}
		if (warn != null) {
			warn.setVisibility(GONE);
		}

		Bitmap bitmap = null;
		if (content.getWidth() > 0 && content.getHeight() > 0) {
			try {
				bitmap = Bitmap.createBitmap((int)(content.getWidth()/scale), (int)(content.getHeight()/scale), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.scale(1f / scale, 1f / scale);
				content.draw(canvas);
			} catch (OutOfMemoryError e) {
			}
		}
		destroyDrawingCache();
		return bitmap;
	}
	
	/**
	 * Draws content at its current on-screen scale into the caller's canvas, hiding the warn view
	 * only while drawing.
	 */
	public void viewToBitmap(Canvas canvas) {
		if (warn != null) {
			warn.setVisibility(GONE);
		}
		if (content.getWidth() == 0 || content.getHeight() == 0) {
			setDrawingCacheEnabled(true);
			measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
			buildDrawingCache();
		}
		content.draw(canvas);
		destroyDrawingCache();
		if (warn != null) {
			warn.setVisibility(VISIBLE);
		}
	}
	
	public void setView(View view) {
		setView(view, true);
	}
	
	/**
	 * Replaces content's children with the given view; with build true it measures, lays out and
	 * builds the drawing cache right away. content must already have been created by layout.
	 */
	public void setView(View view, boolean build) {
		if (content != null) {
			content.removeAllViews();
		}
		content.addView(view);
		if (build) {
			setDrawingCacheEnabled(true);
			measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
			buildDrawingCache();
		}
	}

	/**
	 * Margins per type are subtracted first, some converted through DensityUtil and some in raw
	 * pixels. Scale is then taken from the height and replaced by the width ratio if the page
	 * would be too wide. Draw size 600x1000 in 700x900 gives 0.9, and 540 fits, so 540x900. Draw
	 * size 1000x500 gives 1.8, and 1800 > 700, so scale 0.7 gives 700x350.
	 */
	public float revise(int screenWidth, int screenHeight) {
		
		// Restoring the draw size first makes repeated calls start from the unscaled size instead
		// of compounding earlier scaling.
		setType(type);
		
		if (Templates.isAlbum(type)) {
			screenWidth -= DensityUtil.px(10f);
			screenHeight -= DensityUtil.px(20f);
		} else if (Templates.isPoster(type)) {
			screenWidth -= DensityUtil.px(44f);
			screenHeight -= 60;
		} else if (Templates.isCalendar(type)) {
			if (type == Templates.TYPE_CALENDAR_2014_SMALL) {
				screenWidth -= DensityUtil.px(44f);
			}
			screenHeight -= 40;
		} else {
			screenWidth -= 40;
			screenHeight -= 40;
		}
		
		scale = (screenHeight * 1f) / height;
		if (width * scale > screenWidth) {
			scale = (screenWidth * 1f) / width;
		}
		if (scale != 1) {
			// Compound assignment to int truncates the scaled value toward zero.
			width *= scale;
			height *= scale;
		}
		if (preWidth == 0 || preHeight == 0) {
			preWidth = width;
			preHeight = height;
		}
		return scale;
	}

	public int getPageViewWidth() {
		return width;
	}
	
	public int getPageViewHeight() {
		return height;
	}
	
	public boolean isRelease() {
		return release;
	}
	
	public boolean isFinish() {
		return finish;
	}
	
	/**
	 * Views stay in content after release; only their bitmaps and touch listeners are cleared,
	 * until the next invalidate rebuilds them.
	 */
	public void release() {
		removeListener();
		
		release = true;
		
		if (resources != null) {
			resources.setImageBitmap(null);
		}
		if (imageView != null) {
			imageView.setImageBitmap(null);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		template = null;
	}
}
