/*
 * Shows the pages of the inherited book as a scrolling preview, two pages per row or one per row
 * for calendar types, with a header label and, for card types, a footer that appends templates.
 * The adapter copies the book's pager list and builds a fresh PagePreviewView for each page,
 * loading photos and overlays through an AsyncImageLoader that setPagers creates. Taps open the
 * album, editor or big-image screens through startActivityForResult, and onActivityResult writes
 * their results back into the book, rebuilds the adapter, rechecks pixel warnings and calls
 * output. onStop saves the scroll position into lastView and topOffset, and onStart restores it.
 */
package cn.valtafen.build.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.SelectedTemplates;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.spliter.PXSpliterMaker;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.build.widget.PagePreviewView;
import cn.valtafen.image.AsyncImageLoader;
import cn.valtafen.ui.widget.ShareListView;
import cn.valtafen.ui.widget.ShareListView.SyncListener;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.FastDoubleClick;
import cn.valtafen.util.IOUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 卡片图片
 */
@EActivity(R.layout.build_pic_preview)
public class PicPreviewActivity extends BuildBasicActivity_
{

	private final static int REQUEST_BIG_MODE = 22;
	private final static int REQUEST_APPEND_TEMPLATE = 23;

	/**
	 * Created in initBook and added as a list header; setLabel and checkWarn write to it, so
	 * neither may run before initBook has built it.
	 */
	private TextView label;

	private PicPreviewAdapter adapter;

	/**
	 * Adapter row to restore in onStart, with the header row counted, so a page's row is its page
	 * row plus 1.
	 */
	private int lastView;
	/**
	 * Pixel offset of the first visible child's top, recorded in onStop so onStart can restore the
	 * exact scroll position and not only the row.
	 */
	private int topOffset;
	/**
	 * 2 means grid mode, which isGrid tests for; initBook changes it to 1 for calendars, and it
	 * must be set before the adapter is built.
	 */
	private int columnSize = 2;

	@ViewById(R.id.list)
	ShareListView list;

	@ViewById(R.id.add_pic)
	ImageView addPic;

	@ViewById(R.id.del_pic)
	ImageView delPic;

	@ViewById(R.id.view_mode)
	ImageView viewMode;

	/**
	 * Stays null until the first adapter.setPagers call, which builds it sized to the computed
	 * cell; getView and the REQUEST_EDIT_IMAGE branch rely on that call having run.
	 */
	private AsyncImageLoader imageLoader;

	/**
	 * 是否使用选择删除
	 */
	private boolean delFlag;

	@Override
	boolean checkDownload()
	{
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The list is detached from its adapter and released here; all three fields are then
		// nulled.
		if (list != null)
		{
			list.setAdapter(null);
			list.release();
		}
		adapter = null;
		imageLoader = null;
		list = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Puts back the adapter that onStop removed and scrolls to the saved row and offset; the
		// adapter is null only before initBook has run.
		if (adapter != null)
		{
			list.setAdapter(adapter);
			list.setSelectionFromTop(lastView, topOffset);
		}
		if (list != null)
		{
			list.refreshHeadView();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Unlike onDestroy, this dereferences list without a null check, so it relies on the views
		// having been injected.
		lastView = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		topOffset = (v == null) ? 0 : v.getTop();
		// Detaching the adapter and clearing the loader while stopped means onStart must reattach
		// the adapter before any rows draw.
		list.setAdapter(null);
		if (imageLoader != null)
		{
			imageLoader.clear();
		}

	}

	@Override
	void onDownloadFinish()
	{
		// Rebuilds every row so that pages whose resources have just finished downloading get
		// redrawn.
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	@AfterViews
	void initBook()
	{
		// Runs once after view injection; the header label has to exist before setLabel and
		// checkWarn below touch it.
		setBackResId(R.drawable.tz_dingbutonglan_huisebeijing_tuichu);
		setNextClick(R.drawable.tz_dingbutonglan_huisebeijing_xiadan, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				print();
			}
		});
		setTitle();
		Context context = getApplicationContext();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		label = new TextView(context);
		label.setTextColor(0xFF696969);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		label.setBackgroundResource(R.drawable.tz_yemiandingbutishibeijing);
		label.setGravity(Gravity.CENTER);

		int margin = DensityUtil.px(10F);
		params.setMargins(margin, 0, margin, margin);
		list.addToHead(label, params);

		list.setSyncListener(new SyncListener()
		{
			@Override
			public void onShare()
			{
				share();
			}

			@Override
			public void onLogin(int sns, String url)
			{
				PicPreviewActivity.this.login(sns, url);
			}
		});

		int size = book.size();
		setLabel(size);
		// columnSize must be settled before the adapter is built at 206, because setPagers divides
		// the screen width by it and isGrid reads it.
		if (Templates.isCalendar(type))
		{ // 日历
			columnSize = 1;
			delPic.setVisibility(View.GONE);
		}
		else
		{ // 非日历
			if (type == Templates.TYPE_PIC)
			{ // lomo
				addPic.setImageResource(R.drawable.btn_add_pic);
			}
			else
			{ // 卡片
				addFootView(list);
			}
		}

		adapter = new PicPreviewAdapter();
		adapter.setPagers(book.getPagers());
		checkWarn();

		// A cover image name that is null or empty leads to coverImage() followed by output() on
		// first display.
		if (book.getCoverImageName() == null || book.getCoverImageName().equals(""))
		{
			coverImage();
			output();
		}
	}

