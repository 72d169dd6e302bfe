/*
 * Builds a scaled thumbnail of one page from its Template, using separate horizontal and vertical
 * scale factors. In preview mode a same-size cover ImageView is layered over content, with a
 * drawable chosen by the parity of pos. In template mode the view gets a selection background
 * instead. invalidate(Pager) rebuilds the image, overlay and text; decoding is queued on the
 * ImageLoader when one is given. relesse recycles the children's bitmaps and drops the references.
 */
package cn.valtafen.build.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.image.ImageLoader;
import cn.valtafen.image.util.BitmapUtils;

public class PreView extends RelativeLayout {

	public static final int FLAG_PREVIEW = 1;
	public static final int FLAG_TEMPLATE = 2;
	
	private Context context;
	private int pos;//0 right,1 left
	private RelativeLayout content;
	private ImageLoader imageLoader;
	
	private int type;
	private int category;
	
	/**
	 * scaleW scales x positions, widths and all text sizes; scaleH scales y positions and heights.
	 */
	private float scaleW;
	private float scaleH;
	private boolean autoLoadCrop = true;
	
	private ImageView conver;
	
	private Template template = null;
	
	/**
	 * @param flag {@link #FLAG_PREVIEW} or {@link #FLAG_TEMPLATE}
	 */
	public PreView(Context context, int pos, int width, int height, float scaleWidth, float scaleHeight, ImageLoader imageLoader, int type, int category, int flag) {
		super(context);
		this.pos = pos;
		this.type = type;
		this.category = category;
		this.context = context;
		this.imageLoader = imageLoader;
		this.scaleW = scaleWidth;
		this.scaleH = scaleHeight;
		content = new RelativeLayout(context);
		content.setBackgroundColor(Color.WHITE);
		LayoutParams p = new LayoutParams(width, height);
		// In preview mode, odd positions align content to the parent's right edge; even ones keep
		// the default left alignment.
		if (pos % 2 != 0 && flag == FLAG_PREVIEW) {
			p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		}
		this.addView(content, p);
		if (flag == FLAG_PREVIEW) {
			LayoutParams p1 = new LayoutParams(width, height);
			conver = new ImageView(context);
			// Added after content, so the cover draws above the page at the same size.
			addView(conver, p1);
			setPos(pos);
		} else if (flag == FLAG_TEMPLATE) {
			LayoutParams p1 = new LayoutParams(width, height);
			p1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			setBackgroundResource(R.drawable.selected_bg);
		}
	}
	
	public void clear() {
		content.removeAllViews();
	}
	
