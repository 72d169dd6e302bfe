/*
 * Shows a book as a full-screen page-curl preview. onCreate builds an ordered list of image paths:
 * each pager's thumbnail, a title page inserted at index 1, optional blank padding and a back
 * cover last. It sizes the CurlView to hold two pages side by side. PageProvider turns each sheet
 * index of the CurlView into front and back bitmaps from that list. CurlView observers move the
 * fold images, store the curl margin and update the arrow buttons and page labels. The shadow
 * bitmap exists only between onStart and onStop, and loadBitmap draws it onto most pages.
 */
package cn.valtafen.build.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.util.ArrayList;

public class CurlActivity extends BuildBasicActivity_ {
	
	private CurlView mCurlView;
	
	private ImageView leftFold, rightFold;
	
	private RelativeLayout page_num_layout;
	
	private TextView leftPageNum, rightPageNum;
	
	private ImageView btnPrevious, btnNext;
	
	private PageProvider pageProvider;
	
	private ArrayList<String> thumbnails = null;
	
	private Bitmap shadow = null;
	
	private int width, height;
	
	private int margin;
	
    /**
     * Routes the arrow buttons to programmatic curls and the cart and share buttons to the
     * inherited print and share actions.
     */
    private OnClickListener toolsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btn_previous:
				// Starts a curl 10 px inside the left page's outer edge; margin is 0 until the
				// bitmap-size callback has run.
				mCurlView.curl(margin + 10.0f, height / 2.0f); 
				break;
			case R.id.btn_next:
				// Mirror of the previous case, 10 px inside the right page's outer edge.
				mCurlView.curl(width - margin - 10.0f, height / 2.0f); 
				break;
			case R.id.cart:
				print();
				break;
			case R.id.share:
				share();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected int theme(){
		return 0;
	}
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.build_curl);
		
		//窗口全屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		
		ImageView next = (ImageView) findViewById(R.id.next);
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				print();
			}
		});
		
		page_num_layout = (RelativeLayout)findViewById(R.id.page_num_layout);
		leftPageNum = (TextView)findViewById(R.id.left_page_num);
		rightPageNum = (TextView)findViewById(R.id.right_page_num);

		mCurlView = (CurlView) findViewById(R.id.curl);
		leftFold = (ImageView)findViewById(R.id.left_fold);
		rightFold = (ImageView)findViewById(R.id.right_fold);
		
		btnPrevious = (ImageView)findViewById(R.id.btn_previous);
		btnPrevious.setOnClickListener(toolsClickListener);
		btnNext = (ImageView)findViewById(R.id.btn_next);
		btnNext.setOnClickListener(toolsClickListener);
		
		DisplayMetrics metric = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(metric); 
		
		width = metric.widthPixels;                     // 屏幕宽度（像素）
		height = metric.heightPixels;                   // 屏幕高度（像素）
		
		//计算翻页视图尺寸，超出屏幕宽度时等比缩小
		int bar = getResources().getDimensionPixelSize(R.dimen.action_bar_height_32dp);
		// The category's draw ratio gives each page's width relative to its height; type and
		// categoryId are inherited.
		final Category category = AppUtils.readCategory(type, categoryId);
		int viewHeight = height - bar;
		// Doubles the width because two pages sit side by side, then scales both sides down to
		// fit. Example: a 1280x720 screen with a 64 px bar gives height 656; ratio 1.0 gives width
		// 1312 > 1280, so both scale by 0.9756 to 1280x640.
		int viewWidth = (int)((float)viewHeight * category.drawRatio()) * 2;
		if (viewWidth > width){
			float ratio = ((float)width) / ((float)viewWidth);
			viewWidth = (int)((float)viewWidth * ratio);
			viewHeight = (int)((float)viewHeight * ratio);
		}
		
	    // Index 0 holds the first pager, which serves as the cover on the front of sheet 0.
	    thumbnails = new ArrayList<String>();
	    for (Pager pager : book.getPagers()){
	    	thumbnails.add(AppUtils.image2thumbnail(pager)); 
	    }
	    //加入扉页
		int fixType = Templates.fixType(type);
		// The title page is read from build/<fixType>/<categoryId>/mode/headpage/head.png; when it
		// is missing, an empty path keeps index 1 reserved so the later indices do not shift.
		File folder = IOUtils.getFolder("build", fixType + File.separator + categoryId + File.separator + "mode" + File.separator + "headpage");
		File page = new File(folder, "head.png");
	    if (page.exists()){
	    	thumbnails.add(1, page.getAbsolutePath()); 
	    } else {
	    	thumbnails.add(1, "");
	    }
	    
	    //如果奇数页，则增加一页，使其偶数化
	    if (thumbnails.size() % 2 != 0){
	    	thumbnails.add("");
	    }
	    
	    //封底
	    Pager first = book.get(0);
	    String backcover = "";
	    Template template = Templates.get(type, categoryId).getCoverTemplate(first.getTemplate());
	    if (template != null){
		    String resId = template.resources.resId;
	    	if (!TextUtils.isEmpty(resId)){
	        	// The back cover file path is derived from the cover template's resource path. If
	        	// the file does not exist, the empty path renders a plain white page.
	        	resId = resId.replaceAll("res/cover", "mode/backcover");
	    		File backcoverFile = new File(resId);
	    		if (backcoverFile.exists()){
	        	    backcover = backcoverFile.getAbsolutePath();
	    		}
	    	}
	    }
	    thumbnails.add(backcover);

		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
	
		// The -1 passed to addRule enables the rule, centring the sized CurlView.
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		mCurlView.setLayoutParams(layoutParams);
		
		
		pageProvider = new PageProvider(); 
		mCurlView.setPageProvider(pageProvider); 
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		
		mCurlView.setBitmapChangedObserver(new CurlView.BitmapChangedObserver() {
	    	@Override
	    	public void onPageSizeChanged(final int width, final int height) {
	    		runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    		    	int foldWidth = DensityUtil.px(10.0f);
	    		    	
	    		    	// Here width is the page width reported by the callback, not the screen
	    		    	// width. Example: screen 1920, page 800, foldWidth 20 gives margin
	    		    	// 960-800-20 = 140, which the arrow-button curls reuse.
	    		    	int margin = CurlActivity.this.width/2 - width - foldWidth;

						CurlActivity.this.margin = margin;
	    		    	
	    				//左右margin
	    				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height + 1);
	    				params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
	    				params.setMargins(margin, 0, 0, 0);
	    				leftFold.setLayoutParams(params);
	    				
	    				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height + 1);
	    				params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
	    				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
	    				params.setMargins(0, 0, margin, 0);
	    				rightFold.setLayoutParams(params);
	    				
	    				rightFold.setVisibility(View.VISIBLE); 
	    				
	    				//调整页码宽度，保证页码居中
	    				params = new RelativeLayout.LayoutParams(2 * width + 4 * foldWidth, LayoutParams.WRAP_CONTENT);
	    				params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
	    				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
	    				page_num_layout.setLayoutParams(params);
	    			}
	    		});
	    	}
	    });
	    
		mCurlView.setPageChangedObserver(new CurlView.PageChangedObserver() {
			@Override
			public void onPageChanged(final int page) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						// Page 0 is the closed cover, so there is nothing to turn back to.
						if (page == 0){
							btnPrevious.setVisibility(View.GONE);
						} else {
							if (btnPrevious.getVisibility() == View.GONE)
								btnPrevious.setVisibility(View.VISIBLE);
						}
						
						if (page == 1){
							leftFold.setVisibility(View.GONE);
						} else if (page >= 2){
							leftFold.setVisibility(View.VISIBLE);
						}
						
						// The next button hides only once page equals the sheet count, that is,
						// after the last sheet has been turned.
						if (page == pageProvider.getPageCount()){
							btnNext.setVisibility(View.GONE);
						} else {
							if (btnNext.getVisibility() == View.GONE)
								btnNext.setVisibility(View.VISIBLE);
						}
						
						//最后一页
						if (page >= pageProvider.getPageCount() - 1){
							rightFold.setVisibility(View.GONE);
						} else {
							rightFold.setVisibility(View.VISIBLE);
						}
						
						//当前页码
						switch (page){
						case 0:
							rightPageNum.setText("封面");
							leftPageNum.setText("");
							break;
						case 1:
							leftPageNum.setText("");
							rightPageNum.setText("扉页");
							break;
						default: 
							// Maps the view index to the list index of the left page. Example with
							// 5 entries: page 2 gives index 2, labelled 1 left and 2 right; page 3
							// gives index 4 = size-1, labelled back cover left and blank right.
							int index = (page - 1) * 2;
							String leftText = "";
							int size = thumbnails.size();
							if (index == size - 1){//最后一页为封底
								leftText = "封底";
							} else {
								leftText = "" + (index - 1);
							}
							String rightText = "";
							int rightIndex = index + 1 < size ? index + 1 : 0;
							if (rightIndex == 0){
								rightText = "";
							} else {
								rightText = "" + (rightIndex - 1);
							}
							leftPageNum.setText(leftText);
							rightPageNum.setText(rightText);
							break;
						}
					}
				});
			}
			@Override
			public void onPageTouch(boolean firstPage) {
				if (firstPage){
					leftFold.setVisibility(View.GONE);
				} else {
					rightFold.setVisibility(View.GONE);
				}
			}
		});
	    // Restores the sheet index returned by onRetainNonConfigurationInstance after a
	    // configuration change, otherwise starts at the cover.
	    Object lastIndex = getLastNonConfigurationInstance();
	    mCurlView.setCurrentIndex(lastIndex instanceof Integer ? (Integer) lastIndex : 0); 
	    mCurlView.setBackgroundColor(0x00000000);
	}
	
	@Override
	protected void onBackEvent(){
		finish();
	}
	
	
	/**
	 * Bitmap provider.
	 */
	private class PageProvider implements CurlView.PageProvider {

		@Override
		public int getPageCount() {
			int size = thumbnails.size();
			// Rounds up. The list length is odd once the back cover is added, so 5 entries give 3
			// sheets: the cover, then indices 1/2, then 3/4.
			return size % 2 == 0 ? size / 2 : size / 2 + 1;
		}

		private Bitmap loadBitmap(int width, int height, int index) {			
			String file = null;
			file = thumbnails.get(index);
			return loadBitmap(width,height,index,file); 
		}
		
		private Bitmap loadBitmap(int width, int height, int index, String file) {
			// Every page is filled first, then the thumbnail covers it. Only an empty path at
			// index 1 (the missing title page) gets the blue-grey fill.
			Bitmap b = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			
			//填充颜色先，再由缩略图去盖

			if (TextUtils.isEmpty(file)){
				if (index == 1){
					b.eraseColor(0xFF7F8CB4);//蓝灰色背景
				} else {
					b.eraseColor(0xFFFFFFFF);
				}
			} else {
				b.eraseColor(0xFFFFFFFF);
			}
			Canvas c = new Canvas(b);
			if (!TextUtils.isEmpty(file)){
				Bitmap bitmap = BitmapFactory.decodeFile(file);
				if (null != bitmap){
					Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
					Rect dst = new Rect(0, 0, width, height);
					//偶数页做水平中轴翻转
					if (index != 0 && index % 2 == 0){
						c.save(); 
						c.scale(-1, 1, bitmap.getWidth()/2, bitmap.getHeight()/2);  
						dst.left += bitmap.getWidth() - width;//调整左位置
						dst.right += bitmap.getWidth() - width;//调整左位置
						c.drawBitmap(bitmap, src, dst, null);
						c.restore(); 
					} else {
						c.drawBitmap(bitmap, src, dst, null);
					}
				}
			}
			
			//加入阴影
			if (index != 0 && index != thumbnails.size() - 1){ 
				Rect src = new Rect(0, 0, shadow.getWidth(), shadow.getHeight());
				Rect dst = new Rect();
				dst.left = 0;
				dst.top = 0;
				dst.right = shadow.getWidth();
				dst.bottom = height;
				c.drawBitmap(shadow, src, dst, null);
			}
			
			return b;
		}

		@Override
		public void updatePage(CurlPage page, int width, int height, int index) {

			Bitmap front, back;

			switch (index) {
			case 0:
				// First case is image on front side, blank page on back
				// side.
				front = loadBitmap(width, height, 0);
				page.setTexture(front, 1); // front side
				
				// Index 2 with an empty path yields a blank white back for the cover sheet.
				back = loadBitmap(width, height, 2, "");
				page.setTexture(back, 2); // back side
				break;
			default:
				// All other cases consist front and back sides.
				int p = (index - 1) * 2 + 1;
				front = loadBitmap(width, height, p);
				if (front == null) {
					// Request for an unavailable page.
					page.setColor(Color.rgb(255, 255, 255), 1); 
				} else {
					page.setTexture(front, 1); 
				}

				// p is always odd, so when p < size, p+1 is at most size-1.
				if (p < thumbnails.size()){
					back = loadBitmap(width, height, p + 1);
					if (back == null) {
						// Request for an unavailable page.
						page.setColor(Color.rgb(255, 255, 255), 2); 
					} else { 
						page.setTexture(back, 2); 
					}
				} else {
					page.setColor(Color.rgb(255, 255, 255), 2); 
				}
			}
		}

	}

	/**
	 * CurlView size changed observer.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			if (w > h) {
				// Landscape shows two pages with smaller relative margins; portrait falls back to
				// one page.
				mCurlView.setViewMode(2);// two pages
				mCurlView.setMargins(.05f, .05f, .05f, .05f);
			} else {
				mCurlView.setViewMode(1);// one page
				mCurlView.setMargins(.1f, .1f, .1f, .1f);
			}
		}
	}

	
	@Override
	protected void onStart() { 
	    super.onStart();
	    // The decoded shadow is needed by loadBitmap and is released again in onStop.
	    shadow = BitmapFactory.decodeResource(this.getResources() , R.drawable.build_preview_shadow);
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Recycling frees the bitmap memory; the field is then nulled so a recycled bitmap is
		// never drawn.
		if (shadow != null && !shadow.isRecycled()){
			shadow.recycle();
		}
		shadow = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The CurlView is paused and resumed along with the activity.
		mCurlView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mCurlView.onResume();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The current sheet index survives a configuration change and is read back in onCreate.
		return mCurlView.getCurrentIndex();
	}
	
}