	protected void setTitle()
	{
		// Non-calendar titles append the page count, for example "Trip 12张"; any exception leaves
		// the title empty instead of aborting.
		String name = "";
		try
		{
			if (Templates.isCalendar(type))
			{
				name = book.getBookName();
			}
			else
			{
				name = String.format("%s %d张", book.getBookName(), getBookSize());
			}
		}
		catch (Exception e)
		{
		}
		super.setTitleName(name);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; SelectedTemplates is still cleared at the end, except on the
		// early return, which only happens when it is already empty.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case REQUEST_ADD_PAGE:
				if (data != null)
				{
					File xml = IOUtils.createFile("/cache", "images.xml");
					if (xml.exists())
					{
						xml.delete();
					}
					// Book size before the add, so it is the index of the first appended page and
					// the row used to scroll there.
					int index = book.size();
					addPager(data, index);
					int totalSize = book.size();
					// A count of 0 means the book held no pages before this add; the adapter still
					// holds the old list at this point because setPagers comes after.
					if (adapter.getCount() == 0)
					{
						setLabel(totalSize);
					}
					adapter.setPagers(book.getPagers());
					if (adapter.isGrid())
					{
						// index is where the first new page lands. Grid mode scrolls to its row
						// plus 1 for the header, for example index 5 goes to row 2 + 1 = 3. List
						// mode uses index + 1.
						lastView = index / columnSize + 1;
					}
					else
					{
						lastView = index + 1;
					}
				}
				break;
			case REQUEST_EDIT_IMAGE:
				// A missing "pos" extra gives -1, and then nothing is applied.
				int pos = data.getIntExtra("pos", -1);
				if (pos > -1)
				{
					Pager pager = book.get(pos);

					// 图片 matrix
					float[] matrixValues = data.getFloatArrayExtra("matrix");
					// 图片 color
					float[] color = data.getFloatArrayExtra("color");
					// 图片 light
					float[] light = data.getFloatArrayExtra("light");
					// 模板 maker
					PXSpliterMaker maker = (PXSpliterMaker) data.getSerializableExtra("maker");
					String album = data.getStringExtra("album");
					String path = data.getStringExtra("path");
					String outputPath = data.getStringExtra("outputPath");
					boolean warn = data.getBooleanExtra("warn", false);
					boolean rotate = data.getBooleanExtra("rotate", false); // 是否旋转
					int template = data.getIntExtra("template", 0);
					// The source and rendered image paths are replaced only when non-empty;
					// matrix, color, light and maker are always overwritten, so a missing array
					// extra sets them to null.
					if (path != null && !path.equals(""))
					{
						pager.setSrc(path);
					}
					if (!TextUtils.isEmpty(outputPath))
					{
						pager.setImage(outputPath);
					}
					pager.setTemplate(template);
					pager.setMatrix(matrixValues);
					pager.setColor(color);
					pager.setLight(light);
					pager.setMaker(maker);
					pager.setRotate(rotate);
					pager.setWarn(warn);
					if (album != null && !album.equals(""))
					{
						book.setLastAlbum(album);
					}
					int lastPos = data.getIntExtra("lastPos", 0);
					book.setLastPos(lastPos);
					// The loader's entry for the edited page's image is cleared before the rows
					// are rebuilt.
					imageLoader.clearAny(pager.getImage());

					ArrayList<Pager> pagers = book.getPagers();
					// Every auto page whose template has a mixTemplate is regenerated from the
					// whole book after a single edit; when createAutoTempate returns null, the
					// page keeps its old image.
					for (Pager p : pagers)
					{
						Template t = Templates.get(type, categoryId).getTemplate(p.getTemplate());
						if (t != null)
						{
							if (t.auto)
							{
								if (t.mixTemplate != null && book != null)
								{
									String createPath = AppUtils.createAutoTempate(t, book);
									if (createPath != null)
									{
										p.setImage(createPath);
									}
								}
							}
						}
					}

					adapter.notifyDataSetChanged();
				}
				break;
			case REQUEST_BIG_MODE:
				// The returned page index becomes a row; for example, page 7 in grid mode gives 7
				// / 2 = 3, plus 1 for the header, which is 4.
				int bigPos = data.getIntExtra("pos", -1);
				if (bigPos > -1)
				{
					if (adapter.isGrid())
					{
						lastView = bigPos / columnSize;
					}
					else
					{
						lastView = bigPos;
					}
					lastView += 1;
				}
				break;
			case REQUEST_APPEND_TEMPLATE:
				// Templates picked from the footer's SelectTemplateActivity_ each become an empty
				// Pager holding only the template id and book path, appended at the end.
				ArrayList<Template> templates = SelectedTemplates.getList();
				if (!templates.isEmpty())
				{
					// 在当前书的后面追加模板
					int index = book.size();
					if (adapter.isGrid())
					{
						lastView = index / columnSize + 1;
					}
					else
					{
						lastView = index + 1;
					}
					String bookPath = book.getPath();
					for (Template template : templates)
					{
						Pager pager = new Pager();
						pager.setTemplate(template.id);
						pager.setBookPath(bookPath);
						book.add(pager);
					}
					adapter.setPagers(book.getPagers());
					SelectedTemplates.clear();
				}
				else
				{
					// An empty selection returns before checkWarn and output, because the book is
					// unchanged.
					return;
				}
				break;
			}
			checkWarn();
			// Browsing in big mode does not change the book, so only the other results call
			// output.
			if (requestCode != REQUEST_BIG_MODE)
			{ // 不输出它大图浏览模式
				output();
			}
		}
		SelectedTemplates.clear();
	}

	@Override
	protected void output()
	{
		// The title is refreshed first so the page count matches the book before the superclass
		// output runs.
		setTitle();
		super.output();
	}

	@Click(R.id.del_pic)
	void delPic()
	{
		// The icon shows the done state while delete mode is on, and the rebuild adds or removes
		// the per-page delete badges in getView.
		if (delFlag)
		{
			delPic.setImageResource(R.drawable.btn_del_pic);
		}
		else
		{
			delPic.setImageResource(R.drawable.btn_del_pic_done);
		}
		delFlag = !delFlag;
		adapter.notifyDataSetChanged();
	}

	@Click(R.id.view_mode)
	void viewMode()
	{
		// 创建输出
		output(false);
		// 保存xml文件
		AppUtils.outputXML("book.xml", book, false);
		// Non-calendar books open PicBigPreviewActivity_; calendars switch to
		// CurlCalendarActivity_ with orientation 1 for the small 2014 type and 0 otherwise.
		Intent intent = new Intent(this, PicBigPreviewActivity_.class);
		if (Templates.isCalendar(type))
		{
			// 日历
			intent = new Intent(this, CurlCalendarActivity_.class);
			intent.putExtra("orientation", (type == Templates.TYPE_CALENDAR_2014_SMALL) ? 1 : 0);
		}
		// Converts the first visible row to its first page index; for example, grid row 3 with one
		// header gives (3 - 1) * 2 = 4, and the clamp to 0 covers the header itself being visible.
		int pos = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
		if (pos < 0)
		{
			pos = 0;
		}
		pos = pos * columnSize;
		intent.putExtra("pos", pos);
		startActivityForResult(intent, REQUEST_BIG_MODE);
	}

	@Click(R.id.add_pic)
	void addPic()
	{
		// Delete mode is switched off first so the badges are gone when the add flow returns.
		if (delFlag)
		{
			delPic();
		}
		super.addPage();
	}

	void setLabel(int size)
	{
		// The text depends only on type; lomo shows the App minimum and maximum counts, and a null
		// book leaves the label unchanged.
		if (book != null)
		{
			if (Templates.isLomo(type))
			{
				label.setText(String.format("满足%d/%d张即可下单,点击卡片可进行编辑", App.getMinSize(Templates.TYPE_LOMO), App.getMaxSize(Templates.TYPE_LOMO)));
			}
			else if (Templates.isCalendar(type))
			{ // 日历
				label.setText("点击照片可进行编辑");
			}
			else
			{ // 卡片
				label.setText("1张起印,点击照片可进行编辑");
			}
		}
	}

	@Override
	protected void handleLogin()
	{
		super.handleLogin();
		list.refreshHeadView();
	}

	@Override
	protected void checkNullPager(ArrayList<Pager> nullPagers)
	{
		// Builds a toast naming up to three unfilled pages; for example, non-calendar pages 2, 5,
		// 7 and 9 give "作品第2、5、7...等张还未填充照片", while calendar page 1 reads 封面 and page p reads (p -
		// 1)月.
		boolean append = false;
		StringBuffer buffer = new StringBuffer("作品");
		Iterator<Pager> iterator = nullPagers.iterator();
		if (iterator.hasNext())
		{

			Pager pager = iterator.next();
			if (pager.getPage() == 1)
			{
				if (Templates.isCalendar(type))
				{
					buffer.append("封面");
				}
				else
				{
					buffer.append("第").append(pager.getPage());
					append = true;
				}
			}
			else
			{
				if (Templates.isCalendar(type))
				{

					buffer.append(pager.getPage() - 1).append("月");
				}
				else
				{
					buffer.append("第").append(pager.getPage());
				}
				append = true;
			}
			// Scrolls to the first unfilled page's row; for example, non-calendar page 5 in grid
			// mode gives (5 + 1) / 2 = 3.
			list.setSelectionFromTop((pager.getPage() + (Templates.isCalendar(type) ? 0 : 1)) / columnSize, 0);
		}
		int size = 0;
		while (iterator.hasNext())
		{
			Pager pager = iterator.next();
			// size counts the pages after the first; the third one breaks the loop with size 3,
			// which is what adds "...等", while exactly three pages end with size 2 and no suffix.
			if (++size < 3)
			{
				buffer.append("、");

				if (!append)
				{
					buffer.append("第");
					append = true;
				}

				if (Templates.isCalendar(type))
				{
					buffer.append(pager.getPage() - 1).append("月");
				}
				else
				{
					buffer.append(pager.getPage());
					append = true;
				}
			}
			else
			{
				break;
			}
		}
		if (size > 2)
		{
			buffer.append("...等");
		}
		if (!Templates.isCalendar(type))
		{
			buffer.append("张");
		}
		buffer.append("还未填充照片");
		AppUtils.showText(buffer.toString());
		setTitle();
	}

	@Override
	protected void afterAddImage(Pager pager)
	{
		// The adapter is rebuilt with a fresh loader and the warnings are rechecked after each
		// single image add.
		super.afterAddImage(pager);
		adapter.setPagers(book.getPagers());
		checkWarn();
	}

	@Override
	protected void afterBatchAddImage(ArrayList<Pager> pagers)
	{
		super.afterBatchAddImage(pagers);
		adapter.setPagers(book.getPagers());
		checkWarn();
		// Only the first page flagged as newly added has its flag cleared and is scrolled to,
		// because the loop breaks there.
		for (Pager pager : pagers)
		{
			if (pager.isNewAddImage())
			{
				pager.setNewAddImage(false);
				list.setSelectionFromTop(pager.getPage() / columnSize, 0);
				break;
			}
		}
	}

	private boolean checkWarn()
	{
		// Stops at the first non-null page with a warning, turns the label red with a warning icon
		// and returns true; otherwise it restores the grey text and the type's normal hint and
		// returns false.
		for (Pager pager : book.getPagers())
		{
			if (pager == null)
			{
				continue;
			}
			else if (pager.isWarn())
			{
				label.setTextColor(0xFFFF0101);
				label.setText("表示像素不足，影响印刷质量，请缩小或更换照片");
				label.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.tips_edit_image_warn), null, null, null);
				return true;
			}
		}

		label.setTextColor(0xFF6A6A6A);
		label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		int size = book.size();
		setLabel(size);
		return false;
	}

	/**
	 * 
	 * 添加Foot视图
	 * 
	 * @param list
	 */
	private void addFootView(ShareListView list)
	{
		// The footer is only added for card types; its image opens template selection unless the
		// book already holds App.getMaxSize(type) pages.
		Context context = getApplicationContext();
		RelativeLayout footer = new RelativeLayout(context);
		RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(-1, -2);
		// -1 is RelativeLayout.TRUE, which switches on horizontal centering.
		rLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		int margin = DensityUtil.px(10F);
		rLayout.setMargins(margin, margin, margin, margin);
		ImageView addPager = new ImageView(context);
		addPager.setImageResource(R.drawable.tz_add_template);
		addPager.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int max = App.getMaxSize(type);
				int bookSize = book.size();
				if (bookSize >= max)
				{
					AppUtils.showSelectMax(type);
					return;
				}
				Intent intent = new Intent(PicPreviewActivity.this, SelectTemplateActivity_.class);
				intent.putExtra("type", type);
				// Passing the current page count along with the append flag lets the selector
				// account for pages already in the book; the result comes back under
				// REQUEST_APPEND_TEMPLATE.
				intent.putExtra("selectedNums", book.size());
				intent.putExtra("append", true);
				startActivityForResult(intent, REQUEST_APPEND_TEMPLATE);
			}
		});
		footer.addView(addPager, rLayout);

		list.addFooterView(footer, null, true);
	}

	class PicPreviewAdapter extends BaseAdapter
	{

		/**
		 * A private copy of the book's list, so later changes to the book only show up after
		 * setPagers is called again.
		 */
		private ArrayList<Pager> pagers;
		private int totalSize;
		private int width;
		private int height;
		private int margin;
		private AbsListView listView;

		private Category category;

		public PicPreviewAdapter()
		{
			pagers = null;
			listView = null;
		}

		public void setPagers(ArrayList<Pager> pagers)
		{
			setPagers(pagers, true);
		}

		public void setPagers(ArrayList<Pager> pagers, boolean clearCache)
		{
			// The old list is emptied and drawn empty first; if readCategory then returns null,
			// the adapter is left empty.
			if (this.pagers != null)
			{
				this.pagers.clear();
				this.notifyDataSetChanged();
			}
			category = AppUtils.readCategory(type, categoryId);
			if (category != null)
			{
				this.pagers = new ArrayList<Pager>(pagers);
				totalSize = this.pagers.size();
				if (isGrid())
				{
					margin = DensityUtil.px(10F);
				}
				else
				{
					margin = DensityUtil.px(15F);
				}

				listView = list;

				// Horizontal space in dp held back from the screen width: 32 by default, 30 for
				// cards and 100 for the small 2014 calendar.
				int px = 32;
				if (Templates.isCard(type))
				{
					px = 30;
				}
				if (type == Templates.TYPE_CALENDAR_2014_SMALL)
				{
					px = 100;
				}

				// For example, if px(32) gives 96 on a 1080-pixel screen, the grid width is (1080
				// - 96) / 2 = 492, and a 600x900 category view gives a height of 738.
				width = (App.getInstance().screenWidth - DensityUtil.px(px)) / columnSize;
				height = (int) (width * ((float) category.getViewHeight() / (float) category.getViewWidth()));
				// The delete path passes false so already decoded bitmaps survive; every other
				// caller gets a new loader sized to the new cell.
				if (clearCache)
				{
					if (imageLoader != null)
					{
						imageLoader.clear();
					}
					imageLoader = null;
					imageLoader = new AsyncImageLoader(width, height);
				}
				notifyDataSetChanged();
			}
		}

		private boolean isGrid()
		{
			return columnSize == 2;
		}

		@Override
		public int getCount()
		{
			int count = 0;
			// Grid rows are the page count divided by 2, rounded up, so 5 pages give 3 rows.
			if (isGrid())
			{
				if (pagers != null)
				{
					int size = pagers.size();
					count = size % 2 == 0 ? size / 2 : size / 2 + 1;
				}
			}
			else
			{
				if (pagers != null)
				{
					count = pagers.size();
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position)
		{
			return pagers.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// No convertView reuse: every call builds new views, so the loader's callback has to
			// find them again by tag.
			if (isGrid())
			{
				int cell = 0;
				// Row position p covers page indexes p*2 and p*2+1; null pagers are skipped
				// without filling a cell.
				int i = position * columnSize;
				Context context = PicPreviewActivity.this.getApplicationContext();
				LinearLayout layout = new LinearLayout(context);
				while (i < totalSize && cell != columnSize)
				{
					Pager pager = pagers.get(i);
					if (pager != null)
					{
						PagePreviewView preview = new PagePreviewView(context, i, type, category, width, height);
						if (Templates.isCalendar(type))
						{
							preview.setMode(1);
						}

						// The page index tag is what imageClick reads to find the page.
						preview.setTag(i);
						preview.setOnClickListener(imageClick);
						preview.invalidate(pager);

						// 加载图片视图
						String image = pager.getImage();
						String tempImageTag = pager.getTempImage();
						// The rendered image is preferred; the temporary image is used only when
						// it starts with the file separator; a null return means the bitmap
						// arrives later through imageCallback.
						if (!TextUtils.isEmpty(image))
						{
							Bitmap bm = imageLoader.loadBitmap(image, imageCallback);
							if (bm != null)
							{
								preview.setImageView(bm);
							}
						}
						else if (!TextUtils.isEmpty(tempImageTag))
						{
							if (tempImageTag.startsWith(File.separator))
							{
								Bitmap bm = imageLoader.loadBitmap(tempImageTag, imageCallback);
								if (bm != null)
								{
									preview.setImageView(bm);
								}
							}
						}

						// 加载overlay
						String resId = preview.getImageResourceId();
						// Overlays are requested with the page index as "what", so the callback
						// looks up a view tagged "index:resId".
						if (resId != null)
						{
							Bitmap resource = imageLoader.loadBitmap(resId, i, imageCallback);
							if (resource != null)
							{
								preview.setImageResource(resource);
							}
						}

						// The badge carries the page index so delClickListener knows which page to
						// remove.
						if (delFlag)
						{
							ImageView del = new ImageView(getApplicationContext());
							del.setImageResource(R.drawable.btn_del);
							del.setTag(i);
							del.setOnClickListener(delClickListener);
							preview.addView(del);
						}

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -2);
						params.setMargins(margin, 0, 0, margin);
						layout.addView(preview, params);

						++cell;
					}
					++i;
				}
				return layout;
			}
			else
			{
				PagePreviewView preview = new PagePreviewView(PicPreviewActivity.this, position, type, category, width, height);
				if (Templates.isCalendar(type))
				{
					preview.setMode(1);
				}
				preview.setTag(position);
				preview.setOnClickListener(imageClick);
				preview.setPadding(0, 0, 0, margin);

				// List rows map one to one onto pages, so the position is the page index.
				Pager pager = pagers.get(position);
				if (pager != null)
				{
					preview.invalidate(pager);
					// 加载图片视图
					String image = pager.getImage();
					if (!TextUtils.isEmpty(image))
					{
						Bitmap bm = imageLoader.loadBitmap(image, imageCallback);
						if (bm != null)
						{
							preview.setImageView(bm);
						}
					}

					// 加载overlay
					String resId = preview.getImageResourceId();
					if (resId != null)
					{
						Bitmap resource = imageLoader.loadBitmap(resId, position, imageCallback);
						if (resource != null)
						{
							preview.setImageResource(resource);
						}
					}

					if (delFlag)
					{
						ImageView del = new ImageView(getApplicationContext());
						del.setImageResource(R.drawable.btn_del);
						del.setTag(position);
						del.setOnClickListener(delClickListener);
						preview.addView(del);
					}
				}

				return preview;
			}
		}

		private AsyncImageLoader.ImageCallback imageCallback = new AsyncImageLoader.ImageCallback()
		{
			@Override
			public void imageLoader(Bitmap bm, int what, String imageUrl)
			{
				// A "what" of -1 marks a page photo: the view tagged with the URL is found and its
				// enclosing PagePreviewView receives the bitmap; a row that has scrolled away
				// yields null and is skipped.
				if (what == -1)
				{
					ImageView imageView = (ImageView) listView.findViewWithTag(imageUrl);
					if (imageView != null)
					{
						ViewParent parent = imageView.getParent();
						if (parent != null)
						{
							PagePreviewView preview = findView(parent);
							preview.setImageView(bm);
						}
					}
				}
				else
				{
					// used 效果缓存
					ImageView imageView = (ImageView) listView.findViewWithTag(what + ":" + imageUrl);
					if (imageView != null)
					{
						imageView.setImageBitmap(bm);
					}
				}
			}

			private PagePreviewView findView(ViewParent parent)
			{
				// The search starts at the grandparent of the tagged image view and climbs until
				// it reaches a PagePreviewView.
				ViewParent v = parent.getParent();
				if (v instanceof PagePreviewView)
				{
					return (PagePreviewView) v;
				}
				else
				{
					return findView(v);
				}
			}
		};

		class ViewHolder
		{
			ImageView pic;
			ImageView warn;
			ImageView del;
		}
	}

	OnClickListener imageClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Rapid repeat taps are ignored; a tag of -1 marks a back-side template that cannot be
			// customised.
			if (!FastDoubleClick.isFastDoubleClick())
			{
				int position = (Integer) v.getTag();
				if (position == -1)
				{
					AppUtils.showText("背面模板不可定制");
				}
				else
				{
					itemClick(position);
				}
			}
		}

		private void itemClick(int i)
		{
			// Leaves delete mode before navigating.
			if (delFlag)
			{
				delPic();
			}
			Pager pager = null;
			try
			{
				// An index outside the book leaves pager null, and the tap does nothing.
				pager = book.get(i);
			}
			catch (Exception e)
			{
			}
			if (pager != null)
			{
				// Negative template ids are not customisable; auto templates are not editable and
				// only calendars explain that to the user.
				if (pager.getTemplate() > -1)
				{
					Template template = Templates.get(type, categoryId).getTemplate(pager.getTemplate());
					if (template == null)
					{
						return;
					}
					if (!template.auto)
					{
						String image = pager.getImage();
						// A page without an image opens the album under REQUEST_ADD_IMAGE;
						// otherwise the editor opens, landscape for calendars other than the small
						// 2014 type, and its result is handled under REQUEST_EDIT_IMAGE.
						if (TextUtils.isEmpty(image))
						{
							Intent intent = new Intent(PicPreviewActivity.this, AlbumActivity_.class);
							intent.putExtra("action", "action_S");
							intent.putExtra("type", type);
							intent.putExtra("category", book.getCategory());
							intent.putExtra("pos", book.getLastPos());
							intent.putExtra("pager", pager);
							intent.putExtra("album", book.getLastAlbum());
							intent.putExtra("lastPos", book.getLastPos());
							intent.putExtra("selectPaths", selectPaths());

							startActivityForResult(intent, REQUEST_ADD_IMAGE);
						}
						else
						{
							Intent intent;
							if (Templates.isCalendar(type))
							{
								// 日历
								if (type == Templates.TYPE_CALENDAR_2014_SMALL)
								{
									intent = new Intent(PicPreviewActivity.this, EditImageActivity_.class);
								}
								else
								{
									intent = new Intent(PicPreviewActivity.this, EditImageLandscapeActivity_.class);
								}
							}
							else
							{
								intent = new Intent(PicPreviewActivity.this, EditImageActivity_.class);
							}
							intent.putExtra("type", type);
							intent.putExtra("category", categoryId);
							intent.putExtra("pos", i);
							intent.putExtra("pager", pager);
							intent.putExtra("album", book.getLastAlbum());
							intent.putExtra("lastPos", book.getLastPos());
							intent.putExtra("selectPaths", selectPaths());

							startActivityForResult(intent, REQUEST_EDIT_IMAGE);
						}
					}
					else
					{
						if (Templates.isCalendar(type))
						{
							AppUtils.showText("该款台历，封面照片不能编辑");
						}
					}
				}
				else
				{
					AppUtils.showText("模板不可定制");
				}
			}
		}
	};

	OnClickListener delClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The page index comes from the badge tag and is captured before the confirmation
			// dialog is shown.
			final int pos = (Integer) v.getTag();
			new AlertDialog.Builder(PicPreviewActivity.this).setTitle(R.string.dialog_del_title).setMessage(R.string.dialog_del_pic)
					.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Deleting the only remaining page is refused with a separate dialog.
							if (book.size() == 1)
							{ // 最后一张不能删除
								new AlertDialog.Builder(PicPreviewActivity.this).setTitle(R.string.system_dialog_title)
										.setMessage("至少保留一张卡片或照片！")
										.setNegativeButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.cancel();
											}
										}).create().show();
								return;
							}
							book.remove(pos);
							int size = book.size();
							// The rebuild keeps the existing loader so bitmaps that are still
							// valid are not decoded again; the book is then re-output and the
							// warnings rechecked.
							adapter.setPagers(book.getPagers(), false);
							setLabel(size);
							output();
							checkWarn();
						}
					}).setNegativeButton(R.string.dialog_btn_thanks, null).create().show();
		}
	};
}
