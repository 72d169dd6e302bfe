/*
 * Pages through the pages of the current book at full screen. It shows one PageLayout/PageView per
 * page and keeps the title in step with the visible page. book, type, categoryId, curIndex, print
 * and share come from BuildBasicActivity_. On back, the current page index returns to the caller
 * under "pos", the same key used to open at a page. The next button starts printing.
 */
package cn.valtafen.build.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.widget.PageLayout;
import cn.valtafen.build.widget.PageView;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

@EActivity(R.layout.build_pic_big)
public class PicBigPreviewActivity extends BuildBasicActivity_{

	@ViewById(R.id.build_pic_big_tools)
	RelativeLayout tools;

	@ViewById(R.id.build_pic_big_viewpager)
	ViewPager viewPager;

	@Extra("pos")
	int pos;

	@AfterViews
	void initBuild() {
		setNextClick(R.drawable.tz_dingbutonglan_huisebeijing_xiadan, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				print();
			}
		});
		// The listener is attached before the adapter, so later page changes update the title.
		viewPager.setOnPageChangeListener(new ImageOnPageChangeListener());

		setViewPagerAdapter();
		// This runs after setAdapter, because ViewPager ignores setCurrentItem without an adapter.
		// setTitile then reads the page that was just selected.
		viewPager.setCurrentItem(pos);
		setTitile();
	}

	@Override
	protected void onBackEvent() {
		Intent i = new Intent();
		int curIndex = viewPager.getCurrentItem();
		i.putExtra("pos", curIndex);
		setResult(RESULT_OK, i);
		finish();
	}

	private PagerAdapter mPagerAdapter = null;

	@Override
	protected void onPause() {
		super.onPause();
		if (tools != null) {
			// The tools overlay is hidden whenever the screen pauses, so it is gone on return;
			// tapping it also hides it.
			tools.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPagerAdapter = null;
	}

	@Click(R.id.build_pic_big_tools)
	void tools() {
		tools.setVisibility(View.GONE);
	}

	@Override
	protected void share() {
		super.share();
	}

	void cart() {
		super.print();
		
	}

	private void setViewPagerAdapter() {
		mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == (View) object;
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes ViewPager drop and rebuild every page on
				// notifyDataSetChanged instead of reusing the old views.
				return POSITION_NONE;
			}

			@Override
			public int getCount() {
				return book.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				PageLayout ll = (PageLayout) object;
				// The PageView is expected as the layout's first child, and it is released before
				// the view is detached.
				PageView pageView = (PageView) ll.getChildAt(0);
				Log.d("TEST", "PageView " + pageView);
				if (pageView != null) {
					pageView.release();
				}
				((ViewPager) container).removeView(ll);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return null;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				Context context = getApplicationContext();
				PageLayout ll = (PageLayout) LayoutInflater.from(context).inflate(
						R.layout.build_pic_page_view, null);
				PageView pageView = (PageView) ll.findViewById(R.id.page_view);
				Pager pager = book.get(position);
				pageView.setType(type, categoryId);
				App app = App.getInstance();
				// Each page is sized to the full screen width and the screen height minus 96 after
				// DensityUtil.px conversion.
				pageView.revise(app.screenWidth, app.screenHeight 
						- DensityUtil.px(96));
				pageView.invalidate(pager);
				((ViewPager) container).addView(ll);
				return ll;
			}
		};
		viewPager.setAdapter(mPagerAdapter);
	}

	private void setTitile() {
		int currentItem = getCurrentItem();
		setTitile(currentItem);
	}
	private void setTitile(int pos) {
		//如果是相册或者是日历需要设置特殊的标题
		String ame = AppUtils.getName(type);
		// Albums treat page 0 as a cover and leave it out of the count. With five pages, index 2
		// reads "2/4". Calendars show the index as a month number, so index 3 reads "3月". Other
		// types count from one, so index 0 of 5 reads "1/5".
		if (Templates.isAlbum(type)) {
			if (pos == 0) {
				setTitleName(String.format("%s 封面", ame));
			} else {
				setTitleName(String.format("%s %d/%d", ame, pos,  book.size() - 1));
			}
		} else if (Templates.isCalendar(type)) {
			if (pos == 0) {
				setTitleName(String.format("%s 封面", ame));
			} else {
				setTitleName(String.format("%s %d月", ame, pos));
			}
		} else {
			setTitleName(String.format("%s %d/%d", ame,  pos + 1, book.size()));
		}
	}
	
	

	private int getCurrentItem() {
		// Also stores the index in the inherited curIndex field as a side effect.
		curIndex = viewPager.getCurrentItem();
		return curIndex;
	}
	class ImageOnPageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {
			setTitile(pos);
		}
	}

}
