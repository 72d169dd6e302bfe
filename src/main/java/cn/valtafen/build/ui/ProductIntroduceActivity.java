/*
 * Shows the introduction screen for one printable product family and lets the user start building
 * it. After checkDownload confirms that the category's templates are on disk (or downloads them),
 * init fills parallel per-variant arrays, builds a radio button for each variant and attaches
 * MoreAdapter to the list. Checking a variant sends its index to handler, which refreshes price,
 * specs, tips, order count, the horizontal thumbnail strip (addToIntro) and the list images
 * (addToMore) from those arrays. startBuild either opens a template or album screen directly or
 * runs BuildAsyncTask, which writes a new Book and moves on to an editor screen.
 */
package cn.valtafen.build.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.FirstFreeSubject;
import cn.valtafen.build.entity.IntroWrapper;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Subject;
import cn.valtafen.build.entity.Subjects;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.download.services.DownloadTask;
import cn.valtafen.download.services.DownloadTaskListener;
import cn.valtafen.entity.AddVisitRecord;
import cn.valtafen.entity.SubjectRecord;
import cn.valtafen.entity.SubjectRecords;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.ui.BaseActivity_;
import cn.valtafen.ui.adapter.BasicAdapter;
import cn.valtafen.ui.dialog.ProductIntroduceDialog;
import cn.valtafen.ui.widget.CustomHScrollView;
import cn.valtafen.uploader.utils.NetworkUtils;
import cn.valtafen.uploader.utils.StorageUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.IOUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@EActivity(R.layout.build_product_introduce)
public class ProductIntroduceActivity extends BaseActivity_ {

	/**
	 * Index of the radio button checked first; every branch of init leaves it at 0.
	 */
	private int defaultPos = 0;
	/**
	 * Product type constant from the launching intent; init uses it to choose which variants and
	 * texts to show.
	 */
	@Extra("type")
	int type;
	/**
	 * Zero means the bundled drawables and built-in texts are used; any other value makes the
	 * screen read downloaded template files under /build for that category.
	 */
	@Extra("category")
	int category;

	@ViewById(R.id.list)
	ListView list;

