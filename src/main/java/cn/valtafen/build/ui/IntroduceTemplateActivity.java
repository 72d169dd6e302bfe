/*
 * Shows the template preview as a vertical list of images whose URLs arrive in the "introduces"
 * intent extra. Each row is an ImageView tagged with its URL. The loader's immediate return is set
 * at once, and its later callback finds the row by that tag to set the bitmap. onDestroy detaches
 * the adapter and clears the loader.
 */
package cn.valtafen.build.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.image.AsyncImageFromHttpLoader;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.ArrayList;

@EActivity(R.layout.build_introduce_template)
public class IntroduceTemplateActivity extends BaseActivity_ {
	@Extra("introduces")
	ArrayList<String> introduces;
	@ViewById(R.id.list)
	ListView list;

	protected AsyncImageFromHttpLoader imageLoader = null;

	@AfterViews
	void init() {
		setTitleName("模板预览");
		int width = App.getInstance().screenWidth;
		// The loader gets the screen width for both of its size arguments.
		imageLoader = new AsyncImageFromHttpLoader(width, width, new AsyncImageFromHttpLoader.ImageCallback() {

			@Override
			public void imageLoaded(Bitmap imageDrawable, int what, String imageUrl) {
				// The row is found by its URL tag; if it was recycled for another URL, nothing
				// matches and the late bitmap is dropped.
				ImageView imageView = (ImageView) list.findViewWithTag(imageUrl);
				if (imageView != null) {
					imageView.setImageBitmap(imageDrawable);
				}
			}
		});
		list.setAdapter(new ImageAdapter());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		list.setAdapter(null);
		if (imageLoader != null) {
			imageLoader.clear();
		}
	}

	class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A missing extra gives an empty list rather than an error.
			return introduces == null ? 0 : introduces.size();
		}

		@Override
		public Object getItem(int position) {
			return introduces.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			if (convertView == null) {
				imageView = new ImageView(IntroduceTemplateActivity.this);
				imageView.setAdjustViewBounds(true);
			} else
				imageView = (ImageView) convertView;
			// The bitmap and tag are reset so a recycled row keeps neither; a null or empty URL
			// leaves the row blank.
			imageView.setImageBitmap(null);
			imageView.setTag(null);
			String pic = (String) getItem(position);
			if (!TextUtils.isEmpty(pic)) {
				imageView.setTag(pic);
				imageView.setImageBitmap(imageLoader.loadDrawable(pic));
			}
			return imageView;
		}

	}

}