	/**
	 * Page 1 uses the cover template when the category has one. The overlay goes before or after
	 * the image according to its bottom flag, and the text is added last so it draws on top.
	 */
	public void invalidate(Pager pager) {
		content.removeAllViews();
		if (pager != null && content != null) {
			Templates templates = Templates.get(type,category);
			if (pager.getPage() == 1 && templates.hasCover()) {
				template = templates.getCoverTemplate(pager.getTemplate());
			} else {
				template = templates.getTemplate(pager.getTemplate());
			}
			if(template != null) {
				if (template.resources != null && template.resources.bottom) {
					addResources(template);
				}
				
				if (template.image != null) {
					ImageView imageView = new ImageView(context);
					imageView.setBackgroundColor(Color.WHITE);
					RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int)(template.image.width*scaleW), (int)(template.image.height*scaleH));
					layout.setMargins((int)(template.image.x*scaleW), (int)(template.image.y*scaleH), 0, 0);
					content.addView(imageView, layout);
					
					final String image = pager.getImage();
					// With no image path the slot stays a plain white box.
					if (image != null && !image.equals("")) {
						final int imageWidth = (int) (template.image.width * scaleW);
						final int imageHeight = (int) (template.image.height * scaleH);
						// With a loader, decoding is deferred to its queue and sampled to the
						// scaled slot size; the captured finals fix the path and size at the
						// moment of queuing.
						if (imageLoader != null) {
							imageLoader.queueImageLoad(imageView, new ImageLoader.ImageLoadRunner() {
								@Override
								public Bitmap run() {
									return BitmapUtils.decodeSampledBitmapFromFile(image, imageWidth, imageHeight);
								}
							});
						} else if (autoLoadCrop) {
							// Crops the source at the unscaled template size, then scales it with
							// a matrix; a 400x300 crop at 0.25 by 0.25 becomes 100x75.
							Bitmap bitmap = BitmapUtils.crop(pager.getSrc(), template.image.width, template.image.height);
							Matrix matrix = new Matrix();
							matrix.postScale(scaleW, scaleH);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
							imageView.setImageBitmap(bitmap);
						} else {
							imageView.setTag(image);
							imageView.setImageBitmap(null);
							Bitmap bitmap = decodeImage(image, imageWidth, imageHeight);
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				}
				
				if (template.resources != null && template.resources.bottom == false) {
					addResources(template);
				}
				
				if (template.text != null) {
					TextView textView = new TextView(context);
					textView.setText(pager.getContent());
					textView.setGravity(template.text.align);
					// Unlike the layout rectangle, font size and line spacing use scaleW only.
					textView.setTextSize(template.text.size * scaleW);
					textView.setLineSpacing(template.text.size * scaleW, (float) template.text.size / template.text.lineHeight * scaleW);
					textView.setTextColor(template.text.color);
					RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int)(template.text.width*scaleW), (int)(template.text.height*scaleH));
					layout.setMargins((int)(template.text.x*scaleW), (int)(template.text.y*scaleH), 0, 0);
					content.addView(textView, layout);
				}
			} 
		}
	}
	
	/**
	 * The overlay is decoded at half its displayed size and FIT_XY stretches it to fill; a 200x100
	 * slot requests 100x50.
	 */
	private void addResources(Template template) {
		ImageView resources = new ImageView(context);
		resources.setScaleType(ImageView.ScaleType.FIT_XY);
		final int resourcesWidth = (int) (template.resources.width * scaleW);
		final int resourcesHeight = (int) (template.resources.height * scaleH);
		final String resId = template.resources.resId;
		if (imageLoader != null) {
			imageLoader.queueImageLoad(resources, new ImageLoader.ImageLoadRunner() {
				@Override
				public Bitmap run() {
					return BitmapUtils.decodeSampledBitmapFromFile(resId, resourcesWidth / 2, resourcesHeight / 2);
				}
			});
		} else {
			resources.setTag(resId);
			resources.setImageBitmap(null);
			Bitmap bitmap = decodeImage(resId, resourcesWidth / 2, resourcesHeight / 2);
			if (bitmap != null) {
				resources.setImageBitmap(bitmap);
			}
		}
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(resourcesWidth, resourcesHeight);
		layout.setMargins((int)(template.resources.x*scaleW), (int)(template.resources.y*scaleH), 0, 0);
		content.addView(resources, layout);
	}

	public Bitmap decodeImage(String file, int imageWidth, int imageHeight) {
		return null;
	}
	
	/**
	 * Each ImageView child's bitmap is recycled unless it already was, and then detached.
	 * Afterwards the context, content and template references are nulled.
	 */
	public void relesse() {
		if (content != null) {
			if (content.getChildCount() > 0) {
				int count = content.getChildCount();
				View child = null;
				for (int i = 0; i < count; i++) {
					child = content.getChildAt(i);
					if (child instanceof ImageView) {
						BitmapDrawable drawable = null;
						Bitmap bitmap = null;
						ImageView imageView = (ImageView) child;
						if (imageView != null) {
							drawable = (BitmapDrawable) imageView.getDrawable();
							if (drawable != null) {
								bitmap = drawable.getBitmap();
								if (bitmap != null && !bitmap.isRecycled()) {
									bitmap.recycle();
								}
							}
							imageView.setImageBitmap(null);
						}
					}
				}
			}
		}
		context = null;
		content = null;
		template = null;
	}
	
	public int getPos() {
		return pos;
	}

	/**
	 * Even positions get the right-hand sort drawable and odd ones the left-hand one; without a
	 * cover (template mode) only pos is stored.
	 */
	public void setPos(int pos) {
		this.pos = pos;
		if (conver != null) {
			if (pos % 2 == 0) {
				conver.setBackgroundResource(R.drawable.build_sort_right);
			} else {
				conver.setBackgroundResource(R.drawable.build_sort_left);
			}
		}
	}
}