	@AfterViews
	void _afterViews() {
		// Any type outside these families leaves the title empty.
		String title = "";
		if (Templates.isAlbum(type)) {
			title = "相册";
		} else if (Templates.isCalendar(type)) {
			title = "台历";
		} else if (Templates.isLomo(type)) {
			title = "Lomo卡";
		} else if (Templates.isCard(type)) {
			title = "明信片";
		} else if (Templates.isPoster(type)) {
			title = "海报";
		} else if (type == Templates.TYPE_PIC) {
			title = "照片";
		}
		setTitleName(title);
		// init runs only from this delayed runnable or, after a successful template download, from
		// onDownloadFinish; checkDownload returns false while a download is running.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (checkDownload()) {
					init();
				}
			}
		}, 50);
	}

	/**
	 * Stays null until init has run, so the lifecycle methods check it before use.
	 */
	private MoreAdapter adapter;
	/**
	 * Scroll position saved in onStop and restored in onStart.
	 */
	private int lastView, topOffset;

	@Override
	protected void onStart() {
		super.onStart();
		// The first onStart comes before the delayed init, when adapter is still null; later
		// restarts reattach the adapter and restore the saved scroll position.
		if (adapter != null) {
			list.setAdapter(adapter);
			list.setSelectionFromTop(lastView, topOffset);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the first visible row and its pixel offset so setSelectionFromTop can put the list
		// back in the same place.
		lastView = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		topOffset = (v == null) ? 0 : v.getTop();
		// The adapter stays detached while the activity is stopped; onStart attaches it again.
		list.setAdapter(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases what the adapter holds, then drops the decoded thumbnails in the intro strip.
		if (adapter != null) {
			adapter.reset();
		}
		if (intro != null) {
			intro.removeAllViews();
		}
	}

	@Click(R.id.start_build)
	void startBuild() {
		// The checked button's id is a type constant, because init sets each button's id to
		// types[i].
		int type = productTypeGroup.getCheckedRadioButtonId();
		if (Templates.isSingleTemplate(type)) {
			Intent intent = new Intent(this, SelectTemplateActivity_.class);
			intent.putExtra("type", type);
			startActivity(intent);
		} else if (type == Templates.TYPE_PIC) {
			Intent intent = new Intent(this, AlbumActivity_.class);
			intent.putExtra("type", type);
			startActivity(intent);
		} else {
			// Returns early so subjectRecord is not called here; BuildAsyncTask calls it in
			// onPostExecute once the book exists.
			new BuildAsyncTask().execute(type);
			return;
		}
		AppUtils.subjectRecord(type, category);
	}

	/**
	 * Header views, looked up in init from the inflated head layout; all are null until init has
	 * run.
	 */
	private TextView tips, name, price, price_old, ps, chicun, zhuangding,
			fangshi, zhizuo;
	private CustomHScrollView introScroll;
	private LinearLayout intro;
	private LinearLayout typeLayout;
	/**
	 * pics holds six drawables per variant: three thumbnails followed by the three larger images
	 * opened on tap.
	 */
	private int[] pics = null;
	private int[] types = null;
	/**
	 * shows holds an equal-sized block of list images for each variant, in the same order as
	 * types.
	 */
	private int[] shows = null;
	/**
	 * names, fangshis, chicuns and zhuangdings are indexed by variant position, like types.
	 */
	private String[] names = null;
	private String[] fangshis = null;
	private String[] chicuns = null;
	private String[] zhuangdings = null;
	/**
	 * wrappers backs MoreAdapter; picWrappers holds the large images that ProductIntroduceDialog
	 * opens from the thumbnail strip.
	 */
	private ArrayList<IntroWrapper> wrappers = null;
	private ArrayList<IntroWrapper> picWrappers = null;
	private RadioGroup productTypeGroup;

	/**
	 * Fills the per-variant arrays for the current type, then builds the list header, the variant
	 * buttons and the adapter; it runs only once templates are available.
	 */
	private void init() {
		wrappers = new ArrayList<IntroWrapper>();
		if (type == Templates.TYPE_ALBUM_SQUARE_SIMPLE) {
			types = new int[] { Templates.TYPE_ALBUM_SQUARE_SIMPLE };
			pics = null;
			names = new String[] { "平装" };
			fangshis = new String[] { "无线胶装" };
			chicuns = new String[] { "190*210mm" };
			zhuangdings = new String[] { "装订方式" };
		} else if (type == Templates.TYPE_ALBUM_VERTICAL_SIMPLE) {
			types = new int[] { Templates.TYPE_ALBUM_VERTICAL_SIMPLE };
			pics = null;
			names = new String[] { "平装" };
			fangshis = new String[] { "无线胶装" };
			chicuns = new String[] { "150*210mm" };
			zhuangdings = new String[] { "装订方式" };
		} else if (type == Templates.TYPE_ALBUM_140x140) {
			types = new int[] { Templates.TYPE_ALBUM_140x140_FINE };
			pics = null;
			names = new String[] { "精装" };
			fangshis = new String[] { "蝴蝶精装" };
			chicuns = new String[] { "140*140mm" };
			zhuangdings = new String[] { "装帧方式" };
			defaultPos = 0;
		} else if (type == Templates.TYPE_PIC) {
			types = new int[] { Templates.TYPE_PIC };
			pics = new int[] { R.drawable.tz_pic_zhaopian_01,
					R.drawable.tz_pic_zhaopian_02, R.drawable.tz_pic_zhaopian_03, // 6寸
					R.drawable.tz_pic_zhaopian_01_a, R.drawable.tz_pic_zhaopian_02_a,
					R.drawable.tz_pic_zhaopian_03_a, // 6寸
			};
			shows = new int[] { R.drawable.tz_show_zhaopian_01,
					R.drawable.tz_show_zhaopian_02, R.drawable.tz_show_zhaopian_03,
					// 照片
					R.drawable.tz_show_zhaopian_04, R.drawable.tz_show_zhaopian_05,
					R.drawable.tz_show_zhaopian_06, // 照片
			};

			names = new String[] { "6寸照片", };
			fangshis = new String[] { "260g相纸", };
			chicuns = new String[] { "100*145mm", };
			zhuangdings = new String[] { "纸张", };
		} else if (Templates.isCard(type)) {
			types = new int[] { Templates.TYPE_CARD, Templates.TYPE_CARD_VIP };
			pics = new int[] { R.drawable.tz_pic_card_01,
					R.drawable.tz_pic_card_02, R.drawable.tz_pic_card_03, // 标准卡
					R.drawable.tz_pic_card_01_a,
					R.drawable.tz_pic_card_02_a, R.drawable.tz_pic_card_03_a, // 标准卡
					R.drawable.tz_pic_card_vip_01,
					R.drawable.tz_pic_card_vip_02, R.drawable.tz_pic_card_vip_03, // 尊享卡
					R.drawable.tz_pic_card_vip_01_a,
					R.drawable.tz_pic_card_vip_02_a, R.drawable.tz_pic_card_vip_03_a, // 尊享卡
			};
			shows = new int[] { R.drawable.tz_show_card_01,
					R.drawable.tz_show_card_02, R.drawable.tz_show_card_03,
					R.drawable.tz_show_card_04, R.drawable.tz_show_card_05,
					R.drawable.tz_show_card_06, R.drawable.tz_show_card_07,
					R.drawable.tz_show_card_08,
					// 明信片
					R.drawable.tz_show_card_vip_01, R.drawable.tz_show_card_vip_02,
					R.drawable.tz_show_card_vip_03, R.drawable.tz_show_card_vip_04,
					R.drawable.tz_show_card_vip_05, R.drawable.tz_show_card_vip_06,
					R.drawable.tz_show_card_vip_07, R.drawable.tz_show_card_vip_08,
			};

			names = new String[] { "标准（纯滑）", "尊享（晶白）" };
			fangshis = new String[] { "240g纯滑", "240g晶白", };
			chicuns = new String[] { "100*145mm", "100*145mm", };
			zhuangdings = new String[] { "纸张", "纸张", };
		} else if (Templates.isLomo(type)) {
			types = new int[] { Templates.TYPE_LOMO, Templates.TYPE_LOMO_VIP_16, Templates.TYPE_LOMO_35, Templates.TYPE_LOMO_VIP_35 };
			pics = new int[] { R.drawable.tz_pic_lomo_01,
					R.drawable.tz_pic_lomo_02, R.drawable.tz_pic_lomo_03, // 标准卡
					R.drawable.tz_pic_lomo_01_a, R.drawable.tz_pic_lomo_02_a,
					R.drawable.tz_pic_lomo_03_a, // 标准卡
					R.drawable.tz_pic_lomo_vip_01, R.drawable.tz_pic_lomo_vip_02,
					R.drawable.tz_pic_lomo_vip_03, // 尊享卡
					R.drawable.tz_pic_lomo_vip_01_a, R.drawable.tz_pic_lomo_vip_02_a,
					R.drawable.tz_pic_lomo_vip_03_a, // 尊享卡

					R.drawable.tz_pic_lomo_01, R.drawable.tz_pic_lomo_02,
					R.drawable.tz_pic_lomo_03, // 标准卡
					R.drawable.tz_pic_lomo_01_a, R.drawable.tz_pic_lomo_02_a,
					R.drawable.tz_pic_lomo_03_a, // 标准卡
					R.drawable.tz_pic_lomo_vip_01, R.drawable.tz_pic_lomo_vip_02,
					R.drawable.tz_pic_lomo_vip_03, // 尊享卡
					R.drawable.tz_pic_lomo_vip_01_a, R.drawable.tz_pic_lomo_vip_02_a,
					R.drawable.tz_pic_lomo_vip_03_a, };
			shows = new int[] { R.drawable.tz_show_lomo_01,
					R.drawable.tz_show_lomo_02, R.drawable.tz_show_lomo_03, // 标准卡
					R.drawable.tz_show_lomo_04, R.drawable.tz_show_lomo_05,
					R.drawable.tz_show_lomo_06, R.drawable.tz_show_lomo_07,
					R.drawable.tz_show_lomo_08, // 标准卡
					R.drawable.tz_show_lomo_09, R.drawable.tz_show_lomo_10,
					R.drawable.tz_show_lomo_11, // 标准卡
					R.drawable.tz_show_lomo_vip_01, R.drawable.tz_show_lomo_vip_02,
					R.drawable.tz_show_lomo_vip_03, R.drawable.tz_show_lomo_vip_04,
					R.drawable.tz_show_lomo_vip_05, R.drawable.tz_show_lomo_vip_06,
					R.drawable.tz_show_lomo_vip_07, R.drawable.tz_show_lomo_vip_08,
					R.drawable.tz_show_lomo_vip_09, R.drawable.tz_show_lomo_vip_10,
					R.drawable.tz_show_lomo_vip_11, // 尊享

					R.drawable.tz_show_lomo_01, R.drawable.tz_show_lomo_02,
					R.drawable.tz_show_lomo_03, // 标准卡
					R.drawable.tz_show_lomo_04, R.drawable.tz_show_lomo_05,
					R.drawable.tz_show_lomo_06, R.drawable.tz_show_lomo_07,
					R.drawable.tz_show_lomo_08, // 标准卡
					R.drawable.tz_show_lomo_09, R.drawable.tz_show_lomo_10,
					R.drawable.tz_show_lomo_11, // 标准卡
					R.drawable.tz_show_lomo_vip_01, R.drawable.tz_show_lomo_vip_02,
					R.drawable.tz_show_lomo_vip_03, R.drawable.tz_show_lomo_vip_04,
					R.drawable.tz_show_lomo_vip_05, R.drawable.tz_show_lomo_vip_06,
					R.drawable.tz_show_lomo_vip_07, R.drawable.tz_show_lomo_vip_08,
					R.drawable.tz_show_lomo_vip_09, R.drawable.tz_show_lomo_vip_10,
					R.drawable.tz_show_lomo_vip_11, // 尊享
			};

			names = new String[] { "标准（哑粉）16张", "尊享（冰白）16张", "标准（哑粉）35张",
					"尊享（冰白）35张" };
			fangshis = new String[] { "250g哑粉纸", "300g冰白纸", "250g哑粉纸", "300g冰白纸" };
			chicuns = new String[] { "58*85mm", "58*85mm", "58*85mm", "58*85mm" };
			zhuangdings = new String[] { "纸张", "纸张", "纸张", "纸张" };
		} else if (Templates.isPoster(type)) {
			types = new int[] { Templates.TYPE_POSTER_DIGIT };
			pics = new int[] { R.drawable.tz_pic_poster_vip_01,
					R.drawable.tz_pic_poster_vip_02, R.drawable.tz_pic_poster_vip_03,
					// 尊享卡
					R.drawable.tz_pic_poster_vip_01_a, R.drawable.tz_pic_poster_vip_02_a,
					R.drawable.tz_pic_poster_vip_03_a, // 尊享卡
			};
			shows = new int[] { R.drawable.tz_show_poster_vip_01,
					R.drawable.tz_show_poster_vip_02, R.drawable.tz_show_poster_vip_03,
					R.drawable.tz_show_poster_vip_04, R.drawable.tz_show_poster_vip_05,
					R.drawable.tz_show_poster_vip_06, R.drawable.tz_show_poster_vip_07,

			};

			names = new String[] { "尊享（相纸）" };
			fangshis = new String[] { "190g数码相纸" };
			chicuns = new String[] { "300*430mm" };
			zhuangdings = new String[] { "纸张" };
			defaultPos = 0;
		} else if (type == Templates.TYPE_CALENDAR){
            types = new int[] {Templates.TYPE_CALENDAR};
            pics = null;
            names = new String[] { "8寸横款台历" };
            fangshis = new String[] { "250g哑粉纸" };
            chicuns = new String[] { "210*140mm" };
            zhuangdings = new String[] { "纸张" };
        } else if (type == Templates.TYPE_CALENDAR_2014){
            types = new int[] {Templates.TYPE_CALENDAR_2014};
            pics = null;
            names = new String[] { "8寸横款台历" };
            fangshis = new String[] { "250g哑粉纸" };
            chicuns = new String[] { "210*140mm" };
            zhuangdings = new String[] { "纸张" };
        } else if (type == Templates.TYPE_CALENDAR_2014_SMALL){
            types = new int[] {Templates.TYPE_CALENDAR_2014_SMALL};
            pics = null;
            names = new String[] { "小台历" };
            fangshis = new String[] { "250g哑粉纸" };
            chicuns = new String[] { "100*145mm" };
            zhuangdings = new String[] { "纸张" };
        } else  {
			pics = new int[0];
			names = new String[0];
			fangshis = new String[0];
			chicuns = new String[0];
			zhuangdings = new String[0];
		}

		if (types == null || types.length == 0) {
			finish();
			return;
		}
		LinearLayout headView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.build_product_introduce_head, null);
		tips = (TextView) headView.findViewById(R.id.tips);
		name = (TextView) headView.findViewById(R.id.name);
		price = (TextView) headView.findViewById(R.id.price);
		price_old = (TextView) headView.findViewById(R.id.price_old);
		ps = (TextView) headView.findViewById(R.id.ps);
		chicun = (TextView) headView.findViewById(R.id.chicun);
		zhuangding = (TextView) headView.findViewById(R.id.zhuangding);
		fangshi = (TextView) headView.findViewById(R.id.fangshi);
		zhizuo = (TextView) headView.findViewById(R.id.zhizuo);
		introScroll = (CustomHScrollView) headView.findViewById(R.id.intro_scroll);
		intro = (LinearLayout) headView.findViewById(R.id.intro);
		typeLayout = (LinearLayout) headView.findViewById(R.id.type_layout);
		productTypeGroup = (RadioGroup) headView
				.findViewById(R.id.product_type_group);
		productTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				productTypeGroupChecked(checkedId);
			}
		});

		// Passing false makes the header row unselectable in the list.
		list.addHeaderView(headView, null, false);

		// Buttons sit two per row, each half of screen width minus five paddings.
		int padding = DensityUtil.px(10);
		int width = App.getInstance().screenWidth - padding * 5;
		int height = DensityUtil.px(38);
		RadioGroup.LayoutParams layoutParams;
		RadioButton radioButton;
		Context context = getApplicationContext();
		for (int i = 0; i < names.length; i++) {
			radioButton = new RadioButton(context);
			// The id carries the type constant, used by startBuild and productTypeGroupChecked,
			// and the tag carries the array index.
			radioButton.setId(types[i]);
			radioButton.setButtonDrawable(android.R.color.transparent);
			radioButton.setBackgroundResource(R.drawable.selector_btn_product_type);
			radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			radioButton.setTextColor(0xff696969);

			radioButton.setGravity(Gravity.CENTER);

			radioButton.setText(names[i]);
			radioButton.setTag(i);
			layoutParams = new RadioGroup.LayoutParams(width / 2, height);
			// Each second button (i = 1, 3, ...) gets a left margin of half the width plus one
			// padding and a top margin of minus its height, so it sits beside the previous button
			// in the same row; i = 0 and 2 start new rows one padding lower.
			if ((i + 1) % 2 == 0) {
				layoutParams.setMargins(width / 2 + padding, -height, 0, 0);
			} else {
				layoutParams.setMargins(0, padding, 0, 0);
			}

			productTypeGroup.addView(radioButton, layoutParams);
		}
		// 默认
		((RadioButton) productTypeGroup.getChildAt(defaultPos)).setChecked(true);

		// Checking the default button above has already fired productTypeGroupChecked, which fills
		// the header through handler; with one variant the chooser row is hidden.
		if (productTypeGroup.getChildCount() == 1) {
			// 只有一种类型,不显示类型的布局
			typeLayout.setVisibility(View.GONE);
		}

		adapter = new MoreAdapter(this);
		list.setAdapter(adapter);

		// Shows the free-offer tip for the checked variant.
		getFree();
	}

	/**
	 * Maps the checked button back to its array index through the tag, updates the product name,
	 * and passes the index to handler as the message code.
	 */
	private void productTypeGroupChecked(int checkedId) {
		RadioButton radioButton = (RadioButton) productTypeGroup
				.findViewById(checkedId);
		int i = (Integer) radioButton.getTag();
		int type = radioButton.getId();
		// With a category, the name comes from the downloaded category data and is left unchanged
		// if that data is missing; otherwise AppUtils supplies a name for the type.
		if (category != 0) {
			mCategory = AppUtils.readCategory(type, category);
			if (mCategory != null) {
				name.setText(mCategory.getName());
			}
		} else {
			name.setText(AppUtils.getName(type));
		}
		handler.sendEmptyMessage(i);
	}

	/**
	 * Rebuilds the list content for variant pos, either from .jpg files in the category's
	 * intro/<type>/show folder or from that variant's block of shows.
	 */
	private void addToMore(int pos) {
		int type = types[pos];
		wrappers.clear();
		if (category != 0) {
			File previewCover = IOUtils.getFolder("/build",
					String.valueOf(Templates.fixType(type)),
					String.valueOf(category), "intro", String.valueOf(type), "show");
			File[] files = previewCover.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".jpg");
				}
			});
			if (files != null && files.length > 0) {
				// Orders the files by File's natural ordering, that is by path, which for one
				// folder means by name.
				Arrays.sort(files);
				for (File file : files) {
					IntroWrapper wrapper = new IntroWrapper();
					wrapper.file = file.getAbsolutePath();
					wrappers.add(wrapper);
				}
			}

		} else {
			// Each variant gets an equal block: for cards shows has 16 entries over 2 types, so
			// len = 8 and pos 1 uses shows[8] to shows[15].
			int len = shows.length / types.length;
			int start = pos * len;
			int end = start + len;
			for (int i = start; i < end; i++) {
				IntroWrapper wrapper = new IntroWrapper();
				wrapper.res = shows[i];
				wrappers.add(wrapper);

			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the horizontal thumbnail strip for variant pos and fills picWrappers with the
	 * matching large images for the tap dialog.
	 */
	private void addToIntro(int pos) {
		int type = types[pos];

		if (intro == null || introScroll == null) {
			return;
		}
		intro.removeAllViews();
		introScroll.scrollTo(0, 0);

		picWrappers = new ArrayList<IntroWrapper>();
		int width = DensityUtil.px(172);
		int height = width;
		LinearLayout.LayoutParams pLayoutParams = new LinearLayout.LayoutParams(
				width, height);
		pLayoutParams.setMargins(DensityUtil.px(5), 0, DensityUtil.px(5), 0);

		Context context = getApplicationContext();

		// A thumbnail's tag is its index in picWrappers, which the dialog receives as its starting
		// item.
		View.OnClickListener introClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProductIntroduceDialog dialog = new ProductIntroduceDialog(
						ProductIntroduceActivity.this, picWrappers, (Integer) v.getTag());
				dialog.show();

			}
		};

		// Only albums and calendars with a category and at least one show template read thumbnails
		// from disk; every other case uses the pics drawables.
		if (category != 0
				&& (Templates.isAlbum(type) || Templates.isCalendar(type))) {
			if (Templates.get(type, category).getShowTemplate().size() > 0) {
				File previewCover = IOUtils.getFolder("/build",
						String.valueOf(Templates.fixType(type)),
						String.valueOf(category), "intro", String.valueOf(type), "pic");
				File[] files = previewCover.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".jpg");
					}
				});
				// Large versions come from the "big" folder beside "pic" under the same file
				// names.
				File bigFolder = new File(previewCover.getParentFile(), "big");

				if (files != null && files.length > 0) {
					// Sorting by name keeps thumbnail tag i and picWrappers entry i referring to
					// the same image.
					Arrays.sort(files, new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							return lhs.getName().compareTo(rhs.getName());
						}
					});
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						ImageView image = new ImageView(context);
						image.setTag(i);
						Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(
								file.getAbsolutePath(), width, height);
						image.setImageBitmap(bitmap);
						image.setOnClickListener(introClick);
						intro.addView(image, pLayoutParams);
						IntroWrapper wrapper = new IntroWrapper();
						String path = new File(bigFolder, file.getName())
								.getAbsolutePath();
						wrapper.file = path;
						picWrappers.add(wrapper);

					}
				}
			}

		} else {
			// For lomo, pics has 24 entries over 4 types, so len = 24/4/2 = 3; variant pos shows
			// pics[pos*6] to pics[pos*6+2].
			int len = pics.length / types.length / 2;
			int start = pos * 6;
			int end = start + len;
			Resources resources = getResources();
			for (int i = start; i < end; i++) {
				ImageView image = new ImageView(context);
				// Because start is a multiple of 6 and len is 3, i % len yields 0, 1, 2, matching
				// this variant's positions in picWrappers.
				image.setTag(i % len);
				try {

					Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromResource(
							resources, pics[i], width, height);
					image.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				image.setOnClickListener(introClick);
				intro.addView(image, pLayoutParams);
				IntroWrapper wrapper = new IntroWrapper();
				// The larger image sits three slots after its thumbnail in pics.
				wrapper.res = pics[i + 3];
				picWrappers.add(wrapper);
			}
		}
	}

	/**
	 * List adapter over wrappers that shows each image in a square cell as wide as the screen.
	 */
	private class MoreAdapter extends BasicAdapter {
		private int width, height;

		public MoreAdapter(Context context) {
			super(context);
			DisplayMetrics metric = getResources().getDisplayMetrics();

			height = metric.widthPixels;
			width = height;
		}

		@Override
		public int getCount() {
			return wrappers == null ? 0 : wrappers.size();
		}

		@Override
		public Object getItem(int position) {
			return wrappers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				ImageView image = new ImageView(context);
				image.setAdjustViewBounds(true);
				image.setLayoutParams(new AbsListView.LayoutParams(width, height));
				convertView = image;
			}
			ImageView image = (ImageView) convertView;

			// Clears the recycled image first so a reused cell never shows the previous row's
			// picture while the new one is set.
			image.setImageBitmap(null);

			IntroWrapper wrapper = (IntroWrapper) getItem(position);
			if (wrapper != null) {
				// A drawable id takes precedence; a file path is used only when res is 0.
				if (wrapper.res != 0) {
					try {
						image.setImageResource(wrapper.res);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (!TextUtils.isEmpty(wrapper.file)) {
					loadBitmap(wrapper.file, image, width, height);
				}
			}
			return image;
		}
	}

	/**
	 * Receives a variant index in msg.what and refreshes every header field, the thumbnail strip
	 * and the list for that variant.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int i = msg.what;
			String priceStr = getPrice(i);
			if (!TextUtils.isEmpty(priceStr)) {
				SpannableString priceSpanStr;
				priceSpanStr = new SpannableString(priceStr);
				try {
					// Text before the first "/" becomes 18sp in the accent color and text after it
					// 14sp grey; the slash keeps its default style, and a price without "/" (or
					// starting with one) stays unstyled.
					int postion = priceStr.indexOf("/");
					if (postion > 0) {
						priceSpanStr.setSpan(new AbsoluteSizeSpan(18, true), 0,
								postion, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						priceSpanStr.setSpan(new ForegroundColorSpan(0xffe8563a), 0,
								postion, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						priceSpanStr.setSpan(new AbsoluteSizeSpan(14, true),
								postion + 1, priceStr.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						priceSpanStr.setSpan(new ForegroundColorSpan(0xff666666),
								postion + 1, priceStr.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} catch (Exception e) {

				}
				price.setText(priceSpanStr);
			} else {
				price.setText("");
			}

			// The original price is struck through across its full length.
			String oldPriceStr = getOriginal(i);
			if (!TextUtils.isEmpty(oldPriceStr)) {
				SpannableString priceSpanStr = new SpannableString(oldPriceStr);
				priceSpanStr.setSpan(new StrikethroughSpan(), 0,
						priceSpanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				price_old.setText(priceSpanStr);
			} else {
				price_old.setText("");
			}
			chicun.setText(chicuns[i]);
			zhuangding.setText(zhuangdings[i]);
			fangshi.setText(fangshis[i]);
			int type = types[i];
			ps.setText(getTips(type));
			showFree(type);
			zhizuo.setText(getRecord(type, category));
			// Both rebuilds read types[i], so this index must lie within the arrays set by init.
			addToIntro(i);
			addToMore(i);
			// Scrolls back to the top so the newly chosen variant's header is visible.
			list.setSelectionFromTop(0, 0);
		}
	};

	/**
	 * Applies the free-offer tip for whichever variant the default check selected.
	 */
	private void getFree() {
		int type = productTypeGroup.getCheckedRadioButtonId();
		showFree(type);

	}

	/**
	 * Fees are in cents: an album with baseFee 3990 and baseCount 20 gives "￥39.90元/20页"; a zero
	 * fee yields the free text, and an unknown subject yields an empty string.
	 */
	private String getPrice(int i) {
		int type = types[i];
		Subject subject = getSubject(type);
		String priceStr;
		if (subject != null) {
			if (subject.getBaseFee() == 0) {
				priceStr = "活动期间免费";
			} else if (Templates.isAlbum(type)) {
				priceStr = String.format("￥%.2f元/%d页",
						subject.getBaseFee() / 100f, subject.getBaseCount());
			} else if (Templates.isCalendar(type)) {
				priceStr = String.format("￥%.2f元/本", subject.getBaseFee() / 100f);
			} else if (Templates.isLomo(type)) {
				// Lomo prices cover a whole pack: the 35 variants use App.getMaxSize and the 16
				// variants App.getMinSize, multiplied by the per-card fee.
				final int count;
				if (type == Templates.TYPE_LOMO_35 || type == Templates.TYPE_LOMO_VIP_35) {
					count = App.getMaxSize(Templates.TYPE_LOMO);
				} else {
					count = App.getMinSize(Templates.TYPE_LOMO);
				}
				priceStr = String.format("￥%.2f元/%d张",
						subject.getBaseFee() * count / 100f, count);
			} else {
				priceStr = String.format("￥%.2f元/张", subject.getBaseFee() / 100f);
			}
		} else {
			priceStr = "";
		}
		return priceStr;
	}

	/**
	 * Empty string when no subject matches, which makes handler clear the old-price view.
	 */
	private String getOriginal(int i) {
		int type = types[i];
		Subject subject = getSubject(type);
		String original;
		if (subject != null) {
			original = subject.getOriginal();
		} else {
			original = "";
		}
		return original;
	}

	/**
	 * For TYPE_ALBUM_140x140_FINE the extra-page fee is quoted per two pages, so a fee of 150
	 * cents shows 3.00; other albums quote the single-page fee.
	 */
	private String getTips(int type) {
		Subject subject = getSubject(type);
		if (subject != null) {
			if (Templates.isAlbum(type)) {
				if (type == Templates.TYPE_ALBUM_140x140_FINE) {
					return String.format("满%d页后每加2页%.2f元",
							subject.getBaseCount(), subject.getFee() / 100f * 2);
				} else {
					return String.format("满%d页后每加一页%.2f元", subject.getBaseCount(),
							subject.getFee() / 100f);
				}
			} else if (Templates.isLomo(type)) {
				return "送精美半岛铁盒";
			} else if (Templates.isCalendar(type)) {
				return "YO圈装，硬壳底座";
			}
		}
		return "";

	}

	/**
	 * Prefers the subjects carried by the app's in-memory visit record and falls back to
	 * subjects.xml; a subject matches when its numeric keyId equals the type.
	 */
	private Subject getSubject(int type) {
		Subjects subjects = null;
		AddVisitRecord record = App.getInstance().record;
		if (record != null && record.getSubjects() != null) {
			subjects = record.getSubjects();
		} else {
			subjects = AppUtils.readFromXML("subjects.xml", Subjects.class);
		}
		if (subjects != null) {
			for (Subject s : subjects.getSubjects()) {
				if (Integer.parseInt(s.getKeyId()) == type) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * Loaded once on first use by getRecord and reused for every variant.
	 */
	private SubjectRecords subjectRecords;

	/**
	 * Returns the order count shown for a type and category, reading the cached
	 * subject_record.json or, if absent, the built-in JSON.
	 */
	private String getRecord(int type, int category) {
		if (subjectRecords == null) {
			subjectRecords = new SubjectRecords();
			File json = IOUtils.createFile("/cache", "subject_record.json");
			if (json.exists()) {
				subjectRecords.setJson(AppUtils.readFile2json(json));
			} else {
				subjectRecords
						.setJson("{\"records\":[{\"keyId\":\"005\",\"groupId\":0,\"count\":\"69452\"},{\"keyId\":\"002\",\"groupId\":0,\"count\":\"3585\"},{\"keyId\":\"016\",\"groupId\":0,\"count\":\"356\"},{\"keyId\":\"003\",\"groupId\":0,\"count\":\"4233\"},{\"keyId\":\"007\",\"groupId\":1,\"count\":\"1605\"},{\"keyId\":\"007\",\"groupId\":2,\"count\":\"1446\"},{\"keyId\":\"007\",\"groupId\":3,\"count\":\"1255\"},{\"keyId\":\"007\",\"groupId\":0,\"count\":\"258\"},{\"keyId\":\"070\",\"groupId\":1,\"count\":\"1255\"},{\"keyId\":\"070\",\"groupId\":0,\"count\":\"155\"},{\"keyId\":\"008\",\"groupId\":0,\"count\":\"5510\"},{\"keyId\":\"014\",\"groupId\":0,\"count\":\"445\"},{\"keyId\":\"012\",\"groupId\":1,\"count\":\"885\"},{\"keyId\":\"012\",\"groupId\":2,\"count\":\"782\"},{\"keyId\":\"012\",\"groupId\":0,\"count\":\"88\"},{\"keyId\":\"020\",\"groupId\":1,\"count\":\"878\"},{\"keyId\":\"020\",\"groupId\":2,\"count\":\"732\"},{\"keyId\":\"020\",\"groupId\":3,\"count\":\"680\"},{\"keyId\":\"020\",\"groupId\":0,\"count\":\"87\"},{\"keyId\":\"021\",\"groupId\":1,\"count\":\"628\"},{\"keyId\":\"021\",\"groupId\":2,\"count\":\"580\"},{\"keyId\":\"021\",\"groupId\":3,\"count\":\"484\"},{\"keyId\":\"021\",\"groupId\":3,\"count\":\"68\"}],\"code\":200}");
			}
		}
		List<SubjectRecord> list = subjectRecords.getSubjectRecords();
		// Records are keyed by the type padded to three digits, e.g. type 7 gives "007".
		String keyId = String.format("%03d", type);
		String count;
		if (list != null) {
			// Fallback when no record matches: the current time in milliseconds modulo 1300, so a
			// number from 0 to 1299.
			count = String.valueOf(System.currentTimeMillis()%1300);
			for (SubjectRecord subjectRecord : list) {
				if (subjectRecord.getKeyId().equals(keyId)) {
					// A record with groupId 0 replaces the fallback but the scan continues, since
					// a later record whose groupId equals the category is returned at once.
					if (subjectRecord.getGroupId() == 0){
						count = subjectRecord.getCount();
					}
					if (subjectRecord.getGroupId() == category) {
						return subjectRecord.getCount();
					}
				}
			}
		} else {
			// Without any record list, three digits from the middle of the millisecond timestamp
			// are used instead.
			count = String.valueOf(System.currentTimeMillis()).substring(6,9);
		}
		return count;
	}

	private Category mCategory;

	/**
	 * Returns true when init can run now. With a category whose templates or category data are
	 * missing, it needs a network connection to start DownloadCategory and returns false; without
	 * one it shows a message and ends the activity.
	 */
	private boolean checkDownload() {
		if (category != 0) {
			mCategory = AppUtils.readCategory(type, category);
			Templates t = Templates.get(type, category);
			ArrayList<Template> templates = t.getAllTemplate();
			if (templates == null || templates.isEmpty() || mCategory == null) {
				if (!NetworkUtils.isNetworkAvailable(this)) {
					AppUtils.showText("模板文件不存在并无法使用网络下载模板");
					finish();
					return false;
				}
				// The download's onPostExecute calls init on success or ends the activity on
				// failure.
				new DownloadCategory().execute(AppUtils
						.formatTempateUrl(type, category));
			} else {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	private void onDownloadFinish() {
		init();
	}

	/**
	 * Hides the tip first, then shows the offer text only if the type's padded key is in the
	 * offer's key list, maxPage is above 0 and the offer text is not empty.
	 */
	private void showFree(int type) {
		FirstFreeSubject firstFreeSubject = App.getInstance().getFirstFreeSubject();
		tips.setVisibility(View.GONE);
		tips.setText("");
		if (firstFreeSubject != null) {
			String keyId = String.format("%03d", type);
			ArrayList<String> subjectKeyIds = firstFreeSubject.getSubjectKeyIds();
			if (subjectKeyIds != null) {
				for (String kId : subjectKeyIds) {
					String adInfo = firstFreeSubject.getAdInfo();
					if (keyId.equals(kId) && firstFreeSubject.getMaxPage() > 0
							&& !TextUtils.isEmpty(adInfo)) {
						tips.setVisibility(View.VISIBLE);
						tips.setText(adInfo);
					}
				}
			}
		}

	}

	/**
	 * Builds a new Book for the chosen type off the main thread while a modal progress dialog
	 * shows percent complete, then saves it and opens the next screen.
	 */
	final class BuildAsyncTask extends AsyncTask<Integer, Integer, Book> {
		private Dialog appendDialog;
		private ProgressBar progress;
		private TextView label;
		/**
		 * Reset to null after each run, so doInBackground reads the category afresh.
		 */
		protected Category mCategory;
		private int type;

		@Override
		protected void onPreExecute() {
			final View view = getLayoutInflater().inflate(R.layout.progress, null);
			progress = (ProgressBar) view.findViewById(R.id.progress);
			label = (TextView) view.findViewById(R.id.label);

			appendDialog = new AlertDialog.Builder(ProductIntroduceActivity.this)
					.setTitle(R.string.dialog_build_book).setView(view).create();
			// The dialog cannot be dismissed by the user; only onPostExecute closes it.
			appendDialog.setCancelable(false);
			appendDialog.setCanceledOnTouchOutside(false);
			try {
				appendDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Book book) {
			if (appendDialog != null && appendDialog.isShowing()) {
				try {
					appendDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			appendDialog = null;

			mCategory = null;

			// Writes the book to book.xml inside the book's own folder and also stores it through
			// outputXML under the same name.
			AppUtils.output(new File(book.getPath(), "book.xml"), book);
			AppUtils.outputXML("book.xml", book, false);

			// Removes any cached images.xml before the editor screen opens.
			File xml = IOUtils.createFile("/cache", "images.xml");
			if (xml.exists()) {
				xml.delete();
			}
			Intent intent;
			// Chooses the next screen by product family; every branch except single templates
			// passes the category along.
			if (Templates.isSingleTemplate(type)) {
				// 单页模板
				intent = new Intent(ProductIntroduceActivity.this,
						SelectTemplateActivity_.class);
			} else if (Templates.isAlbum(type)) {
				intent = new Intent(ProductIntroduceActivity.this,
						AlbumViewActivity_.class);
				intent.putExtra("category", category);
			} else if (Templates.isCalendar(type)){
                intent = new Intent(ProductIntroduceActivity.this, PicPreviewActivity_.class);
                intent.putExtra("category", category);
            } else {
				intent = new Intent(ProductIntroduceActivity.this,
						AlbumActivity_.class);
				intent.putExtra("category", category);
			}
			intent.putExtra("type", type);
			startActivity(intent);
			AppUtils.subjectRecord(type, category);

			// Reports success to the caller and closes this screen, leaving the started activity
			// on top.
			setResult(Activity.RESULT_OK);
			finish();

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The value is a percentage from doInBackground; updates are ignored once the dialog
			// is gone.
			int pos = values[0];
			if (appendDialog != null && appendDialog.isShowing()) {
				progress.setProgress(pos);
				label.setText(new StringBuilder(String.valueOf(pos)).append("%").toString());
			}
		}

		/**
		 * Pages are numbered from 1, so index 0 becomes page 1.
		 */
		private Pager createPager(String bookPath, int index) {
			final Pager pager = new Pager();
			pager.setPage(index + 1);
			pager.setBookPath(bookPath);
			return pager;
		}

		@Override
		protected Book doInBackground(Integer... params) {
			// Stored so onPostExecute, which has only the Book, can choose the next screen.
			type = params[0];
			if (mCategory == null) {
				mCategory = AppUtils.readCategory(type, category);
			}
			ArrayList<Integer> adaptationTemplates = new ArrayList<Integer>();
			// Template order comes from the category's build sort when it is not empty; otherwise
			// every non-cover template of the type is used, in list order.
			if (mCategory != null) {
				ArrayList<Integer> sortTemplates = mCategory.getBuildSort();
				if (sortTemplates != null && !sortTemplates.isEmpty()) {
					adaptationTemplates.addAll(sortTemplates);
				}
			}
			if (adaptationTemplates.isEmpty()) {
				Templates templates = Templates.get(type, category);
				ArrayList<Template> templatesList = templates.templates();
				if (templatesList != null) {
					for (Template template : templatesList) {
						if (!template.cover)
							adaptationTemplates.add(template.id);
					}
				}
			}

			final Book book = new Book();
			book.setType(type);
			book.setCategory(category);
			if (mCategory != null) {
				book.setBookName(mCategory.getName());
			}

			final String bookPath = book.buildPath();
			book.setPath(bookPath);
			Log.d("BUILD", "create book path: " + book.getPath());

			// The book starts with App.getMinSize(type) pages, the cover included when there is
			// one.
			int size = App.getMinSize(type);
			int p = 0;
			int templateSize = adaptationTemplates.size();

			Templates templates = Templates.get(type, category);

			// With a cover, page 1 gets the first cover template, one page is taken from the count
			// and later pages shift by one.
			if (templates.hasCover()) {
				// 加入封面
				final Pager pager = createPager(bookPath, 0);
				Template t = templates.getFirstCoverTemplate();
				pager.setTemplate(t.id);
				book.add(pager);
				size--;
				p++;
			}
			for (int i = 0; i < size; i++) {
				final Pager pager = createPager(bookPath, i + p);
				// cycle through the available templates
				int adapter = i;
				// Templates repeat in order: with 3 templates and 5 pages, the pages get templates
				// 0, 1, 2, 0, 1.
				if (adapter >= templateSize) {
					adapter %= templateSize;
				}

				int tid = adaptationTemplates.get(adapter);
				pager.setTemplate(tid);

				book.add(pager);

				// Reports whole percentages; with 19 pages the first page gives 5 and the last
				// 100.
				publishProgress((i + 1) * 100 / size);
			}

			adaptationTemplates.clear();

			return book;
		}
	}

	/**
	 * Downloads the template package for the category on a background thread behind a
	 * non-cancelable progress dialog, then calls onDownloadFinish on success or ends the activity
	 * on failure.
	 */
	class DownloadCategory extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog waitDialog;
		/**
		 * Set by the listener's errorDownload; volatile so the write is seen when doInBackground
		 * reads it for its result.
		 */
		private volatile boolean downloadFailed;

		@Override
		protected void onPreExecute() {

			waitDialog = new ProgressDialog(ProductIntroduceActivity.this);
			waitDialog.setTitle(R.string.system_dialog_title);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			waitDialog.setMessage("正为您下载模板文件");
			waitDialog.setCanceledOnTouchOutside(false);
			waitDialog.setCancelable(false);
			try {
				waitDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (waitDialog != null) {
				final int progress = values[0];
				waitDialog.setProgress(progress);
				// At 100 percent the download is complete, and the message changes to the
				// unpacking notice.
				if (progress == 100) {
					waitDialog.setMessage("解压模板文件中，请稍候...");
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.cancel();
			}
			waitDialog = null;
			// 200 is the success code from doInBackground; any other value means the category JSON
			// fetch or the package download failed.
			if (result == 200) {
				onDownloadFinish();
			} else {
				AppUtils.showText("下载失败");
				finish();
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			final Context mContext = getApplicationContext();
			DownloadTaskListener taskListener = new DownloadTaskListener() {

				@Override
				public void updateProcess(DownloadTask task) {
					// Forwards the task's percentage as an int to onProgressUpdate on the main
					// thread.
					publishProgress((int) task.getDownloadPercent());
				}

				@Override
				public void preDownload(DownloadTask task) {
				}

				@Override
				public void finishDownload(DownloadTask task) {
				}

				@Override
				public void errorDownload(DownloadTask task, Throwable error) {
					downloadFailed = true;
				}
			};
			try {
				// First saves the category JSON for this type to the download folder, then
				// downloads the package URL passed in params[0].
				final String url = String.format("%s/public/template/android/%d/category",
						"http://www.printshop.example", type);
				final File file = IOUtils.createFile("/download",
						String.format("cateogry_%d.json", type));
				IOUtils.copyURLToFile(new URL(url), file);
				DownloadTask downloadTask = new DownloadTask(mContext, params[0],
						StorageUtils.FILE_ROOT, taskListener);
				// run() is called directly, so the download finishes on this background thread
				// before the result is read.
				downloadTask.run();
				return downloadFailed ? 0 : 200;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after a caught exception, which onPostExecute treats as a failed
			// download.
			return 0;
		}
	}
}
