/*
 * Shows a photo book for editing: the cover page sits in a header row, and the interior pages
 * follow in list rows of two, one row per spread. The book from the base class holds the page
 * order. ListAdapter shows a copy of that list without index 0. Each change (edit result, added
 * page, single-page drag, whole-row drag, delete) first changes the book, then reloads the adapter
 * with setList, then calls output(). Single-page drags go through DragDropManager: a long click
 * starts the drag, entering a zone reorders only the adapter's preview, and a drop or cancel
 * settles the book. initBook must run after the download check, since the row views and the image
 * loader use the width and height it computes.
 */
package cn.valtafen.build.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.build.entity.spliter.PXSpliterMaker;
import cn.valtafen.image.AsyncImageLoader;
import cn.valtafen.ui.widget.ShareDragSortListView;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.DragDropManager;
import cn.valtafen.util.IOUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

@EActivity(R.layout.build_album_view)
public class AlbumViewActivity extends BuildBasicActivity_ {

	@ViewById(R.id.del_pic)
	ImageView delPic;
	@ViewById(R.id.list)
	ShareDragSortListView list;
	/**
	 * Created in initBook, so it stays null until the download check passes. onStart, onStop and
	 * onDestroy test it for null for that reason.
	 */
	private ListAdapter listAdapter;
	private RelativeLayout headRow;
	private ImageView headView;
	private ImageView headWarn;
	private TextView label;
	private AsyncImageLoader imageLoader;

	/**
	 * Size in pixels of one page image. The cover, every list column and the image loader all use
	 * it.
	 */
	private int width, height;

	/**
	 * ListView 最上面的可见行的位置
	 */
	private int lastView;
	/**
	 * 最上面的可见行的 top 相对于 ListView 最上面的y坐标的偏移
	 */
	private int topOffset;
	/**
	 * Delete mode. When true, getView shows a delete button on each page, and the next page click
	 * leaves the mode first.
	 */
	private boolean delFlag = false;

