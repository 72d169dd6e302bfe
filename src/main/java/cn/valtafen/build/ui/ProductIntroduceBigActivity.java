/*
 * Shows product introduction pictures full screen in a ViewPager, opening at the picture passed as
 * clickPos. A row of dot images under the pager marks the current page. Each picture comes either
 * from a file decoded at about screen size or from a drawable resource. Tapping any picture runs
 * onBackEvent, and finish adds a push-down exit animation.
 */
package cn.valtafen.build.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.valtafen.R;
import cn.valtafen.build.entity.IntroWrapper;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.ui.BaseActivity;
import cn.valtafen.util.DensityUtil;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.ArrayList;

@EActivity(R.layout.product_introduce_big)
public class ProductIntroduceBigActivity extends BaseActivity{

	@ViewById(R.id.product_introduce_big_viewpager)
	ViewPager viewpager;
	@ViewById(R.id.product_introduce_big_pageno)
	LinearLayout pageNo;
	
	@Extra
	ArrayList<IntroWrapper> picWrappers;
	
	@Extra("clickPos")
	int clickPos;
	
	@Override
	protected int theme() {
		return 0;
	}
	
	@AfterViews
	void _afterViews() {
		// The screen's pixel size caps bitmap decoding, so large files are subsampled rather than
		// loaded at full size.
		DisplayMetrics metric = getResources().getDisplayMetrics();
		final int width = metric.widthPixels;  
		final int height = metric.heightPixels;
		mPagerAdapter = new PagerAdapter() {

			@Override
			public int getCount() {
				// With no extra, the pager shows nothing and the indicator loop below is skipped.
				return picWrappers == null ? 0 : picWrappers.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == (View) object;
			}

			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				// Clearing the bitmap before removal drops the ImageView's hold on the decoded
				// image.
				ImageView iv = (ImageView) object;
				if (iv != null) {
					iv.setImageBitmap(null);
					((ViewPager) container).removeView(iv);
				}
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return null;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				IntroWrapper wrapper = picWrappers.get(position);
				
				ImageView iv = new ImageView(ProductIntroduceBigActivity.this);
                iv.setAdjustViewBounds(true);
                // A file path takes priority over a resource id. If the path is empty and res is
                // 0, a blank ImageView is still added, so page count and dot count stay equal.
                if (!TextUtils.isEmpty(wrapper.file)) {
                	Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(wrapper.file, width, height);
					iv.setImageBitmap(bitmap);
                } else if (wrapper.res != 0) {
                	iv.setImageResource(wrapper.res);
                }
                // closeClick is assigned during construction, so it is already set when pages are
                // built here.
                iv.setOnClickListener(closeClick);
				((ViewPager) container).addView(iv);
				return iv;
			}
		};
		viewpager.setOnPageChangeListener(new ImageOnPageChangeListener());
		viewpager.setAdapter(mPagerAdapter);
		if (picWrappers != null) {
			Context context = getApplicationContext();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = DensityUtil.px(5);
			// Only a left margin is set, which spaces the dots apart; one params object is shared
			// by all of them.
			params.setMargins(margin, 0, 0, 0);
			for (int j = 0; j < picWrappers.size(); j++) {
				ImageView iv = new ImageView(context);
				// The dots start from clickPos directly, so the indicator is right even if
				// setCurrentItem below fires no page-selected callback, as when clickPos is 0.
				if (clickPos == j) {
					iv.setImageResource(R.drawable.tz_yuandian_a);
				} else {
					iv.setImageResource(R.drawable.tz_yuandian);
				}
				pageNo.addView(iv, params);
			}
		}
		viewpager.setCurrentItem(clickPos);
	}
	private PagerAdapter mPagerAdapter = null;
	
	
	
	@Override
	public void finish() {
		super.finish();
		// The transition is applied after super.finish so it replaces the default exit animation.
		overridePendingTransition(R.anim.hold, R.anim.push_down_out);
	}
	private class ImageOnPageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int pos) {
			// Dot i matches page i, so on each selection exactly one dot gets the active drawable.
			int size = pageNo.getChildCount();
			for (int i = 0; i < size; i++) {
				ImageView iv = (ImageView) pageNo.getChildAt(i);
				if (pos == i) {
					iv.setImageResource(R.drawable.tz_yuandian_a);
				} else {
					iv.setImageResource(R.drawable.tz_yuandian);
				}
			}
		}
	}
	
	private View.OnClickListener closeClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onBackEvent();
		}
	};

}
