/*
 * Shows a book or calendar full screen, one page at a time, and moves between pages through the
 * arrow buttons or fling gestures. Layout callbacks from the container size the page view and, for
 * album and calendar types, build a page-curl overlay backed by two off-screen bitmaps, then draw
 * the current page after a short delay. A turn snapshots the page view into one bitmap, redraws it
 * at the new index, snapshots it into the other bitmap, and hands both to the curl widget. The
 * curIndex, tips/last flags and bitmaps are shared across these steps, and the bitmaps are
 * recycled on destroy, on back and on every relayout.
 */
package cn.valtafen.build.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.build.widget.PageLayout;
import cn.valtafen.build.widget.PageView;
import cn.valtafen.build.widget.PageWidget;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.util.AppUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.ArrayList;

@EActivity(R.layout.build_curl_calendar)
public class CurlCalendarActivity extends BuildBasicActivity_ {
	@ViewById(R.id.btn_previous)
	ImageView btnPrevious;
	@ViewById(R.id.btn_next)
	ImageView btnNext;
	@ViewById(R.id.action_bar)
	RelativeLayout actionBar;
	@ViewById(R.id.container)
	PageLayout container;
	@ViewById(R.id.book_frame)
	RelativeLayout bookFrame;
	@ViewById(R.id.page_view)
	PageView pageView ;
	/**
	 * Created only for calendar types in addCoverView, and reset to null when the overlay is
	 * rebuilt or the activity is destroyed.
	 */
	private PageWidget pageWidget;
	/**
	 * Root of the curl overlay inside container, kept so that the next relayout can remove it
	 * before adding a new one.
	 */
	private LinearLayout layout;

	/**
	 * Both page bitmaps share the scaled draw size; the curl widget animates from the current
	 * bitmap to the next one, and each canvas draws into its bitmap.
	 */
	private Bitmap mCurPageBitmap;
	private Canvas mCurPageCanvas;
	private Bitmap mNextPageBitmap;
	private Canvas mNextPageCanvas;
	private GestureDetector detector = null;
	/**
	 * Cleared on each image touch and set by onFling, so the image listener consumes only events
	 * that ended in a fling.
	 */
	private boolean fling = false;
	/**
	 * True once an edge toast has been shown; turn() clears this flag and last, so the toast can
	 * appear again after a successful page turn.
	 */
	private boolean tips = false;
	private boolean last = false;
	private boolean first = false;

