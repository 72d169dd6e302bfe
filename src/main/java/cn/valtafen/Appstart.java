/*
 * Shows a swipeable guide of four start images, then opens the main tab screen. Reaching the page
 * after the last image, or tapping the last image, calls startIndex. That method stores the
 * installed version code in the "appstart" preferences, starts MainTabActivity_ and finishes this
 * activity.
 */
package cn.valtafen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.valtafen.ui.MainTabActivity_;

public class Appstart extends Activity {
	private ViewPager mViewPager;
	final int[] res = { R.drawable.start_01, R.drawable.start_02, R.drawable.start_03, R.drawable.start_04 };

	protected void onCreate(Bundle savedInstaceState) {
		super.onCreate(savedInstaceState);
		setContentView(R.layout.app_start);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(new AppOnPageChangeListener());
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == (View) arg1;
			}

			@Override
			public int getCount() {
				// One page more than there are images: with four images there are 5 pages, and
				// page 4 is empty and only triggers startIndex when it is selected.
				return res.length + 1;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				// Only image pages ever had a view added, so the trailing empty page has nothing
				// to remove.
				if (position < res.length) {
					((ViewPager) container).removeView((View) object);
				}
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return null;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				// For the trailing page this returns null without adding a view, so
				// isViewFromObject never matches it.
				ImageView c = null;
				if (position < res.length) {
					c = new ImageView(getApplicationContext());
					c.setImageResource(res[position]);
					// Only the last image gets a click listener, letting the user leave without
					// swiping past it.
					if (position == res.length - 1) {
						c.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startIndex();
							}
						});
					}
					((ViewPager) container).addView(c);
				}
				return c;
			}
		};
		mViewPager.setAdapter(mPagerAdapter);
	}

	private void startIndex() {
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			Integer version = packageInfo.versionCode;
			// VersionCode is written with commit before the main screen starts; a failed package
			// lookup skips the write but still moves on.
			SharedPreferences share = getSharedPreferences("appstart", MODE_PRIVATE);
			share.edit().putInt("VersionCode", version).commit();
		} catch (PackageManager.NameNotFoundException e) {
		}
		startActivity(new Intent(Appstart.this, MainTabActivity_.class));
		finish();
	}

	class AppOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageSelected(int pos) {
			// pos equals res.length only for the trailing empty page.
			if (pos == res.length) {
				startIndex();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
