/*
 * Runs a multi-image picker. Tapping a grid cell adds a MediaImage to the shared static
 * SelectedImages list, and each addition inflates a thumbnail row into the horizontal strip. An
 * ImageLoader fills those thumbnails in the background, and the strip scrolls as each one arrives.
 * initSub computes the allowed range min..max once, from the needNums and selectedNums extras and
 * the template type. Because SelectedImages outlives the views, onStop empties the strip and
 * onStart rebuilds it from the list after a short delay. finishSelect checks the count, returns a
 * copy of the selection with the album and list position, and clears the shared list.
 */
package cn.valtafen.build.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.MediaImage;
import cn.valtafen.build.entity.SelectedImages;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.image.ImageLoader;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.ArrayList;

@EActivity(R.layout.build_select_multi)
public class MultiSelectActivity extends BasicSelectActivity_
		implements ImageLoader.ImageLoadListener {

	/**
	 * Owns the loader's worker thread: started in initSub, stopped and dropped in onDestroy, and
	 * checked for null before queuing thumbnails.
	 */
	private ImageLoader mImageLoader = null;
	private int mImageThumbWidth;
	private int mImageThumbSpacing;
	/**
	 * Created on the UI thread in initSub so loader callbacks can be posted back to it; set to
	 * null in onDestroy so late callbacks are dropped.
	 */
	private Handler mHandler;
	/**
	 * Final and separate from mHandler so onStop can cancel the pending strip rebuild without
	 * touching loader callbacks.
	 */
	private final Handler mStartHandler = new Handler();

	static final String SELECTED = "selectedImages";

	/**
	 * Bounds on how many images may be picked in this session, set once in initSub.
	 */
	private int min;
	private int max;

	@AfterViews
	void initSub() {
		ok = (ImageView) setNextClick(R.drawable.tz_dingbutonglan_huisebeijing_xiayibu,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishSelect();
					}
				});
		close = new ImageView(getApplicationContext());
		close.setImageResource(R.drawable.tz_dingbutonglan_huisebeijing_guanbi);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MultiSelectActivity.this.setResult(RESULT_CANCELED,
						new Intent().putExtra("exit", true));
				finish();
			}
		});
		addNextClick(close);
		// Example: needNums 20 and selectedNums 5 give max 20 - 5 = 15 and min 1, so an append
		// session only needs one more image.
		if (needNums != 0) {
			max = needNums;
			min = App.getSelectMinSize(type);
		} else {
			min = App.getSelectMinSize(type);
			max = App.getMaxSize(type);
		}

		// A non-zero selectedNums means images were picked earlier, so the screen starts with only
		// the close button until something new is added.
		if (selectedNums != 0) {
			max = max - selectedNums;
			min = 1;

			close.setVisibility(View.VISIBLE);
			ok.setVisibility(View.GONE);
		} else {
			ok.setVisibility(View.VISIBLE);
			close.setVisibility(View.GONE);
		}

		setTipsText();

		mImageLoader = new ImageLoader(this, 160, 160);
		mImageLoader.start();
		mHandler = new Handler();
		selectedOnClickListener = new SelectedOnClickListener();
		mImageThumbWidth = getResources().getDimensionPixelSize(
				R.dimen.media_selected_image_width);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.media_selected_image_thumbnail_spacing);
	}

	/**
	 * Set from the viewer's result (request 2); -1 means the viewer did not report a position, and
	 * the default 0 means it was never opened.
	 */
	private int lastSelectPos;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mImageLoader != null) {
			mImageLoader.stopThread();
		}
		mImageLoader = null;
		mHandler = null;
	}

	@Override
	protected void onStart() {
		super.onStart();

		mStartHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Guards against the injected strip view not being bound yet.
						if (selected == null) {
							return;
						}
						ArrayList<MediaImage> mediaImages = SelectedImages
								.getMediaImages();
						setTipsText();
						if (!mediaImages.isEmpty()) {
							if (ok.getVisibility() == View.GONE) {
								ok.setVisibility(View.VISIBLE);
								close.setVisibility(View.GONE);
							}
							for (MediaImage mediaImage : mediaImages) {
								insertView(mediaImage);
							}

							// Example: with a width of 100 px and px(10) giving 20 px, position 3
							// scrolls to (20 + 100) * 3 - 100 / 2 = 310 px.
							if (lastSelectPos != -1) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										int width = getResources()
												.getDimensionPixelSize(
														R.dimen.media_selected_image_width);
										selectedScoller
												.scrollTo((DensityUtil.px(10.0F) + width)
														* lastSelectPos
														- width / 2, 0);
									}
								}, 1200);
							}
						} else {
							if (selectedNums != 0) {
								if (ok.getVisibility() == View.VISIBLE) {
									ok.setVisibility(View.GONE);
									close.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}, 50);
	}

	/**
	 * One shared instance serves the delete button of every thumbnail row.
	 */
	private SelectedOnClickListener selectedOnClickListener;

	@Override
	protected void onStop() {
		super.onStop();
		selected.removeAllViews();
		// onStart posts the rebuild again when the screen returns.
		mStartHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the static list itself, because it is the only record of the selection once the
		// strip views are gone.
		outState.putSerializable("images", SelectedImages.mediaImages);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("images")) {
			SelectedImages
					.setMediaImages((ArrayList<MediaImage>) savedInstanceState
							.getSerializable("images"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request code 2 matches the launch in selectImagesClick.
			case 2:
				if (data != null) {
					lastSelectPos = data.getIntExtra("lastSelectPos", -1);
				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Opens the full-screen viewer on the tapped thumbnail, using the tag string that insertView
	 * stored on the image view.
	 */
	private View.OnClickListener selectImagesClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (!SelectedImages.isEmpty()) {
				Intent it = new Intent(MultiSelectActivity.this,
						SelectImageActivity_.class);
				it.putExtra("clickImage", (String) v.getTag());
				startActivityForResult(it, 2);
				overridePendingTransition(R.anim.push_up_in, R.anim.hold);
			}
		}
	};

	/**
	 * Accepts only sizes within min..max and shows the over-limit or under-limit message
	 * otherwise.
	 */
	void finishSelect() {
		int size = SelectedImages.size();
		if (size > max) {
			if (Templates.isCalendar(type)) {
				AppUtils.showText(String.format("还不能生成台历，台历需要%d张照片！", max));
			} else {
				AppUtils.showSelectMax(type);
			}
		} else if (size < min) {
			AppUtils.showSelectMin(type);
		} else {
			pos = listView.getFirstVisiblePosition();
			// Builds a new ArrayList before SelectedImages.clear() runs, so clearing the shared
			// list does not empty the result.
			ArrayList<MediaImage> mediaImages = new ArrayList<MediaImage>(
					SelectedImages.getMediaImages());
			Intent intent = new Intent();
			intent.putExtra(SELECTED, mediaImages);
			intent.putExtra("album", album);
			intent.putExtra("lastPos", pos);
			setResult(RESULT_OK, intent);
			SelectedImages.clear();
			if (selected != null) {
				selected.removeAllViews();
			}
			finish();
		}
	}

	@Override
	void gridMediaItemClick(View v, MediaImage mediaImage, int pos, int position) {
		int size = SelectedImages.size();
		// Uses >= because adding one more image when size equals max would go over the limit.
		if (size >= max) {
			if (Templates.isCalendar(type)) {
				AppUtils.showText("照片已选够，可以生成台历了。");
			} else {
				AppUtils.showSelectMax(type);
			}
		} else {
			addImage(mediaImage);
			ImageView selected = ((ImageView) v
					.findViewById(R.id.selected));
			// Shows the cell's check mark even if addImage rejected the image, for example when
			// the image was already selected.
			if (selected != null && selected.getVisibility() == View.GONE) {
				selected.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected boolean selected(MediaImage image) {
		ArrayList<MediaImage> mediaImages = SelectedImages.mediaImages;
		for (MediaImage mediaImage : mediaImages) {
			if (mediaImage.getTag().equals(image.getTag())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void handleImageLoaded(ViewSwitcher aViewSwitcher,
			final ImageView aImageView, final Bitmap aBitmap) {
		// Reads the field into a local so onDestroy cannot null it between the check and the post;
		// the loader may call this from its own thread.
		Handler handler = mHandler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					aImageView.setImageBitmap(aBitmap);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Example: with a thumb width of 100 and spacing of 5, each item adds
							// 100 + 10 + 5 + 10 = 125, so three selections scroll to 375 px.
							selectedScoller
									.scrollTo(SelectedImages.size()
											* (mImageThumbWidth
													+ mImageThumbSpacing * 2 + mImageThumbSpacing + 10),
											0);
						}
					}, 100);
				}
			});
		}
	}

	@ViewById(R.id.selected_scoller)
	HorizontalScrollView selectedScoller;
	@ViewById(R.id.selected)
	LinearLayout selected;
	@Extra("needNums")
	int needNums;

	@ViewById(R.id.nums_tips)
	TextView numsTips;
	@Extra("selectedNums")
	int selectedNums;

	@Override
	protected boolean addImage(MediaImage image) {
		boolean has = false;
		if (image != null) {
			if (SelectedImages.add(image)) {
				has = true;
				insertView(image);
				if (selectedNums != 0) {
					if (ok.getVisibility() == View.GONE) {
						ok.setVisibility(View.VISIBLE);
						close.setVisibility(View.GONE);
					}
				}
			}
		}
		return has;
	}

	private ImageView ok;
	private ImageView close;

	/**
	 * 插入一个View。
	 */
	private void insertView(MediaImage mediaImage) {
		final View view = getLayoutInflater().inflate(
				R.layout.build_select_selected, null);
		final ImageView image = (ImageView) view.findViewById(R.id.image);
		final ImageView delete = (ImageView) view.findViewById(R.id.delete);
		// The delete button carries the MediaImage itself so SelectedOnClickListener can remove
		// it; the image view carries just the tag string.
		delete.setTag(mediaImage);
		delete.setOnClickListener(selectedOnClickListener);
		image.setTag(mediaImage.getTag());
		image.setOnClickListener(selectImagesClick);
		if (mImageLoader != null) {
			mImageLoader.queueImageLoad(mediaImage.getTag(), image, null);
		}
		selected.addView(view);

		setTipsText();

	}

	@Override
	protected void setTipsText() {
		if (Templates.isCalendar(type)) {
			numsTips.setText(String.format("最多能选%d张，已选%d张", max,
					SelectedImages.size()));
		} else if (Templates.isLomo(type)) {
			// The lomo tip counts earlier picks (selectedNums) plus the current ones, not the
			// remaining max.
			numsTips.setText(String.format("已选%d张，满足数量16/35张即可下单",
					selectedNums + SelectedImages.size()));
		} else {
			numsTips.setText(String.format("最多能选%d张，已选%d张", max,
					SelectedImages.size()));
		}

	}

	/**
	 * Removes a thumbnail row and its list entry, then clears the grid check mark only if no other
	 * entry with the same tag remains.
	 */
	private class SelectedOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			MediaImage image = (MediaImage) arg0.getTag();
			if (SelectedImages.remove(image)) {
				// The delete button sits inside the inflated row, so its parent is the view that
				// was added to the strip.
				View view = (View) arg0.getParent();
				selected.removeView(view);
				setTipsText();
				if (!selected(image)) {
					ImageView view2 = (ImageView) listView
							.findViewWithTag(image.getTag());
					if (view2 != null) {
						View parentView = (View) view2.getParent();
						if (parentView != null) {
							ImageView selected = ((ImageView) parentView
									.findViewById(R.id.selected));
							if (selected != null
									&& selected.getVisibility() == View.VISIBLE) {
								selected.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			// In an append session, an empty selection brings back the close button, which cancels
			// instead of submitting nothing.
			if (selectedNums != 0) {
				if (SelectedImages.size() == 0) {
					ok.setVisibility(View.GONE);
					close.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	@Override
	protected int getMax() {
		return max;
	}

	@Override
	protected boolean singleSelect() {
		return false;
	}

}