	@Override
	protected int theme() {
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before the call to super so that the window has no title before any content
		// view is attached.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 从Intent读取屏幕方向
	 */
	public void changeOrientation() {
		Intent intent = getIntent();
		// Both branches give landscape, because SCREEN_ORIENTATION_LANDSCAPE is 0 and the extra
		// defaults to it.
		int orientation = 0;
		if (intent != null) {
			orientation = intent.getIntExtra("orientation",
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setRequestedOrientation(orientation);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Redraws the current page if the page view released its content while the activity was
		// stopped.
		if(pageView != null && pageView.isRelease()){
			showPager();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		output(false);
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the page view, recycles the bitmaps and drops the widget before asking
		// BitmapUtils to collect.
		if(pageView != null){
			pageView.release();
		}
		releaseBitmaps();
		pageWidget = null;
		BitmapUtils.gc();
		super.onDestroy();
	}

	@Override
	void onDownloadFinish() {
		showPager();
	}

	@AfterViews
	void initBook() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		changeOrientation();
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackEvent();
			}
		});
		ImageView next = (ImageView) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				print();
			}
		});
		pageView .setType(type, categoryId);
		detector = new GestureDetector(getApplicationContext(), new MyOnGesture());
		// Always returns true, so the frame consumes every touch and only the gesture detector
		// reacts to it.
		bookFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (detector != null) {
					detector.onTouchEvent(ev);
				}
				return true;
			}
		});
		// Returns fling, so taps and scrolls still reach the page view while recognised flings are
		// consumed.
		pageView .setImageTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				fling = false;
				if (detector != null) {
					detector.onTouchEvent(event);
				}
				return fling;
			}
		});
		// Called with the container size, and may fire again, which rebuilds the overlay.
		container.setLayoutListener(new PageLayout.LayoutListener() {
			public void onLayout(PageLayout layout, int lWidth, int lHeight) {
				layout(lWidth, lHeight);
			}
		});
	}
    private void layout(int lWidth, int lHeight){
    	// Scale factor from the page view, applied below to the category's draw size.
    	float revise = pageView.revise(lWidth, lHeight);
		if(Templates.isAlbum(type) || Templates.isCalendar(type)){
			addCoverView(revise);
			// Drawing is posted 100 ms later so that it runs after the current layout pass;
			// non-album types slide in with push_left_in instead.
			container.postDelayed(new Runnable() {
				@Override
				public void run() {
					showPager();
				}
			}, 100);
		}else{
			container.postDelayed(new Runnable() {
				@Override
				public void run() {
					Animation in =  AnimationUtils.loadAnimation(getApplicationContext(),R.anim.push_left_in);
					showPager();
					container.startAnimation(in);
				}
			}, 100);
		} 
    }
    private void addCoverView(float revise){
    	Category category = AppUtils.readCategory(type, categoryId);
		int width  = category.getDrawWidth();
		int height = category.getDrawHeight();
		// For example, a draw width of 600 with revise 0.5 gives a 300 px bitmap width.
		width  = (int)(width * revise);
		height = (int)(height * revise);
		// Recycles the old bitmaps and removes the previous overlay, so repeated layouts don't
		// stack overlays.
		releaseBitmaps();
		if(layout != null){
			container.removeView(layout);
			if(pageWidget != null){
				pageWidget.release();
			}
			pageWidget = null;
		}
		// 实例化
		mCurPageBitmap = createBitmap(width, height);
		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageBitmap= createBitmap(width, height);
		mNextPageCanvas= new Canvas(mNextPageBitmap);
		
		final Context context = getApplicationContext();
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		if(Templates.isCalendar(type)){
			RelativeLayout calendarLayout = new RelativeLayout(context);
			layout.addView(calendarLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			// Half of the top strip's height, computed with integer division: with revise 1.5,
			// 26*1.5+0.9 = 39.9, truncated to 39, then halved to 19 px.
			int margins = (int)(26f * revise + 0.9f) / 2;
			params.setMargins(0, margins, 0, 0);
			pageWidget = new PageWidget(context);
			pageWidget.setFocusable(false);
            pageWidget.setFocusableInTouchMode(false);
            pageWidget.setScreen(width, height);
			pageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			// Stays hidden until a turn starts the curl.
			pageWidget.setVisibility(View.INVISIBLE);
			// The widget is added before calendarTop, so the top strip is drawn over its upper
			// edge.
			calendarLayout.addView(pageWidget,params);
			View calendarTop = new View(context);
			calendarTop.setBackgroundResource(R.drawable.build_calendar_top);
			calendarLayout.addView(calendarTop, new RelativeLayout.LayoutParams(width, (int)(26f * revise + 0.9f)));
			View calendarBottom = new View(context);
			calendarBottom.setBackgroundResource(R.drawable.build_calendar_bottom);
			// The bottom strip has a fixed height of 8 px and is not scaled by revise.
			layout.addView(calendarBottom, new LinearLayout.LayoutParams(width, 8));
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, which centres the overlay in the container.
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
		container.addView(layout, layoutParams);
		// Keeps the overlay above the page view.
		layout.bringToFront();
    }
	@Click(R.id.btn_previous)
	void btnPrevious() {
		previous();
	}

	@Click(R.id.btn_next)
	void btnNext() {
		next();
	}

	@Click(R.id.share)
	@Override
	protected void share() {
		super.share();
	}

	@Click(R.id.cart)
	void cart() {
		super.print();
	}

	@Override
	protected void onBackEvent() {
		// Widget cleanup runs for every type except a non-calendar album: it stops the curl, hides
		// it, recycles the bitmaps and releases the widget.
		if(!Templates.isAlbum(type) || Templates.isCalendar(type)){
			if(pageWidget != null){
				pageWidget.finished();
				pageWidget.setVisibility(View.INVISIBLE);
				releaseBitmaps();
				pageWidget.release();
			}
		}
		if(pageView != null){
			pageView.release();
		}
		finish();
	}

	/**
	 * 书本刷新事件，后一页
	 */
	private void next() {
		// At the last index (size 5, curIndex 4), the index is clamped and the toast is shown only
		// once until a turn resets the flags.
		if (curIndex >= book.size() - 1) {
			curIndex = book.size() - 1;
			if (!last) {
				last = true;
				if (!tips) {
					AppUtils.showText("最后一页了");
					tips = true;
				}
			}
		} else {
			turn();
			curIndex++;
			if (curIndex >= book.size()) {
				curIndex = book.size() - 1;
			}
			// The old page is captured into the current bitmap, the new page is drawn, then it is
			// captured into the next bitmap, so the curl runs from old to new.
			pageView.viewToBitmap(mCurPageCanvas);
			pageView.setDrawingCacheEnabled(false);
			showPager();
			pageView.viewToBitmap(mNextPageCanvas);
			pageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			pageWidget.setVisibility(View.VISIBLE);
			pageWidget.startNext(0);
		}
	}

	/**
	 * 恢复默认
	 */
	private void turn() {
		tips = false;
		last = false;
	}

	/**
	 * 书本刷新事件，前一页
	 */
	private void previous() {
		
		// On the first page, the toast is shown once; albums also hide the curl widget.
		if (curIndex == 0) {
			if (!tips) {
				AppUtils.showText(Templates.isAlbum(type) ? R.string.first_book_page
						: R.string.first_page);
				tips = true;
			}
			if(Templates.isAlbum(type)){
				pageWidget.setVisibility(View.INVISIBLE);
			}
		} else {
			turn();
			curIndex--;
			if (curIndex < 0) {
				curIndex = 0;
			}
			// This mirrors next(): the old page goes into the next bitmap and the new page into
			// the current one, and startPrevious plays the curl in reverse.
			pageView.viewToBitmap(mNextPageCanvas);
			pageView.setDrawingCacheEnabled(false);
			showPager();
			pageView.viewToBitmap(mCurPageCanvas);
			pageView.setDrawingCacheEnabled(true);
			pageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			pageWidget.setVisibility(View.VISIBLE);
			pageWidget.startPrevious(0);
		}
	}

	private void showPager() {
		Pager pager = getCurPager();
		// On page 1 of an auto calendar template with a mix template, an image is composed from
		// the book and set on the pager before drawing.
		if(Templates.isCalendar(type) && pager != null  && pager.getPage() == 1){
			Template template = Templates.get(type, categoryId).getTemplate(pager.getTemplate());
			if(template.auto ){
				if(template.mixTemplate != null && book != null){
					String image = AppUtils.createAutoTempate(template, book);
					if(image != null){
						pager.setImage(image);
					}
				}
			}
		}
		pageView .invalidate(pager);
	}

	private Pager getCurPager() {
		return getCurPager(true);
	}

	/**
	 * Returns null if the book or its pager list is null or curIndex is out of range. With
	 * viewEvent set, it also records the page on the book and toggles the arrows: with size 3,
	 * index 0 hides previous, index 2 hides next, and index 1 shows both.
	 */
	private Pager getCurPager(boolean viewEvent) {
		if (book != null) {
			ArrayList<Pager> pagers = book.getPagers();
			if (pagers == null) {
				return null;
			}
			int size = pagers.size();
			Pager pager = null;
			if (curIndex < size) {
				pager = pagers.get(curIndex);
			}
			if (pager != null) {
				if (viewEvent) {
					book.setCurPage(curIndex);
					setPagerNum();
					if (curIndex == 0) {
						btnPrevious.setVisibility(View.GONE);
					} else {
						if (btnPrevious.getVisibility() == View.GONE) {
							btnPrevious.setVisibility(View.VISIBLE);
						}
					}
					if (curIndex == size - 1) {
						btnNext.setVisibility(View.GONE);
					} else {
						if (btnNext.getVisibility() == View.GONE) {
							btnNext.setVisibility(View.VISIBLE);
						}
					}
				}
				return pager;
			}
		}
		return null;
	}
    private void setPagerNum() {
    }
    private void releaseBitmaps(){
    	// Only album and calendar types own the page bitmaps; other types are left untouched.
    	if(Templates.isAlbum(type) || Templates.isCalendar(type)){
	       	if(mCurPageBitmap != null && !mCurPageBitmap.isRecycled()) {
	    		mCurPageBitmap.recycle();
	    	}
	       	mCurPageBitmap = null;
	    	if(mNextPageBitmap != null && !mNextPageBitmap.isRecycled()) {
	    		mNextPageBitmap.recycle();
	    	}
	    	mNextPageBitmap = null;
    	}
    }
    private Bitmap createBitmap(int width, int height){
    	Bitmap bitmap = null;
	   	try {
	   		// If memory runs out, it collects and retries with ARGB_4444, which uses 2 bytes per
	   		// pixel instead of 4; a second failure propagates.
	   		bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			BitmapUtils.gc();
			bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_4444);
		}
    	return bitmap;
    }

	/**
	 * Only onFling acts; the other callbacks do nothing or return false.
	 */
	class MyOnGesture implements GestureDetector.OnGestureListener {
		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			if (e1 != null && e2 != null) {
				if(Templates.isCalendar(type)){
					// For calendars either axis counts: a start x of 400 and end x of 250 differ
					// by 150, more than 120, so the page goes forward; upward swipes also go
					// forward. X is tested first, so x+150 with y-200 still goes next.
					if (e1.getX() - e2.getX() > 120 || e1.getY() - e2.getY() > 120) {
						next();
					} else if (e1.getX() - e2.getX() < -120 || e1.getY() - e2.getY() < -120) {
						previous();
					}
				}else{
					if (e1.getX() - e2.getX() > 120) {
						next();
					} else if (e1.getX() - e2.getX() < -120) {
						previous();
					}
				}
				// Set even when the distance was under 120, so the image listener consumes any
				// fling.
				fling = true;
			}
			return true;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

	/**
	 * On an album's first page a tap opens the book name editor with the name and author; any
	 * other page opens the text editor with the tapped text, and results return under the request
	 * codes.
	 */
	class TextViewOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			TextView view = ((TextView) v);
			String text = view.getText().toString();
			if (curIndex == 0 && Templates.isAlbum(type)) {
				Intent centerIntent = new Intent(".build.ui.EditBookNameActivity");
				centerIntent.putExtra("bookNameText", book.getName());
				centerIntent.putExtra("authorText", book.getAuthor());
				startActivityForResult(centerIntent, REQUEST_EDIT_BOOK_NAME);
			} else {
				Intent centerIntent = new Intent(".build.ui.EditTextActivity");
				centerIntent.putExtra("text", text);
				startActivityForResult(centerIntent, REQUEST_EDIT_TEXT);
			}
		}
	}
}