	/**
	 * Runs once the views are injected. If the book's files are still downloading, initBook is
	 * deferred to onDownloadFinish.
	 */
	@AfterViews
	void _afterViews() {
		setTitleName(book.getBookName());

		super.setBackResId(R.drawable.tz_dingbutonglan_huisebeijing_tuichu);
		super.setNextClick(R.drawable.tz_dingbutonglan_huisebeijing_xiadan,
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						print();
					}
				});

		if (checkDownload()) {
			initBook();
		}
	}

	@Override
	void onDownloadFinish() {
		initBook();
	}

	/**
	 * Order matters here. The size must exist before the image loader, the header row and the row
	 * views are built, and the adapter must be set only after the header and footer have been
	 * added to the list.
	 */
	void initBook() {
		DragDropManager.getInstance().init(this);

		Category category = AppUtils.readCategory(this.type, this.categoryId);

		// Two page images sit side by side in a row. For example, a screen 720 wide with a 42
		// margin gives (720 - 42) / 2 = 339 per page, and a drawRatio of 1.5 then gives a height
		// of 226.
		this.width = (App.getInstance().screenWidth - DensityUtil.px(42)) / 2;
		this.height = (int) (this.width / category.drawRatio());

		this.imageLoader = new AsyncImageLoader(this.width, this.height);

		// Whole-row moves come through the list's drop listener, and single-page moves through
		// DragDropManager's drop zones.
		this.list.setDropListener(this.onDrop);
		DragDropManager.getInstance().setDragSortListView(this.list);

		DragDropManager.getInstance().setCancelListener(
				new DragDropManager.DropCancelListener() {

					@Override
					public void OnCanceled(Object tag) {
						// The long click hid child 0, the page image, of the dragged column. On
						// cancel it is shown again on the column now tagged with dragItem, the
						// page's current preview position, and the list drops the preview order.
						RelativeLayout view = (RelativeLayout) list
								.findViewWithTag(dragItem);
						if (view != null) {
							view.getChildAt(0).setVisibility(View.VISIBLE);
						}
						holdPosition = -1;
						dragItem = -1;
						listAdapter.setList(book.getPagers());
					}

				});

		coverImage();

		addCoverView(this.list);
		addFootView(this.list);

		listAdapter = new ListAdapter();
		list.setAdapter(listAdapter);

		// If the book has no thumbnails yet, they are cut in the background and the list is filled
		// only when that finishes. Otherwise it is filled at once.
		File bookPath = new File(book.getPath());
		File thumbnailFile = new File(bookPath, "thumbnail");
		if (thumbnailFile == null || !thumbnailFile.exists()
				|| thumbnailFile.listFiles() == null
				|| thumbnailFile.listFiles().length == 0) {
			new CutThumbnailTask(new CutThumbnailListener() {

				@Override
				public void onFinish() {
					// The task can finish after the activity is gone, and then its views must not
					// be touched.
					if (!destroyed) {
						listAdapter.setList(book.getPagers());
						refreshHeadView();
					}
				}
			}).execute(book);
		} else {
			listAdapter.setList(book.getPagers());
			refreshHeadView();
		}
	}

	/**
	 * Same count as setTitleName but always starts from the book name. output() calls it, so the
	 * page count in the title follows every change.
	 */
	protected void setTitle() {
		int size = getBookSize();
		String name;
		if (size >= 1) {
			Pager cover = book.get(0);
			boolean hasCover = cover != null
					&& !TextUtils.isEmpty(cover.getImage());
			if ((size - (hasCover ? 1 : 0)) > 0) {
				name = String.format("%s %d页", book.getBookName(),
						(size - (hasCover ? 1 : 0)));
			} else {
				name = book.getBookName();
			}
		} else {
			name = book.getBookName();
		}
		super.setTitleName(name);
	}

	/**
	 * Appends the interior page count. The cover is left out of the count only when it already has
	 * an image. For example, 9 pagers with a filled cover give "name 8页", and an empty cover gives
	 * "name 9页".
	 */
	@Override
	protected void setTitleName(String title) {

		String name;
		int size = getBookSize();
		if (size >= 1) {
			Pager cover = book.get(0);
			boolean hasCover = cover != null
					&& !TextUtils.isEmpty(cover.getImage());
			if ((size - (hasCover ? 1 : 0)) > 0) {
				name = String.format("%s %d页", title,
						(size - (hasCover ? 1 : 0)));
			} else {
				name = title;
			}
		} else {
			name = title;
		}

		super.setTitleName(name);
	}

	/**
	 * onStop emptied the adapter and the cover image, so both are reloaded here and the saved
	 * scroll position is restored. On the first start the adapter does not exist yet, and only the
	 * scroll call runs.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (listAdapter != null) {
			listAdapter.setList(book.getPagers());
			refreshHeadView();
		}

		list.setSelectionFromTop(lastView, topOffset);
	}

	/**
	 * Saves the first visible row and its pixel offset, then drops every bitmap while the activity
	 * is hidden. onStart reloads them.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		lastView = list.getFirstVisiblePosition();
		View v = (View) list.getChildAt(0);
		topOffset = (v == null) ? 0 : v.getTop();

		if (listAdapter != null) {
			listAdapter.setList(null);
			headView.setImageBitmap(null);
		}
		if (imageLoader != null) {
			imageLoader.clear();
		}
	}

	/**
	 * Only RESULT_OK results are handled. After the switch, output() and checkWarn() run for any
	 * OK request code, including codes the switch does not list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_EDIT_IMAGE: {
			/* 编辑 */
			int pos = data.getIntExtra("pos", -1);
			if (pos > -1) {
				Pager pager = book.get(pos);

				float[] matrixValues = data.getFloatArrayExtra("matrix");
				float[] color = data.getFloatArrayExtra("color");
				float[] light = data.getFloatArrayExtra("light");
				PXSpliterMaker maker = (PXSpliterMaker) data
						.getSerializableExtra("maker");
				String album = data.getStringExtra("album");
				String path = data.getStringExtra("path");
				String outputPath = data.getStringExtra("outputPath");
				boolean warn = data.getBooleanExtra("warn", false);
				boolean rotate = data.getBooleanExtra("rotate", false);
				int template = data.getIntExtra("template", 0);

				// The source path, output image and album are overwritten only when the editor
				// sent a non-empty value. The other edit settings are always replaced.
				if (path != null && !path.equals("")) {
					pager.setSrc(path);
				}
				if (!TextUtils.isEmpty(outputPath)) {
					pager.setImage(outputPath);
				}
				pager.setTemplate(template);
				pager.setMatrix(matrixValues);
				pager.setColor(color);
				pager.setLight(light);
				pager.setMaker(maker);
				pager.setRotate(rotate);
				pager.setWarn(warn);
				if (album != null && !album.equals("")) {
					book.setLastAlbum(album);
				}

				int lastPos = data.getIntExtra("lastPos", 0);
				book.setLastPos(lastPos);

				// The page image is cut again with the new settings. The cached thumbnail for it
				// is then dropped so the next load reads the new file instead of the old bitmap.
				cutImage(book, pager);

				String tag = image2thumbnail(pager);
				imageLoader.clearAny(tag);
				// Index 0 is the cover, which lives in the header row and not in the adapter.
				if (pos == 0) {
					refreshHeadView();
				} else {
					listAdapter.setList(book.getPagers());
				}
			}
		}
			break;
		case REQUEST_ADD_PAGE: {
			/* 添加内页 */
			if (data != null) {
				// The cached images.xml file is deleted before the new pages are added.
				File xml = IOUtils.createFile("/cache", "images.xml");
				if (xml.exists()) {
					xml.delete();
				}

				int size = book.size();

				addPager(data, size);

				listAdapter.setList(book.getPagers());
				// Scrolls to the row holding the former last page. For example, size 6 selects row
				// 2, and size 7 selects row 3.
				list.setSelection((size % 2) == 0 ? (size / 2 - 1) : size / 2);
			}
		}
			break;
		}

		output();
		checkWarn();
	};

	/**
	 * Releases the adapter and its bitmaps, removes every drop zone, and detaches the adapter from
	 * the list before dropping the list reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (listAdapter != null) {
			listAdapter.release();
		}
		DragDropManager.getInstance().clearZones();

		if (list != null) {
			list.setAdapter(null);
			list.release();
		}
		list = null;
	}

	/**
	 * After a login, the list's own header view is refreshed.
	 */
	@Override
	protected void handleLogin() {
		super.handleLogin();
		list.refreshHeadView();
	}

	@Click(R.id.add_pic)
	void addPic() {
		addPage(42);
	}

	/**
	 * Toggles delete mode and swaps the button icon. notifyDataSetChanged makes getView show or
	 * hide the per-page delete buttons.
	 */
	@Click(R.id.del_pic)
	void delPic() {
		if (delFlag) {
			delPic.setImageResource(R.drawable.btn_del_pic);
		} else {
			delPic.setImageResource(R.drawable.btn_del_pic_done);
		}

		delFlag = !delFlag;
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Saves the book to book.xml and opens the page-turn preview. The preview gets the thumbnail
	 * paths in book order, starting with the cover.
	 */
	@Click(R.id.pre_mode)
	void preMode() {
		output(false);
		AppUtils.outputXML("book.xml", book, false);
		Intent intent = new Intent(this, CurlActivity.class);
		ArrayList<CharSequence> thumbnails = new ArrayList<CharSequence>();
		for (Pager pager : book.getPagers()) {
			thumbnails.add(image2thumbnail(pager));
		}
		intent.putCharSequenceArrayListExtra("thumbnails", thumbnails);
		startActivity(intent);
	}

	@Override
	protected void output() {
		setTitle();
		super.output();
	}

	/**
	 * Builds one message naming at most three unfilled pages and scrolls the list to the first
	 * one. The cover shows as 封面, and any other page shows as its page number minus 1.
	 */
	@Override
	protected void checkNullPager(ArrayList<Pager> nullPagers) {
		StringBuffer buffer = new StringBuffer("作品");

		boolean hasAppend = false;
		Iterator<Pager> iterator = nullPagers.iterator();
		if (iterator.hasNext()) {
			Pager pager = iterator.next();
			if (pager.getPage() == 1) {
				buffer.append("封面");
			} else {
				buffer.append("第").append(pager.getPage() - 1);
				hasAppend = true;
			}
			// Scrolls to list position page / 2 of the first unfilled page, with its top at the
			// list's top.
			list.setSelectionFromTop(pager.getPage() / 2, 0);
		}

		// The first page is taken above, so at most two more are added here. i reaches 3 only when
		// a fourth unfilled page exists, and only then is "...等" appended. For example, pages 2,
		// 3, 4, 5 give "作品第1、2、3...等页还未填充照片".
		int i = 0;
		while (iterator.hasNext() && ++i < 3) {
			Pager pager = iterator.next();

			buffer.append("、");
			if (!hasAppend) {
				buffer.append("第");
				hasAppend = true;
			}
			buffer.append(pager.getPage() - 1);
		}
		if (i > 2) {
			buffer.append("...等");
		}

		buffer.append("页还未填充照片");
		AppUtils.showText(buffer.toString());
		setTitle();
	}

	/**
	 * Adds count empty pages, but never past the type's maximum. For example, with a maximum of 30
	 * and 29 pages, count 2 becomes 1, and 0 returns at once.
	 */
	@Override
	protected void fillFullPager(int count) {
		int max = App.getMaxSize(type);
		int bookSize = book.size();
		if ((bookSize + count) >= max) {
			/* 最多填充到可添加的页数上限 */
			count = (max - bookSize);
		}

		if (count == 0) {
			return;
		}

		// Templates for the new pages are chosen in this order: the category's build sort, then
		// the templates already used by the interior pages (index 1 onward), then the category's
		// shown templates.
		Category mCategory = AppUtils.readCategory(this.type, this.categoryId);
		ArrayList<Integer> adaptationTemplates = new ArrayList<Integer>();
		if (mCategory != null) {
			ArrayList<Integer> sortTemplates = mCategory.getBuildSort();
			if (sortTemplates != null && !sortTemplates.isEmpty()) {
				adaptationTemplates.addAll(sortTemplates);
			}
		}

		if (adaptationTemplates.isEmpty()) {
			ArrayList<Pager> pagers = book.getPagers();
			for (int i = 1; i < bookSize; i++) {
				Pager pager = pagers.get(i);
				adaptationTemplates.add(pager.getTemplate());
			}
		}
		// A book with only its cover has no interior page either: the shown templates are used.
		if (adaptationTemplates.isEmpty()) {
			for (Template template : Templates.get(type, categoryId).getShowTemplate()) {
				adaptationTemplates.add(template.id);
			}
		}

		String bookPath = book.getPath();

		int size = adaptationTemplates.size();
		int index = bookSize - 1;
		// Loop indexes start at bookSize - 1, and each one is used both as the page number and to
		// choose a template.
		for (int i = index, ii = index + count; i < ii; i++) {

			Pager pager = new Pager();
			pager.setPage(i);
			pager.setBookPath(bookPath);

			// The same as i % size for these non-negative indexes, so the templates repeat in
			// cycles. For example, with 3 templates, i = 4 takes template 1.
			int tid = i >= size ? i % size : i;
			tid = adaptationTemplates.get(tid);
			pager.setTemplate(tid);

			book.add(pager);

			cutImage(book, pager);
		}
		// false keeps the image cache, so thumbnails already loaded stay in memory. Adding several
		// pages scrolls to the first new row; adding one or two jumps to the end of the list.
		listAdapter.setList(book.getPagers(), false);
		if (count > 2) {
			list.setSelectionFromTop(index / 2, 0);
		} else {
			list.setSelection(Integer.MAX_VALUE);
		}
		output();
	}

	/**
	 * Drops the cached thumbnail of the changed page so that it reloads. The cover view is
	 * refreshed, the rows are redrawn, and the warning label is updated.
	 */
	@Override
	protected void afterAddImage(Pager pager) {
		String tag = image2thumbnail(pager);
		imageLoader.clearAny(tag);
		refreshHeadView();
		listAdapter.notifyDataSetChanged();
		checkWarn();
	}

	/**
	 * setList copies the list it is given and skips its first pager. After the refresh, the list
	 * scrolls to the first page that was newly filled, and that page's flag is cleared.
	 */
	@Override
	protected void afterBatchAddImage(ArrayList<Pager> pagers) {
		super.afterBatchAddImage(pagers);
		refreshHeadView();
		listAdapter.setList(pagers);
		checkWarn();

		for (Pager pager : pagers) {
			if (pager.isNewAddImage()) {
				pager.setNewAddImage(false);
				list.setSelectionFromTop(pager.getPage() / 2, 0);
				break;
			}
		}
	}

	private String image2thumbnail(Pager pager) {
		return AppUtils.image2thumbnail(pager);
	}

	/* ImageView的点击事件，用于编辑图片 */
	OnClickListener imageClick = new OnClickListener() {

		// Every page column carries an Integer tag holding the page's book index, and the cover
		// item carries 0. Columns with no page have a null tag and do nothing when clicked.
		@Override
		public void onClick(View v) {
			if (v.getTag() == null) {
				return;
			}
			int position = (Integer) v.getTag();
			itemClick(position);
		}

		// An empty page opens the album picker and expects REQUEST_ADD_IMAGE back. A filled page
		// opens the editor with its index in pos, which onActivityResult reads back for
		// REQUEST_EDIT_IMAGE.
		private void itemClick(int position) {
			if (delFlag) {
				delPic();
			}
			Pager pager = book.get(position);
			String img = pager.getImage();
			if (TextUtils.isEmpty(img)) {
				Intent intent = new Intent(AlbumViewActivity.this,
						AlbumActivity_.class);

				intent.putExtra("action", "action_S");
				intent.putExtra("type", type);
				intent.putExtra("category", book.getCategory());
				intent.putExtra("pos", book.getLastPos());
				intent.putExtra("pager", pager);
				intent.putExtra("album", book.getLastAlbum());
				intent.putExtra("lastPos", book.getLastPos());
				intent.putExtra("selectPaths", selectPaths());

				startActivityForResult(intent, REQUEST_ADD_IMAGE);
			} else {
				Intent intent = new Intent(AlbumViewActivity.this,
						EditImageActivity_.class);

				intent.putExtra("type", type);
				intent.putExtra("category", book.getCategory());
				intent.putExtra("pos", position);
				intent.putExtra("pager", pager);
				intent.putExtra("album", book.getLastAlbum());
				intent.putExtra("lastPos", book.getLastPos());
				intent.putExtra("selectPaths", selectPaths());

				startActivityForResult(intent, REQUEST_EDIT_IMAGE);
			}

		}
	};

	/**
	 * Each image view is tagged with its thumbnail path. If the row was recycled for another page
	 * before loading ended, no view has that tag and the bitmap is not shown.
	 */
	private AsyncImageLoader.ImageCallback imageLoaderCallback = new AsyncImageLoader.ImageCallback() {

		@Override
		public void imageLoader(Bitmap bm, int what, String imageUrl) {
			ImageView iv = (ImageView) list.findViewWithTag(imageUrl);
			if (iv != null) {
				iv.setImageBitmap(bm);
			}
		}
	};

	/**
	 * 对封面的各种添加修饰
	 * 
	 * @param list
	 */
	private void addCoverView(ShareDragSortListView list) {
		// Two views are added to the list head. The first is the warning label that checkWarn
		// shows or hides. The second is a row holding the cover, with its shadow and warning icon,
		// next to a tip box.
		Context context = getApplicationContext();

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		label = new TextView(context);
		label.setTextColor(0xff696969);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		label.setBackgroundResource(R.drawable.tz_yemiandingbutishibeijing);
		label.setGravity(Gravity.CENTER);
		int margin = DensityUtil.px(10);
		layoutParams.setMargins(margin, 0, margin, 0);
		list.addToHead(label, layoutParams);
		list.setSyncListener(new ShareDragSortListView.SyncListener() {

			@Override
			public void onShare() {
				share();
			}

			@Override
			public void onLogin(int snsId, String url) {
				login(snsId, url);
			}
		});

		headRow = new RelativeLayout(context);
		LinearLayout cell = new LinearLayout(context);
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);

		/* 1 */{
			final RelativeLayout item = new RelativeLayout(context);

			/* 为图片增加一个阴影背景 */
			this.headView = new ImageView(context);
			final RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					this.width, this.height);
			// -1 is RelativeLayout.TRUE, which turns the rule on. The same applies to each addRule
			// call in this file.
			params1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

			item.addView(this.headView, params1);

			ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(R.drawable.build_pager_cover_over);
			final RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					this.width + DensityUtil.px(7), this.height
							+ DensityUtil.px(7));
			item.addView(imageView, params2);

			this.headWarn = new ImageView(context);
			this.headWarn.setImageResource(R.drawable.tips_edit_image_warn);
			this.headWarn.setVisibility(View.GONE);
			final RelativeLayout.LayoutParams warnParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			warnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			item.addView(this.headWarn, warnParams);

			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					this.width + DensityUtil.px(7), this.height
							+ DensityUtil.px(7));
			params.gravity = Gravity.CENTER_HORIZONTAL;
			column.addView(item, params);

			TextView textView = new TextView(context);
			textView.setTextColor(0xffaaaaaa);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setText("封面");
			final LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params3.gravity = Gravity.CENTER_HORIZONTAL;
			column.addView(textView, params3);

			// Tag 0 sends a cover click to book index 0. The cover gets no long-click listener, so
			// it cannot be dragged.
			item.setTag(Integer.valueOf(0));
			item.setOnClickListener(this.imageClick);

			cell.addView(column);
		}

		/* 2 */{
			LinearLayout column2 = new LinearLayout(context);
			column2.setOrientation(LinearLayout.VERTICAL);

			TextView textView2 = new TextView(context);
			textView2.setTextColor(0xffaaaaaa);
			textView2.setBackgroundResource(R.drawable.build_tips_bg);
			final LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
					this.width, this.height);
			params5.setMargins(20, 8, 0, 0);
			textView2.setPadding(15, 15, 15, 15);
			column2.addView(textView2, params5);

			final SpannableStringBuilder style = new SpannableStringBuilder(
					"温馨小提示：\n\n点击照片，可对照片进行编辑调整，长按照片并拖动，可调整顺序。");
			final CharacterStyle sizeSpan = new AbsoluteSizeSpan(
					DensityUtil.px(16));
			// 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. The larger size covers only the first five
			// characters of the tip.
			style.setSpan(sizeSpan, 0, 5, 33);
			textView2.setText(style);
			cell.addView(column2);
		}

		final RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		headRow.setPadding(0, DensityUtil.px(10), 0, 0);
		headRow.addView(cell, rLayout);

		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		list.addToHead(headRow, layoutParams);
	}

	/**
	 * The footer button adds pages but never goes past the type's maximum.
	 */
	private void addFootView(ShareDragSortListView list) {
		Context context = getApplicationContext();

		RelativeLayout footer = new RelativeLayout(context);
		RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);

		int margin = DensityUtil.px(10);
		rLayout.setMargins(margin, margin, margin, margin);

		final ImageView addPager = new ImageView(context);
		addPager.setImageResource(R.drawable.tz_add_pager);
		addPager.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int max = App.getMaxSize(type);
				int bookSize = book.size();
				if (bookSize >= max) {
					AppUtils.showSelectMax(type);
				} else {
					// The book size counts the cover. An even size means the last row has a single
					// page, so one page fills it. An odd size means every row is full, so two
					// pages open a new spread. For example, 6 adds 1 and 5 adds 2.
					int step = (bookSize % 2) == 0 ? 1 : 2;
					fillFullPager(step);

				}
			}
		});
		footer.addView(addPager, rLayout);

		list.addFooterView(footer, null, true);
	}

	/**
	 * Loads the cover thumbnail into the header row. The cache entry is cleared first so that an
	 * edited cover is not shown from an old bitmap. The tag lets imageLoaderCallback find this
	 * view when loading ends later.
	 */
	private void refreshHeadView() {
		Pager coverPager = book.getPagers().get(0);
		String thumbnail = image2thumbnail(coverPager);
		File tFile = new File(thumbnail);
		imageLoader.clearAny(thumbnail);

		headView.setTag(thumbnail);
		Bitmap bitmap = imageLoader.loadBitmap(thumbnail, imageLoaderCallback);
		if (bitmap != null) {
			headView.setImageBitmap(bitmap);
		}

		if (coverPager.isWarn()) {
			headWarn.setVisibility(View.VISIBLE);
		} else {
			headWarn.setVisibility(View.GONE);
		}
	}

	/* 存在像素不足的页时显示提示，否则隐藏 */
	private boolean checkWarn() {
		// Only the first page with a warning matters. The label is shown for it and true is
		// returned. With no such page, the label is hidden and false is returned.
		for (Pager pager : book.getPagers()) {
			if (!pager.isWarn()) {
				continue;
			}
			label.setVisibility(View.VISIBLE);
			label.setTextColor(0xffff0101);
			label.setText("表示像素不足，影响印刷质量，请缩小或更换照片");
			label.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.tips_edit_image_warn), null, null,
					null);
			return true;
		}
		label.setVisibility(View.GONE);
		return false;
	}

	/**
	 * Handles single-page drags. The tags are book indexes: tag is the page picked up by the long
	 * click, and each column's tag is set by getView.
	 */
	private DragDropManager.DropZoneListener dropZoneListener = new DragDropManager.DropZoneListener() {

		@Override
		public boolean OnDropped(View dragZone, final Object tag) {
			boolean changed = false;
			if (dragZone.getTag() != null && tag != null) {
				ArrayList<Pager> pagers = book.getPagers();
				int from = (Integer) tag;
				int to = (Integer) dragZone.getTag();

				// from > to: the page is removed and inserted at to. Otherwise it is inserted at
				// to + 1 and then its earlier entry is removed. For example, moving index 2 to 4
				// in [c,a,b,x,y,z] gives [c,a,x,y,b,z].
				if (from != to) {
					Pager fromPager;
					/*
					 * 需要考虑拖放方向，左右会影响放置的效果
					 * 
					 * fromPos >> toPos : toPos 左侧放置 fromPos << toPos : toPos 右侧放置
					 */
					if (from > to) {
						fromPager = pagers.remove(from);
						pagers.add(to, fromPager);
					} else {
						fromPager = pagers.get(from);
						pagers.add(to + 1, fromPager);
						pagers.remove(fromPager);
					}

					// Page numbers follow the new order. The drag state is then reset, so getView
					// no longer hides any image.
					book.resetPageNum();

					listAdapter.setList(pagers);
					holdPosition = -1;
					dragItem = -1;
					changed = true;

					output();
				}
			}
			return changed;
		}

		@Override
		public boolean OnDragZoneLeft(View dragZone, Object tag) {
			return false;
		}

		// Only the adapter's preview is reordered here, and the book stays unchanged until
		// OnDropped. dragItem follows the column the page now occupies, so each zone entered moves
		// the page one step from where it was last shown.
		@Override
		public boolean OnDragZoneEntered(View dragZone, Object tag) {
			boolean itemMove = false;
			if (dragZone.getTag() != null && tag != null) {
				int from = (Integer) tag;
				int to = (Integer) dragZone.getTag();
				if (dragItem != to) {
					listAdapter.exchange(dragItem, to);
					itemMove = true;
					dragItem = to;
				}
			}
			return itemMove;
		}
	};

	/**
	 * Starts a drag with the column's book index as its tag and hides the column's first child,
	 * the page image. Returns false, so the long click is not marked as consumed. Columns with no
	 * page have no tag and do not start a drag.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			Object tag = v.getTag();
			if (tag != null) {
				dragItem = ((Integer) v.getTag()).intValue();
				DragDropManager.getInstance().startDragging(v, v.getTag());

				RelativeLayout layout = (RelativeLayout) v;
				View itemView = layout.getChildAt(0);
				itemView.setVisibility(View.INVISIBLE);
			}
			return false;
		}
	};

	/**
	 * Moves a whole spread. from and to are row indexes, and row r holds book indexes 2r+1 and
	 * 2r+2, because index 0 is the cover.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			int toPos = to * 2;

			ArrayList<Pager> pagers = book.getPagers();

			int size = pagers.size();
			// For example, with 9 pagers, from = 0 and to = 2: sub holds indexes 1 and 2. After
			// removing them, 7 remain, and the pair is inserted at 5, the two places of row 2.
			int posStart = (from * 2) + 1;
			int posEnd = posStart + 2;

			posEnd = posEnd >= size ? size : posEnd;

			ArrayList<Pager> sub = new ArrayList<Pager>(pagers.subList(
					posStart, posEnd));
			// A last row with a single page gives a sub-list of one, and it cannot be moved.
			if (sub.size() != 2) {
				AppUtils.showText("对开页不完整，不能整行移动 ");
				return;
			}

			pagers.removeAll(sub);

			try {
				// An insert index past the end throws. The pair is then put back at its old place
				// and the same message is shown.
				pagers.addAll((toPos + 1), sub);

				book.resetPageNum();

				listAdapter.setList(pagers);
				output();
			} catch (RuntimeException e) {
				pagers.addAll(posStart, sub);
				AppUtils.showText("对开页不完整，不能整行移动 ");
				return;
			}
		}
	};

	/**
	 * 删除某页的监听
	 */
	OnClickListener delClickListener = new OnClickListener() {

		// The tag is "del:" followed by the page's book index, set by getView. The page is removed
		// only after the user confirms in the dialog.
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();

			final int pos = Integer.parseInt(((String) tag).replace("del:", ""));

			AlertDialog.Builder builder = new AlertDialog.Builder(
					AlbumViewActivity.this).setTitle(R.string.system_dialog_title)
					.setMessage(R.string.dialog_del_book_pager)
					.setPositiveButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									book.remove(pos);

									listAdapter.setList(book.getPagers());

									output();
								}
							});
			builder.setNegativeButton(R.string.dialog_btn_thanks, null).create()
					.show();
		}
	};

	/**
	 * Book index of the column where the dragged page is now shown, or -1 when no drag is active.
	 */
	private int dragItem = 1;
	/**
	 * Adapter index of the slot drawn blank during a drag, or -1 for none. It is set by exchange
	 * and read in getView.
	 */
	private int holdPosition = -1;

	/**
	 * Holds its own copy of the book's pagers without the cover. Position p in the copy is book
	 * index p + 1, and each list row shows positions 2r and 2r + 1.
	 */
	class ListAdapter extends BaseAdapter {
		private ArrayList<Pager> pagers = null;

		class ViewHolder {
			RelativeLayout leftColumn, rightColumn;
			ImageView left, right, leftDel, rightDel, leftWarn, rightWarn,
					dragHandle;
			TextView leftPageNum, rightPageNum;
		}

		public ListAdapter() {
			super();
		}

		public void setList(final ArrayList<Pager> pagers) {
			setList(pagers, true);
		}

		/**
		 * 重置列表数据，可选择在重置后清空缓存数据
		 * 
		 * @param pagers
		 * @param removeCache
		 */
		public void setList(final ArrayList<Pager> pagers,
				boolean removeCache) {
			// The clear acts on the adapter's own earlier copy, never on the caller's list.
			// Notifying here empties the list before the new data arrives.
			if (this.pagers != null) {
				this.pagers.clear();
				notifyDataSetChanged();
			}
			this.pagers = null;

			if (removeCache) {
				/* 仅在重设置后清空缓存 */
				imageLoader.clear(false);
			}
			// getView registers each visible column as a drop zone again, so the old zones are
			// dropped first.
			DragDropManager.getInstance().clearZones();

			this.pagers = new ArrayList<Pager>();
			if (pagers != null) {
				this.pagers.addAll(pagers);
				// Index 0 is the cover, shown in the header row. A null list, as onStop passes,
				// leaves the adapter empty.
				this.pagers.remove(0);
				checkWarn();
			}
			notifyDataSetChanged();
		}

		/**
		 * Takes book indexes and turns them into adapter indexes. It moves a page the same way
		 * OnDropped does, then marks the target slot to be drawn blank. For example, exchange(3,
		 * 5) moves adapter index 2 to 4 and blanks 4.
		 */
		public void exchange(int startPosition, int endPosition) {
			startPosition -= 1;
			endPosition -= 1;

			Pager fromPager;
			if (startPosition > endPosition) {
				fromPager = pagers.remove(startPosition);
				pagers.add(endPosition, fromPager);
			} else {
				fromPager = pagers.get(startPosition);
				pagers.add(endPosition + 1, fromPager);
				pagers.remove(fromPager);
			}

			holdPosition = endPosition;
			notifyDataSetChanged();
		}

		/**
		 * Empties the adapter so getCount returns 0, then frees every loaded bitmap.
		 */
		public void release() {
			if (pagers != null) {
				pagers.clear();
			}
			pagers = null;
			notifyDataSetChanged();

			if (imageLoader != null) {
				imageLoader.clear();
			}
		}

		public int size() {
			return (pagers == null) ? 0 : pagers.size();
		}

		/**
		 * One row per two pages, rounded up. For example, 5 pages give 3 rows and 4 give 2.
		 */
		@Override
		public int getCount() {
			int count;
			if (pagers == null) {
				count = 0;
			} else {
				int size = pagers.size();
				count = (size % 2) == 0 ? size / 2 : (size / 2 + 1);
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null) {
				row = getViewRow();
			}

			// Rows are reused, so tags, visibility and bitmaps from the page shown before are
			// reset first.
			ViewHolder holder = (ViewHolder) row.getTag();
			holder.leftColumn.setTag(null);
			holder.rightColumn.setTag(null);
			holder.left.setTag(null);
			holder.right.setTag(null);

			holder.left.setVisibility(View.VISIBLE);
			holder.right.setVisibility(View.VISIBLE);

			holder.leftDel.setVisibility(View.GONE);
			holder.rightDel.setVisibility(View.GONE);
			holder.leftWarn.setVisibility(View.GONE);
			holder.rightWarn.setVisibility(View.GONE);

			holder.left.setImageBitmap(null);
			holder.right.setImageBitmap(null);

			// From here on, position is an adapter index. The left page is 2r. Its column tag,
			// position + 1, is the book index that the click, drag and delete handlers use.
			position = position * 2;

			Pager pager = pagers.get(position);
			if (pager != null) {
				Integer tag = position + 1;
				String tag2 = image2thumbnail(pager);

				holder.left.setTag(tag2);
				Bitmap bitmap = imageLoader.loadBitmap(tag2,
						imageLoaderCallback);
				if (bitmap != null) {
					holder.left.setImageBitmap(bitmap);
				}
				holder.leftColumn.setTag(tag);

				// Registered again on each bind. setList clears all the zones before the rows are
				// redrawn.
				DragDropManager.getInstance().addDropZone(holder.leftColumn,
						dropZoneListener);

				if (delFlag) {
					holder.leftDel.setTag("del:" + tag);
					holder.leftDel.setVisibility(View.VISIBLE);
				}

				if (pager.isWarn()) {
					holder.leftWarn.setVisibility(View.VISIBLE);
				}

				// The slot the dragged page is previewed in stays blank until the drop or the
				// cancel.
				if (position == holdPosition) {
					holder.left.setVisibility(View.INVISIBLE);
				} else {
					holder.left.setVisibility(View.VISIBLE);
				}
			}

			position++;
			// With an odd page count the last row has no right page. Its drag handle is hidden, so
			// an incomplete spread cannot start a row drag, and its column keeps a null tag, so
			// clicks do nothing.
			if (position >= pagers.size()) {
				holder.dragHandle.setVisibility(View.INVISIBLE);
			} else {
				pager = pagers.get(position);
				if (pager == null) {
					holder.dragHandle.setVisibility(View.INVISIBLE);
				} else {
					holder.dragHandle.setVisibility(View.VISIBLE);
					Integer tag = position + 1;
					String tag2 = image2thumbnail(pager);

					holder.right.setTag(tag2);
					Bitmap bitmap = imageLoader.loadBitmap(tag2,
							imageLoaderCallback);
					if (bitmap != null) {
						holder.right.setImageBitmap(bitmap);
					}
					holder.rightColumn.setTag(tag);
					DragDropManager.getInstance().addDropZone(
							holder.rightColumn, dropZoneListener);

					if (delFlag) {
						holder.rightDel.setTag("del:" + tag);
						holder.rightDel.setVisibility(View.VISIBLE);
					}

					if (pager.isWarn()) {
						holder.rightWarn.setVisibility(View.VISIBLE);
					}

					if (position == holdPosition) {
						holder.right.setVisibility(View.INVISIBLE);
					} else {
						holder.right.setVisibility(View.VISIBLE);
					}
				}
			}

			// position is now 2r + 1 here, so row r shows page numbers 2r + 1 and 2r + 2. For
			// example, row 1 shows 3 and 4.
			holder.leftPageNum.setText(String.valueOf(position));
			holder.rightPageNum.setText(String.valueOf(position + 1));

			return row;
		}

		/**
		 * Builds one spread: two white page columns, each with an image, a delete button and a
		 * warning icon. An overlay frame and a drag handle sit on top, with a page-number line
		 * below. Each column's first child is the image view that the long click and cancel code
		 * hide and show.
		 */
		private View getViewRow() {
			Context context = getApplicationContext();

			ViewHolder holder = new ViewHolder();
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.VERTICAL);

			RelativeLayout justFrame = new RelativeLayout(context);
			LinearLayout just = new LinearLayout(context);
			LinearLayout column = new LinearLayout(context);
			column.setOrientation(LinearLayout.VERTICAL);

			/* left */{
				final RelativeLayout rlt = new RelativeLayout(context);
				/* 添加白色边 */
				rlt.setBackgroundColor(Color.WHITE);

				final ImageView imageView = new ImageView(context);
				rlt.addView(imageView, new RelativeLayout.LayoutParams(width,
						height));

				final ImageView delView = new ImageView(context);
				delView.setImageResource(R.drawable.btn_del);
				delView.setOnClickListener(delClickListener);

				final RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rlt.addView(delView, params1);

				final ImageView warnView = new ImageView(context);
				warnView.setImageResource(R.drawable.tips_edit_image_warn);
				warnView.setVisibility(View.GONE);

				final RelativeLayout.LayoutParams warnParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				warnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
				rlt.addView(warnView, warnParams);

				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width, height);
				column.addView(rlt, params);

				just.addView(column, new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				holder.leftColumn = rlt;
				holder.left = imageView;
				holder.leftDel = delView;
				holder.leftWarn = warnView;
			}

			/* right */{
				LinearLayout column2 = new LinearLayout(context);
				column2.setOrientation(LinearLayout.VERTICAL);

				final RelativeLayout rlt2 = new RelativeLayout(context);
				/* 添加白色边 */
				rlt2.setBackgroundColor(Color.WHITE);

				final ImageView imageView2 = new ImageView(context);
				rlt2.addView(imageView2, new RelativeLayout.LayoutParams(width,
						height));

				final ImageView delView2 = new ImageView(context);
				delView2.setImageResource(R.drawable.btn_del);
				delView2.setOnClickListener(delClickListener);

				final RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The left delete button stays at the top-left corner, and this one sits at the
				// top-right.
				params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				rlt2.addView(delView2, params2);

				final ImageView warnView = new ImageView(context);
				warnView.setImageResource(R.drawable.tips_edit_image_warn);
				warnView.setVisibility(View.GONE);

				final RelativeLayout.LayoutParams warnParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				warnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
				rlt2.addView(warnView, warnParams);

				final LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
						width, height);
				column2.addView(rlt2, params3);

				just.addView(column2, new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				holder.rightColumn = rlt2;
				holder.right = imageView2;
				holder.rightDel = delView2;
				holder.rightWarn = warnView;
			}

			final RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(
					width * 2, height);
			rLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			justFrame.addView(just, rLayout);
			
			ImageView justFrameImageView = new ImageView(context);
			justFrameImageView.setBackgroundResource(R.drawable.build_pager_over);

			RelativeLayout.LayoutParams rLayout8 = new RelativeLayout.LayoutParams(width * 2 + DensityUtil.px(27) ,
					height + DensityUtil.px(15));
			rLayout8.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			justFrame.addView(justFrameImageView, rLayout8);
			

			final ImageView dragHandle = new ImageView(context);
			dragHandle.setId(R.id.drag_handle);
			dragHandle.setImageResource(R.drawable.build_pager_drag);
			final RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			params4.addRule(RelativeLayout.CENTER_VERTICAL, -1);
			justFrame.addView(dragHandle, params4);

			row.addView(justFrame);

			LinearLayout just2 = new LinearLayout(context);

			TextView tx = new TextView(context);
			tx.setTextColor(0xffaaaaaa);
			tx.setGravity(Gravity.CENTER_HORIZONTAL);

			final LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
					width, LayoutParams.WRAP_CONTENT);
			params3.gravity = Gravity.CENTER_HORIZONTAL;
			just2.addView(tx, params3);

			TextView tx2 = new TextView(context);
			tx2.setTextColor(0xffaaaaaa);
			tx2.setGravity(Gravity.CENTER_HORIZONTAL);

			final LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
					width, LayoutParams.WRAP_CONTENT);
			params5.gravity = Gravity.CENTER_HORIZONTAL;

			just2.addView(tx2, params5);

			just2.setGravity(Gravity.CENTER_HORIZONTAL);
			row.addView(just2);

			holder.leftPageNum = tx;
			holder.rightPageNum = tx2;

			holder.dragHandle = dragHandle;

			// Both columns share the click and long-click handlers. Which page they act on comes
			// only from the tag that getView sets on each bind.
			holder.leftColumn.setOnClickListener(imageClick);
			holder.leftColumn.setOnLongClickListener(longClickListener);

			holder.rightColumn.setOnClickListener(imageClick);
			holder.rightColumn.setOnLongClickListener(longClickListener);

			row.setTag(holder);

			return row;
		}

	}

}
