/*
 * Shows images full screen in a ViewPager so the user can add each one to, or remove it from, the
 * shared SelectedImages list. If no mediaImages extra is passed, the screen runs in selected mode
 * and pages through a copy of the current selection. The check box tests and changes membership by
 * data path and keeps to max; in single-select mode it closes at once. Each page decodes its own
 * downsampled bitmap, rotated to its orientation, and recycles it when the page is destroyed.
 * Closing returns RESULT_OK with the last position, path and mode flags.
 */
package cn.valtafen.build.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.MediaImage;
import cn.valtafen.build.entity.SelectedImages;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.ui.basic.BasicActivity;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.ArrayList;

@EActivity(R.layout.build_select_image)
public class SelectImageActivity extends BasicActivity{

	/**
	 * A null or empty list switches the screen into selected mode.
	 */
	@Extra("mediaImages")
	ArrayList<MediaImage> mediaImages;
	@Extra("singleSelect")
	boolean singleSelect;
	@Extra("type")
	int type;
	@Extra("selectedNums")
	int selectedNums;
	/**
	 * 0 means there is no limit on how many images can be selected.
	 */
	@Extra("max")
	int max; 
	/**
	 * Data path of the image to show first; matched against MediaImage.getData.
	 */
	@Extra("clickImage")
	String clickImage; 
	
	
	@ViewById(R.id.btn_handle)
	CheckBox btnHandle;

	@ViewById(R.id.viewpager)
	ViewPager viewpager;

	
	@ViewById(R.id.already)
	ImageView already;
	@ViewById(R.id.select_nums)
	TextView select_nums;
	
	
	
