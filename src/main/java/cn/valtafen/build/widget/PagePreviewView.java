/*
 * Builds a scaled preview of one page on top of PageView. The constructor scales the page size to
 * a requested width, and layout() creates the white content area, with a strip above it for
 * calendars. The overridden addView, addImageView and addResources put children into that area.
 * addImageView chooses which image tag an image view carries or shows a placeholder. For the
 * picture type with template id 0 it uses matrix scaling, which setImageView fills in once a
 * bitmap arrives.
 */
package cn.valtafen.build.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.image.util.BitmapUtils;

import java.io.File;

public class PagePreviewView extends PageView {
    /**
     * Page index, joined with the resource id to form the resource view's tag.
     */
    private int pos;

    /**
     * this.width and this.height must hold the base page size when scale is computed; both sides
     * use the same ratio, e.g. base 600x800 with width 300 gives scale 0.5 and 300x400.
     */
    public PagePreviewView(Context context, int pos, int type, Category category, int width, int height) {
		super(context);
		this.setType(type, category);
		this.pos = pos;

        this.scale = (float) width / this.width;
        this.width = (int) (this.width * scale);
        this.height = (int) (this.height * scale);
	}

    public void setPos(int pos) {
        this.pos = pos;
    }

	@Override
	protected void layout() {
		Context context = getContext();
		
		if(Templates.isCalendar(type)){            
            RelativeLayout layout = new RelativeLayout(context);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            l.gravity = Gravity.CENTER_HORIZONTAL;
            addView(layout, l);
            
            content = new RelativeLayout(context);
            content.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            // The strip height is (int)(26*scale+0.9) and the content's top margin is half of it
            // by integer division, e.g. scale 0.5 gives a strip of 13 and a margin of 6, so the
            // strip overlaps the content's top edge.
            params.setMargins(0, (int) (26*scale + 0.9f) / 2, 0, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layout.addView(content, params);                        

            // Added after content so it is drawn over it; only mode 1 gets a background, but
            // otherwise the empty view still takes its space.
            View top = new View(context);
            if(mode == 1){
                top.setBackgroundResource(R.drawable.build_calendar_top);
                
            }
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                width, (int) (26*scale+0.9f));
            params1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layout.addView(top, params1);
        }else {
            content = new RelativeLayout(context);
            content.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
            addView(content, p);
        }
	}


    @Override
    protected void addResources(){
        String resId = getImageResourceId();

        // With no resource id, nothing is added and no tag is set.
        if (resId == null)
            return;
        
        super.addResources();

        if(resources != null) {
            resources.setTag(pos + ":" + resId);
        }
    }

    @Override
    protected void loadResources(ImageView imageView, int resourcesWidth, int resourcesHeight){


    }
    
	@Override
	protected void afterDoInvalidate(Context context) {
	    // warn is the missing-image hint made in addImageView; raising it keeps later children
	    // from covering it.
	    if (warn != null)
	        warn.bringToFront();
	}

    @Override
    public void addView(View v) {
        // Children go into content rather than this view, so they share the scaled page area;
        // layout() must have created content first.
        content.addView(v);
    }

    @Override
    public void setImageView(Bitmap bitmap){
        super.setImageView(bitmap);

        // Uses the same condition as the matrix branch of addImageView, and grows each side by 36
        // per 628 of width or 36 per 893 of height, e.g. width 628 gives 664, before centering the
        // matrix in the view.
        if (type==Templates.TYPE_PIC && template.id == 0 && imageView!=null) {
            Matrix matrix = new Matrix();
            int bmWidth = bitmap.getWidth();
            int bmHeight = bitmap.getHeight();

            float realWidth = width/628f*36+width;
            float realHeight = height/893f*36+height;

            float realScaleX =  realWidth / bmWidth;
            float realScaleY = realHeight / bmHeight;

            matrix.postScale(realScaleX, realScaleY);
            BitmapUtils.center(matrix, bmWidth, bmHeight, width, height);
            imageView.setImageMatrix(matrix);
        }
    }


    @Override
    protected void addImageView(RelativeLayout content, Pager pager, int imageWidth, int imageHeight, int imageX, int imageY) {
        Context context = getContext();
        imageView = new ImageView(context);

        imageView.setBackgroundColor(Color.LTGRAY);

        String imageTag = pager.getImage();

        String tempImageTag = pager.getTempImage();

        // For this type only the permanent image is used, and any temp image is ignored.
        if (type==Templates.TYPE_PIC && template.id == 0) {
            if(!TextUtils.isEmpty(imageTag)) {
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setTag(imageTag);
            }else{
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.tz_add_media, 80, 80));
            }
        } else {

            if(!TextUtils.isEmpty(imageTag)) {
                imageView.setTag(imageTag);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else if(!TextUtils.isEmpty(tempImageTag) && tempImageTag.startsWith(File.separator)){
                imageView.setTag(tempImageTag);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }else{
                // The placeholder is decoded at about 80x80 and centered rather than stretched.
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.tz_add_media, 80, 80));
            }
        }

            // Placed at imageX, imageY from the top left of content, at the given size.
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
            layout.setMargins(imageX, imageY, 0, 0);
            content.addView(imageView, layout);

        // The hint is stored in warn so afterDoInvalidate can bring it forward, and it sits at the
        // bottom of content.
        if(pager.isWarn()) {
            // 缺图提示
            warn = new TextView(context);
            warn.setGravity(Gravity.CENTER_VERTICAL);
            warn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.tips_edit_image_warn), null, null, null);

            RelativeLayout.LayoutParams layout1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            content.addView(warn, layout1);
        }

    }
}
