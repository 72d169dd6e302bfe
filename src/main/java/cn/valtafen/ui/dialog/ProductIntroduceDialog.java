/*
 * Shows introduction pictures as a full-width pager that opens at clickPos, with a row of dots
 * marking the current page; tapping any picture dismisses the dialog. Each onStart builds the
 * pager adapter, which decodes a page's bitmap from a file path or resource when the page is
 * created and detaches it when the page is destroyed. A page listener keeps the dots in step with
 * the selected page.
 */
package cn.valtafen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.valtafen.R;
import cn.valtafen.build.entity.IntroWrapper;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.util.DensityUtil;

import java.util.ArrayList;

public class ProductIntroduceDialog extends Dialog {

	private ViewPager viewpager;
	private LinearLayout pageNo;

	private PagerAdapter mPagerAdapter = null;
	private DisplayMetrics mDisplayMetrics = null;
	private ArrayList<IntroWrapper> picWrappers;
	private int clickPos;

	public ProductIntroduceDialog(Context context, ArrayList<IntroWrapper> picWrappers, int clickPos) {
		super(context, R.style.introduce_dialog);
		this.picWrappers = picWrappers;
		this.clickPos = clickPos;

		// Display metrics are read once here and used for the content width and for the decode
		// bounds of every picture.
		this.mDisplayMetrics = this.getContext().getResources().getDisplayMetrics();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View root = this.getLayoutInflater().inflate(R.layout.build_product_intro_big, null);
		this.setContentView(root, new ViewGroup.LayoutParams(mDisplayMetrics.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT));

		viewpager = (ViewPager) this.findViewById(R.id.viewpager);
		pageNo = (LinearLayout) this.findViewById(R.id.page_no);
	}

	@Override
	protected void onStart() {
		super.onStart();

		this._afterViews();
	}

	void _afterViews() {
		final int width = mDisplayMetrics.widthPixels;
		final int height = mDisplayMetrics.heightPixels;
		mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object obj) {
				return view == (View) obj;
			}

			@Override
			public int getCount() {
				return picWrappers == null ? 0 : picWrappers.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				// The page object is the ImageView itself, which is why isViewFromObject compares
				// by identity; its bitmap is detached before removal.
				ImageView imageView = (ImageView) object;
				if (imageView != null) {
					imageView.setImageBitmap(null);
					((ViewPager) container).removeView(imageView);
				}
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return null;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				// A file path takes priority over a resource id; with neither set, the page is an
				// empty image view. Bitmaps are decoded sampled toward the screen's width and
				// height.
				IntroWrapper wrapper = picWrappers.get(position);

				ImageView imageView = new ImageView(getContext());
				imageView.setAdjustViewBounds(true);

				Bitmap bitmap = null;
				if (!TextUtils.isEmpty(wrapper.file)) {
					bitmap = BitmapUtils.decodeSampledBitmapFromFile(wrapper.file, width, height);
				} else if (wrapper.res != 0) {
					bitmap = BitmapUtils.decodeSampledBitmapFromResource(getContext().getResources(), wrapper.res, width, height);
				}
				imageView.setImageBitmap(bitmap);
				imageView.setOnClickListener(closeClick);
				ViewPager viewPager = ((ViewPager) container);
				viewPager.addView(imageView);
				return imageView;
			}
		};
		viewpager.setOnPageChangeListener(new ImageOnPageChangeListener());
		viewpager.setAdapter(mPagerAdapter);

		// add the page no
		pageNo.removeAllViews();
		if (picWrappers != null) {
			Context context = this.getContext();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewPager.LayoutParams.WRAP_CONTENT, ViewPager.LayoutParams.WRAP_CONTENT);
			// Dots are spaced DensityUtil.px(5) apart, with DensityUtil.px(20) below them.
			int left = DensityUtil.px(5);
			int bottom = DensityUtil.px(20);
			layoutParams.setMargins(left, 0, 0, bottom);
			// There is one dot per picture in the same order, so dot i matches page i, and the dot
			// at clickPos starts active.
			for (int j = 0; j < picWrappers.size(); j++) {
				ImageView page = new ImageView(context);
				if (clickPos == j) {
					page.setImageResource(R.drawable.tz_yuandian_a);
				} else {
					page.setImageResource(R.drawable.tz_yuandian);
				}
				pageNo.addView(page, layoutParams);
			}
		}

		// The dots were set beforehand because selecting the page that is already current, such as
		// position 0, need not fire onPageSelected.
		viewpager.setCurrentItem(clickPos);
	}

	private View.OnClickListener closeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ProductIntroduceDialog.this.dismiss();
		}
	};

	private class ImageOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Activates the dot whose index equals the selected position and resets every other dot.
		 */
		public void onPageSelected(int postion) {
			int childCount = pageNo.getChildCount();
			for (int i = 0; i < childCount; i++) {
				ImageView view = (ImageView) pageNo.getChildAt(i);
				if (postion == i) {
					view.setImageResource(R.drawable.tz_yuandian_a);
				} else {
					view.setImageResource(R.drawable.tz_yuandian);
				}
			}
		}
	}

}