	private PagerAdapter mPagerAdapter = null;
	private boolean selectedMode = false;
	/**
	 * Paths chosen earlier; they only drive the "already" marker and are matched against
	 * MediaImage.getTag, not getData.
	 */
	@Extra("selectPaths")
	ArrayList<String> selectPaths;  //已经选中的图片
	
	
	@AfterViews
	void _afterViews(){
		// Target display height for rotated images, with DensityUtil.px(52) taken off the screen
		// height.
		int imageH = App.getInstance().screenHeight-DensityUtil.px(52);
		if (mediaImages == null || mediaImages.isEmpty()) {
			selectedMode = true;
			// A copy, so removing an image here leaves the pages unchanged, and clearing this list
			// in onDestroy does not empty SelectedImages.
			mediaImages = new ArrayList<MediaImage>(SelectedImages.getMediaImages());
		}
		if (selectPaths == null) selectPaths = new ArrayList<String>();
		
		mPagerAdapter = new PagerAdapter() {
			@Override public boolean isViewFromObject(View v, Object o) {
				return v == (View)o;
			}
			// POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping old
			// ones.
			@Override public int getItemPosition(Object object) {
				return POSITION_NONE; 
			}
			@Override public int getCount() {
				return mediaImages == null?0:mediaImages.size();
			}
			// Each page owns its decoded bitmap, so it is recycled here and detached before the
			// view is removed.
			@Override public void destroyItem(View container, int position, Object object) {
				ImageView imageView = (ImageView)object;
				if (imageView != null) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
					if (bitmapDrawable != null) {
						
						Bitmap bitmap = bitmapDrawable.getBitmap();
						
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
					imageView.setImageBitmap(null);
					((ViewPager)container).removeView(imageView);
				}
			}
			@Override public CharSequence getPageTitle(int position) {
				return null;
			}
			@Override public Object instantiateItem(View vg, int position) {
				MediaImage mediaImage = mediaImages.get(position);
				ImageView imageView = new ImageView(SelectImageActivity.this);
				imageView.setAdjustViewBounds(true);
			
				// A missing path is looked up from the image id and stored back on the MediaImage,
				// which later path comparisons rely on.
				if (mediaImage.getData() == null || mediaImage.getData().equals("")) {
					mediaImage.setData(BitmapUtils.queryImagePathById(SelectImageActivity.this, mediaImage.getId()));
					
				}
				String data = mediaImage.getData();
				Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(data, 480, 640);
				float degree = AppUtils.getOrientation(data);
				// Rotated images use a matrix that fits a 640-wide area of height imageH. For a
				// 640x480 bitmap with imageH 1200: scaleY = 0.75, scaleX = 0.533, scaleY is
				// larger, so scale = 640/(640*0.533) = 1.875, and then the image is centered.
				if (degree != 0) {
					imageView.setScaleType(ImageView.ScaleType.MATRIX);  //需要矩阵
					Matrix matrix = new Matrix();
					matrix.reset();
					matrix.setRotate(degree);
					float scaleY,scaleX;
					float scale = 1; 
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();
					if (bitmapWidth>bitmapHeight) {
						scaleY = (float)bitmapHeight/bitmapWidth;
						scaleX = 640f/imageH;
						if (scaleY > scaleX) {
							scale = 640/(bitmapWidth*scaleX);
						}else {
							scale = imageH/(bitmapHeight/scaleX);
						}
					}else {
						scaleY = (float)bitmapWidth/bitmapHeight;  
						scaleX = 640f/imageH;
						if (scaleY > scaleX) {
							scale = 640/(bitmapHeight*scaleX);
						}else {
							scale = imageH/(bitmapWidth/scaleX);
						}
					}
					
					
					matrix.postScale(scale, scale);
					BitmapUtils.center(matrix, bitmapWidth, bitmapHeight, 640, imageH);
					imageView.setImageMatrix(matrix);
				}
				
				imageView.setImageBitmap(bitmap);
				ViewPager viewPager = (ViewPager) vg;
				viewPager.addView(imageView);
				return imageView;		
				
			}
		};
		viewpager.setOnPageChangeListener(new ImageOnPageChangeListener());
		
		
		// The adapter is set 150 ms later; then the pager jumps to the first image whose path
		// matches clickImage and syncs the check box.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				if (mediaImages == null) return;
				viewpager.setAdapter(mPagerAdapter); //加载适配器
				if (!TextUtils.isEmpty(clickImage)) {
					int size = mediaImages.size();
					for (int i = 0; i < size; i++) {
						MediaImage mediaImage = mediaImages.get(i);
						if (clickImage.equals(mediaImage.getData())) {
							viewpager.setCurrentItem(i);  //显示点击的那张图片
							if (hasSelected(mediaImage)) {
								btnHandle.setChecked(true);
							}else {
								btnHandle.setChecked(false);
							}
							break;
						}
					}
				}
				// Staying on page 0 selects no page, so its marks are set here.
				if (viewpager.getCurrentItem() == 0 && !mediaImages.isEmpty()) {
					new ImageOnPageChangeListener().onPageSelected(0);
				}
			}
		}, 150);
		
		setSelectNums();
	}
	
	
	@Click(R.id.close)
	void close(){
		closeAction(false);
	}
	/**
	 * A resultCode of -1 is RESULT_OK. In selected mode the position sent is the image's index in
	 * SelectedImages, found by path; otherwise it is the pager index.
	 */
	private void closeAction(boolean exit){
		Intent data = new Intent();
		int currentItem = viewpager.getCurrentItem();
		MediaImage mediaImage = null;
		// If the list is null or the index is out of range, mediaImage stays null and only the
		// mode flags are returned.
		try {
			mediaImage = mediaImages.get(currentItem);
		} catch (Exception e) {
		}
		if (mediaImage != null) {
			if (selectedMode) {
				ArrayList<MediaImage> selectImages = SelectedImages.getMediaImages();
				int size = selectImages.size();
				for (int i = 0; i < size; i++) {
					if (selectImages.get(i).getData().equals(mediaImage.getData())){
						data.putExtra("lastSelectPos", i); //在已选列表中的位置
						break;
					}
				}
			}else {
				data.putExtra("lastPos", currentItem); //在相册列表中的位置
			}
			data.putExtra("lastPath", mediaImage.getTag());
		}
		data.putExtra("selectedMode", selectedMode);  //是否是选择模式， 由已选按钮进入
		data.putExtra("singleSelect", singleSelect);  //单次选择
		data.putExtra("exit", exit);  //是否选中后直接退出
		setResult(-1, data);
		onBackEvent();
		overridePendingTransition(R.anim.hold, R.anim.push_down_out);
	}
	
	@Click(R.id.btn_handle)
	void btnHandle(){
		// Single-select returns at once with exit set to true, leaving SelectedImages unchanged.
		if(singleSelect){
			closeAction(true);
		}else {
			int currentItem = viewpager.getCurrentItem();
			MediaImage mediaImage = null;
			try {
				mediaImage = mediaImages.get(currentItem);
			} catch (IndexOutOfBoundsException e) {
				close();
			}
			if (mediaImage != null) {
				ArrayList<MediaImage> selectImages = SelectedImages.getMediaImages();
				if (hasSelected(mediaImage)) {
					removeSelected(mediaImage);
					// In selected mode, removing the last selected image closes the screen; the
					// page stays because the pager list is a copy.
					if (selectedMode) {
						if (selectImages.isEmpty()) {
							close();
						}
					}else {
						btnHandle.setChecked(false);
					}
				}else {
					int size = SelectedImages.size();
					// With max 3 and 3 already selected, the add is refused, a message is shown
					// and the box is unchecked.
					if (max == 0|| size < max) {
						selectImages.add(mediaImage);
						btnHandle.setChecked(true);
					}else if (size >= max) {
						if (Templates.isCalendar(type)) {
							AppUtils.showText("照片已选够，可以生成台历了。");
						}else {
							AppUtils.showSelectMax(type);
						}
						btnHandle.setChecked(false);
					}
				}
				setSelectNums();
			}

		}
	}
	
	
	/**
	 * Clears the list before detaching the adapter; ViewPager then destroys its pages, which
	 * recycles their bitmaps.
	 */
	@Override protected void onDestroy() {
		if (mediaImages != null) mediaImages.clear();
		mediaImages = null;
		viewpager.setAdapter(null);
		super.onDestroy();
	}
	
	class ImageOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override public void onPageScrollStateChanged(int arg0) {
		}
		@Override public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		/**
		 * The check box shows whether the page's path is in SelectedImages, and "already" shows
		 * whether its tag is in selectPaths.
		 */
		@Override public void onPageSelected(int pos) {
			MediaImage mediaImage = mediaImages.get(pos);
			if (hasSelected(mediaImage)) {
				btnHandle.setChecked(true); 
			}else {
				btnHandle.setChecked(false);
			}
			
			if(hasSelected(mediaImage.getTag())){
				already.setVisibility(View.VISIBLE);
			}else {
				already.setVisibility(View.GONE);
			}
		}	
	}
	/**
	 * 设置已经选择的相片数量 
	 */
	private void setSelectNums(){
		// The count is only updated outside selected mode.
		if (!selectedMode) {
			select_nums.setText(String.format("已选：%d", SelectedImages.size()));
		}
	}
	
	//是否已经选择
	private boolean hasSelected(MediaImage mediaImage){
		ArrayList<MediaImage> selectImages = SelectedImages.getMediaImages();
		for (MediaImage selected : selectImages) {
			if (mediaImage.getData().equals(selected.getData())){
				return true;
			}
		}
		return false;
	}
	
	
	//在选择列表中移除
	private boolean removeSelected(MediaImage mediaImage){
		ArrayList<MediaImage> selectImages = SelectedImages.getMediaImages();
		ArrayList<MediaImage> removeImages = new ArrayList<MediaImage>();
		for (MediaImage selected : selectImages) {
			if (mediaImage.getData().equals(selected.getData())) {
				removeImages.add(selected);
			}
		}
		
		if (!removeImages.isEmpty()) {
			selectImages.removeAll(removeImages);
		}
		removeImages.clear();
		return false;
	}
	//是否已经选择
	private boolean hasSelected(String path){
		if (selectPaths.contains(path)) {
			return true;
		}
		return false;
	}
	
}
