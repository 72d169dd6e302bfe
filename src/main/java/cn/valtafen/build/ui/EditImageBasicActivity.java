/*
 * Abstract base activity for editing the photo of one pager page: the user moves and rotates it,
 * adjusts brightness, picks a colour effect or swaps the page template, then renders the result to
 * a JPEG. init wires the views and listeners and must run after the view fields, pager, type and
 * category are set. Edits are held in pageView and mirrored into pager (matrix, light, color,
 * maker, template). ok passes pageView's matrices and filters to handleImage, which draws the
 * output bitmap, writes it, saves the rotation info beside the book and returns everything in a
 * RESULT_OK intent. The change path replaces the photo through AlbumActivity_ and onActivityResult
 * resets every edit.
 */
package cn.valtafen.build.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.PagerEditInfo;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.spliter.PXFilterBrightParams;
import cn.valtafen.build.entity.spliter.PXFilterParams;
import cn.valtafen.build.entity.spliter.PXFilterSaturationParams;
import cn.valtafen.build.entity.spliter.PXSpliterMaker;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.build.widget.EditPageView;
import cn.valtafen.build.widget.PageLayout;
import cn.valtafen.camera.Util;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 编辑图片类
 */
public abstract class EditImageBasicActivity extends BaseActivity_ {

 
	/**
	 * Toolbar buttons: pattern is shown only for pages that are neither album nor calendar, and
	 * change is hidden when no album was passed in.
	 */
	ImageView effect;
	ImageView pattern;
	ImageView change;
	/**
	 * Scrolls the select strip so the current effect or template sits near the left edge.
	 */
	HorizontalScrollView selectedScoller;//滚动条
	/**
	 * Holds the effect cells or template thumbnails; its tag is the selectType that filled it.
	 */
	LinearLayout select;//列表容器
	RelativeLayout root;
	PageLayout container;
	EditPageView pageView;//图片显示view
	
	/**
	 * Brightness panel holding the fill SeekBar; shown and hidden by adjust.
	 */
	RelativeLayout fillLayout;//layout对象
    SeekBar fill;
    SeekBar rotateSeekBar;
    /**
     * Shared panel for both the effect list and the template list.
     */
    RelativeLayout overLayout;
    /**
     * Warning text, driven by the max/min listeners and by the load result codes.
     */
    TextView tips;
	Pager pager;//pager对象
	String album;//预览相册
	/**
	 * Passed through to AlbumActivity_ unchanged.
	 */
	ArrayList<String> selectPaths;//选中图片路径集合
	
	int type;
	int category;
	
	/**
	 * Album position; sent to AlbumActivity_ and replaced by its "lastPos" result.
	 */
	int lastPos;
	
	/**
	 * Only set after a reselection; when null the result intent falls back to pager.getSrc().
	 */
	private String path;//重新选择的图片路径
	
	/**
	 * Per-page rotation state, loaded from "<bookPath>/<uuid>.js" and written back by handleImage.
	 */
	private PagerEditInfo editInfo;
	
	/**
	 * True while a bottom panel covers the container; the layout callback then keeps rotateSeekBar
	 * hidden.
	 */
	private boolean containerLayout = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Precondition: pageView, container, seekbars and pager are already set, since each is
	 * dereferenced here.
	 */
	void init() {
		setTitleName(R.string.title_edit_image);
		setBackResId(R.drawable.tz_guanbi);
		setNextClick(R.drawable.tz_queding, new View.OnClickListener() {
			public void onClick(View v) {
				// 传递数据给外封，显示该图片
				ok();
			}
		}, true);
		
		// Mode 1 with free rotation off; fine rotation comes only from rotateSeekBar.
		pageView.setType(type, category);
		pageView.setMode(1);
		pageView.setAollowRotate(false);

		if(!Templates.isAlbum(type) && !Templates.isCalendar(type)){
			pattern.setVisibility(View.VISIBLE);
		}
		
		if (album == null) {
			change.setVisibility(View.GONE);
		}
		
		//初始化信息
		initPagerEditInfo(pager.getBookPath(), pager.getUuid());
		pageView.setLastDegrees(editInfo.getDegrees());
		pageView.setOldDegrees(editInfo.getRotate());
		// The seek bar is offset so that progress DEFAULT_DEGREES means zero degrees; a stored
		// value of 5 gives progress DEFAULT_DEGREES + 5.
		rotateSeekBar.setProgress(editInfo.getDegrees() + PagerEditInfo.DEFAULT_DEGREES);

		// Runs on every container layout; the work is posted so it happens after the layout pass
		// has finished.
		container.setLayoutListener(new PageLayout.LayoutListener() {
			public void onLayout(PageLayout layout, final int lWidth, final int lHeight) {
				//延迟启动定制图片
				new Handler().post(new Runnable() {
					public void run() {
						int width = lWidth;
						int height = lHeight;
						// Calendar pages keep the full height; others lose the action bar height.
						if(!Templates.isCalendar(type)){
							int abh = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
							height -= abh;
						}
						
						// Captured once from the first layout, 44dp shorter; fixContainer later
						// shrinks the container to this height when a panel opens.
						if(containerHeight == 0){
							containerHeight = height - DensityUtil.px(44f);
						}
						// Fits the page to the available size before drawing the pager into it.
						pageView.revise(width, height);
						
						pageView.invalidate(pager);//显示page对象
						
						// The rotate bar is 34dp tall and as wide as the page plus 34dp; its side
						// padding and bottom margin are 24dp, so the track spans the page width
						// and sits inside the container bottom.
						int w = DensityUtil.px(34);
						int padding = w - DensityUtil.px(10f);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageView.getPageViewWidth() + w, w);
						layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.container);
						layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						layoutParams.setMargins(0, 0, 0, padding);
						rotateSeekBar.setLayoutParams(layoutParams);
						rotateSeekBar.setPadding(padding, 0, padding, 0);
						rotateSeekBar.setVisibility(containerLayout ? View.GONE : View.VISIBLE);
					}
				});
			}
		});
		
		// Both listeners share the max/min flags; either flag set makes the result intent carry
		// warn = true.
		pageView.setMaxListener(new EditPageView.MaxListener() {
			public void onNormal() {
				max = false;
				min = false;
				if (tips.getVisibility() == View.VISIBLE) {
					tips.setText("");
					tips.setVisibility(View.GONE);
				}
			}
			// Text changes only when tips is hidden, so an earlier load error message is not
			// overwritten here.
			public void onMax(boolean isMax) {
				if (tips.getVisibility() == View.GONE) {
					tips.setText("像素不足，影响印刷效果哦！建议缩小图片。");
					tips.setVisibility(View.VISIBLE);
				}
				max = isMax;
				min = false;
			}
		});
		
		pageView.setMinListener(new EditPageView.MinListener() {
			public void onNormal() {
				max = false;
				min = false;
				tips.setText("");
				tips.setVisibility(View.GONE);
			}
			// Unlike onMax, this always overwrites tips.
			public void onMin(boolean isMin) {
				tips.setText("像素不足，影响印刷效果哦！建议更换图片。");
				tips.setVisibility(View.VISIBLE);
				min = isMin;
				max = false;
			}
		});
		
		//图片装载监听
		pageView.setOnLoaded(new EditPageView.OnLoadedListener() {
			
			@Override
			public void onLoaded(int code) {
				// 404 means the source file is missing and 500 a read failure; other codes leave
				// tips unchanged.
				if (code == 404) {
					tips.setVisibility(View.VISIBLE);
					tips.setText("原图已被删除或重命名，请更换图片");
				}else if(code == 500){
					tips.setVisibility(View.VISIBLE);
					tips.setText("图片读取错误");
				}
			}
		});
		
		//亮度调节
		fill.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			// fromUser guards against programmatic setProgress, such as fill.setProgress(0) in
			// onActivityResult, re-running setLight; setLight needs matrixData, which adjust
			// creates before the panel is first shown.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) setLight(progress);
			}
		});//添加监听
		rotateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser){
					// With progress 0 the angle is -DEFAULT_DEGREES; with progress DEFAULT_DEGREES
					// it is 0.
					float degrees = progress - PagerEditInfo.DEFAULT_DEGREES;
					pageView.updateRotate(degrees);
				}
			}
		});
	}

	/**
	 * @函数名:ok
	 * @功能描述:完成后监听器
	 * @参数说明:void
	 */
	void ok() {
		//关闭Layout
		hiddenLayout();
		//获取ImageView Matrix信息
		Matrix matrix = pageView.getImageViewMatrix();
		//固定ImageView Matrix信息
		Matrix fixMatrix = pageView.getFixImageViewMatrix();
		//获取色彩矩阵
		ColorMatrix colorMatrix = pageView.getColorMatrix();
		//获取水印效果
		PXSpliterMaker maker = pageView.getPxSpliterMaker();
		
		//等待框
		waitDialog = new ProgressDialog(this);
		// The dialog is dismissed and cleared by handleImage's UI runnables, on success or on a
		// failed file open.
		waitDialog.setMessage(getString(R.string.dialog_edit_image_wait));
		waitDialog.show();
		
		// handleImage builds the result in the background (EditImageBasicActivity_), and the reply
		// intent is sent from runOnUiThread.
		handleImage(matrix, fixMatrix, colorMatrix, maker, pageView.getOutWidth(), pageView.getOutHeight());
	}
	
	/**
	 * @函数名:close
	 * @功能描述:退出本页面
	 * @参数说明:void
	 */
	void close() {
		// Leaves without calling setResult, so the caller gets no edited image.
		super.onBackEvent();
	}

	/**
	 * @函数名:change
	 * @功能描述:转至相册界面重新获取数据
	 * @参数说明:void
	 */
	void change() {
		// Request code 1 is the one onActivityResult handles; the extras hand over the current
		// selection so the album can reopen where it was.
		Intent intent = new Intent(this, AlbumActivity_.class);
		intent.putExtra("action", "action_S");
		intent.putExtra("type", -1);
		intent.putExtra("selectPaths", selectPaths);
		intent.putExtra("album", album);
		intent.putExtra("path", pager.getBookPath());
		intent.putExtra("pos", lastPos);
		startActivityForResult(intent, 1);
	}
	
	/*监听器 开始*/
	
	/**
	 * @函数名:adjust
	 * @功能描述:图片明暗度调节
	 * @参数说明:
	 */
	void adjust(){
		// matrixData is created lazily here and must exist before setLight touches it.
		if (matrixData == null) {
			initMatrixData();
		}
		//关闭其他layout
		if (overLayout.getVisibility() == View.VISIBLE) {
			// Only one panel is open at a time, so the shared panel is closed and the container
			// restored first.
			overLayout.setVisibility(View.GONE);
			restoreContainer();
		}
		
		//打开或关闭Layout
		if (fillLayout.getVisibility() == View.VISIBLE) {
            // Toggles the brightness panel; the rotate bar is visible exactly when the panel is
            // closed.
            fillLayout.setVisibility(View.GONE);
            containerLayout = false;
            rotateSeekBar.setVisibility(View.VISIBLE);
        } else {
            fillLayout.setVisibility(View.VISIBLE);
            containerLayout = true;
            rotateSeekBar.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Opens the shared panel with effects, closes it if it already shows effects (selectType 1),
	 * or swaps its contents if it shows templates.
	 */
	void effect(){
		//关闭其他layout
		if(fillLayout.getVisibility() == View.VISIBLE){
			fillLayout.setVisibility(View.GONE);
		}
		
		if(overLayout.getVisibility() == View.GONE){
			overLayout.setVisibility(View.VISIBLE);
			buildEffect();
			
			// Records the current image matrix in pager before the container is shrunk to
			// containerHeight.
			Matrix matrix = pageView.getImageViewMatrix();
			float[] values = new float[9];
			matrix.getValues(values);
			//将数据暂时存储到Pager
			pager.setMatrix(values);
			//调整ImagePageView上的图片移动至相应位置上
			fixContainer();
		}else{
			// selectType 1 means the panel already lists effects.
			if(selectType == 1){ //如果类型相同，则关闭
				overLayout.setVisibility(View.GONE);
				restoreContainer();
			}else{
				buildEffect();
			}
		}
	}
	
	/**
	 * Same toggle as effect but for templates, which use selectType 2.
	 */
	void pattern(){
		//关闭其他layout
		if(fillLayout.getVisibility() == View.VISIBLE){
			fillLayout.setVisibility(View.GONE);
		}
		
		if(overLayout.getVisibility() == View.GONE){
			overLayout.setVisibility(View.VISIBLE);
			buildTemplates();
			Matrix matrix = pageView.getImageViewMatrix();
			float[] values = new float[9];
			matrix.getValues(values);
			//将数据暂时存储到Pager
			pager.setMatrix(values);
			//调整ImagePageView上的图片移动至相应位置上
			fixContainer();
		}else{
			// selectType 2 means the panel already lists templates.
			if(selectType == 2){ //如果类型相同，则关闭
				overLayout.setVisibility(View.GONE);
				restoreContainer();
			}else{
				buildTemplates();
			}
		}
	}
	
	/**
	 * Shrinks the container to the height recorded on first layout so the open panel does not
	 * cover the page.
	 */
	private void fixContainer(){
		containerLayout = true;
		container.setLayout(false);
		container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, containerHeight));
	}
	
	/**
	 * Returns the container to full size and clears containerLayout so the next layout pass shows
	 * the rotate bar again.
	 */
	private void restoreContainer(){
		containerLayout = false;
		container.setLayout(false);
		container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * @函数名:layoutHidden
	 * @功能描述:关闭显示layout
	 * @参数说明:void
	 */
	void layoutHidden(View view){
		// Only the two panel ids are handled; any other view still resets containerLayout and
		// shows the rotate bar.
		int id = view.getId();
		switch (id) {
		case R.id.fill_layout:
			fillLayout.setVisibility(View.GONE);
			break;
		case R.id.over_layout:
			overLayout.setVisibility(View.GONE);
			restoreContainer();
			break;
		}
		containerLayout = false;
		rotateSeekBar.setVisibility(View.VISIBLE);
	}
	
	/***
	 * @函数名:rotate
	 * @功能描述:调整旋转（90度的倍数）角度
	 * @参数说明:void
	 */
	void rotate(){
		// Clears stored matrix and fine rotation before adding a 90 degree step, so each step
		// starts from a reset position.
		resetData();
		pageView.setRotate(90f);
	}
	
	/**
	 * Drops the stored image matrix and sets the rotate bar to zero degrees.
	 */
	protected void resetData(){
		pager.setMatrix(null);//ImageView的矩阵数据
		rotateSeekBar.setProgress(PagerEditInfo.DEFAULT_DEGREES);
		pageView.setLastDegrees(0);
	}
	/*监听器 结束*/
	
	@Override
	protected void onDestroy() {
		// Frees pageView's bitmap first, then drops the larger references before asking
		// BitmapUtils to collect.
		super.onDestroy();
		if(pageView != null){
			pageView.release();
		}
		matrixData = null;
		pager = null;
		selectPaths = null;
		filterName = null;
		album = null;
		BitmapUtils.gc();
	}
	
	String filterName;
	
	/**
	 * Handles only the AlbumActivity_ reply from change(); the album, path and lastPos extras
	 * replace the current selection.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			if(requestCode == 1){//相册选择信息返回
				if(data != null){
					// Clears rotation offset and colour filter and releases the old bitmap before
					// the new source is set.
					pageView.setOffsetDegrees(-1f);
					pageView.setColorMatrixColorFilter(null, 0);
					pageView.release();
					BitmapUtils.gc();
					
					album = data.getStringExtra("album");
					path = data.getStringExtra("path");
					lastPos = data.getIntExtra("lastPos", 0);
					
					
					tips.setText("");
					tips.setVisibility(View.GONE);
					
					// The new photo has not been measured yet, so earlier size warnings are
					// cleared.
					min = false;
					max = false;
					//设置相片
					pager.setSrc(path);
					//重置数据
					if(matrixData != null){
						// Resets brightness only if the panel was ever opened; otherwise it stays
						// null until adjust runs.
						initMatrixData();
					}
					//重置明暗度
					fill.setProgress(0);
					// Light, colour and effect are cleared so none of the previous photo's edits
					// carry over to the new one.
					pager.setColor(null);
					pager.setLight(null);
					pager.setMaker(null);
					hiddenLayout();
					restoreContainer();
					resetData();
				}
			}
		}
	}
	
	
	/**
	 * Reads the file only when editInfo is unset, so after handleImage sets it to null the next
	 * call rereads the saved file. A missing or unreadable file falls back to a new PagerEditInfo.
	 */
	private void initPagerEditInfo(String path, String uuid){
		if(editInfo == null){
			File xFile = new File(path, uuid + ".js");
			if(xFile.exists()){
				editInfo = AppUtils.readJsonFile2Object(xFile, PagerEditInfo.class);
			}
		}
		
		if(editInfo == null){
			editInfo = new PagerEditInfo();
		}
	}
	
	/**
	 * Size warning flags set by the max/min listeners and sent as "warn".
	 */
	private boolean max,min;
	
	/**
	 * Shown by ok and cancelled from handleImage on the UI thread.
	 */
	private ProgressDialog waitDialog;//等待提示框
	int pos;
	/**
	 * 1 while the shared panel lists effects, 2 while it lists templates; effect and pattern
	 * compare it to decide between closing and rebuilding.
	 */
	private int selectType;
	/**
	 * Zero until the first layout; set once from the container height minus 44dp.
	 */
	private int containerHeight;
	
	/** 色彩矩阵数据(20位) */
	private float[] matrixData;
	
	/**
	 * Android ColorMatrix is 4 rows of 5, so 0, 6, 12 and 18 are the R, G, B and A scales and 4, 9
	 * and 14 the RGB offsets; this is the identity.
	 */
	private void initMatrixData(){
		matrixData = new  float[20];
	    //R通道
	    matrixData[0] = 1;
	    matrixData[4] = 0;
	    //G通道
	    matrixData[6] =  1;
	    matrixData[9] =  0;
	    //B通道
	    matrixData[12] =  1;
	    matrixData[14] =  0;
	    //Alpha通道
	    matrixData[18] =  1;
	}

	/***
	 * @函数名:handleImage
	 * @功能描述:根据传递的值定制图片
	 * @参数说明:void
	 */
	void handleImage(Matrix matrix, Matrix fixMatrix, ColorMatrix colorMatrix, PXSpliterMaker maker,
			int srcOutWidth, int srcOutHeight){
		// Local copies let the runnables below use pager and values.
		final Pager pager = this.pager;
		// Copied now because the values go into the result intent.
		final float[] values = new float[9];
		//将matrix信息复制
		matrix.getValues(values);
		
		// Page numbers are 1-based and template lists 0-based, hence getPage() - 1; the template
		// gives the output size.
		final Template template = Templates.get(type, category).getTemplate(pager.getPage() - 1, pager.getTemplate());
				 
				//创建bitmap对象(用来接受图片内容)
				int outputWidth = template.image.outputWidth;//输出图片宽
				int outputHeight = template.image.outputHeight;//输出图片高
				Bitmap croppedImage = null;
				// On OutOfMemoryError it collects, waits five seconds and retries once; a second
				// failure is thrown to the caller.
				try{
					croppedImage = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
				}catch(OutOfMemoryError e){
					BitmapUtils.gc();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					croppedImage = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
				}
				// A white fill is needed because JPEG has no alpha and transparent pixels would
				// save as black.
				final Canvas canvas = new Canvas(croppedImage);
				canvas.drawColor(Color.WHITE);//设置背景色为白色，如果背景色为透明色，保存为jpg格式时，照片的背景会变黑
				// Turns on antialiasing and bitmap filtering for every draw on this canvas.
				PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				canvas.setDrawFilter(pfd);
				
				// Util.makeBitmap decodes with these options; outWidth, outHeight and inSampleSize
				// are read from them afterwards.
				final BitmapFactory.Options options = Util.createNativeAllocOptions();
				Bitmap bitmap = null;
				try {
					// The source rectangle mapped through fixMatrix gives the displayed area used
					// for the second decode size argument.
					RectF rF = new RectF(0, 0, srcOutWidth, srcOutHeight); 
					fixMatrix.mapRect(rF);
					bitmap = Util.makeBitmap(outputWidth * outputHeight * 8, (int) (rF.width() * rF.height() * 8f), null, null, ParcelFileDescriptor.open(new File(pager.getSrc()), ParcelFileDescriptor.MODE_READ_ONLY), options);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				
				// If the file is missing, nothing is drawn and a white image is still saved.
				if(bitmap != null){
					//记录修改前照片中心位置
					RectF oldcenter = new RectF(0, 0, options.outWidth, options.outHeight);
					// Centre of the full-size source under fixMatrix, the position the drawing
					// must keep.
					fixMatrix.mapRect(oldcenter);
					//1.将照片(默认铺满Surface)按规定的整数缩放(高/宽) 经过缩放后的图片大于原来的图片
					fixMatrix.postScale(1f * options.inSampleSize, 1f * options.inSampleSize);
					//2.平移到新测量的x、y中心位置(即图片放大后未修改位置后的位置)
					RectF center = new RectF(0, 0, options.outWidth / options.inSampleSize, options.outHeight / options.inSampleSize);
					//计算经过缩放后的图片中心位置
					fixMatrix.mapRect(center);
					// The decoded bitmap is smaller by inSampleSize, so it is scaled back up;
					// scaling about the origin moves it, and this translation puts its centre
					// back. With sample size 2, a 4000x3000 source decodes to 2000x1500, is drawn
					// at double scale, then shifted by the centre difference.
					fixMatrix.postTranslate(oldcenter.centerX() - center.centerX(), oldcenter.centerY() - center.centerY());
					
					// The colour matrix from pageView is applied while drawing.
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);
					//配置像素
					if(colorMatrix != null){
						paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
					}
					//绘制内容
					canvas.drawBitmap(bitmap, fixMatrix, paint);
					// The matching restore is only reached when an overlay is drawn.
					canvas.save();
					if(!bitmap.isRecycled()){
						bitmap.recycle();
					}
					// The overlay needs a colour; the blend mode is applied only when the mode is
					// above -1.
					if(maker != null && maker.getOverlayColor() != null){
						if(maker.getOverlayMode() > -1){
							paint.setXfermode(new PorterDuffXfermode(maker.getOverlayModeRes()));
						}
						// The colour filter is cleared so the photo's colour matrix is not applied
						// to the overlay.
						paint.setColorFilter(null);
						Rect srcRect = new Rect(0, 0, outputWidth, outputHeight);
						int width = srcRect.width();
						int height = srcRect.height();
						// Centred gradient with radius max(width, height), reaching every corner;
						// null positions space the colours evenly.
						RadialGradient gradient = new RadialGradient( 
								width / 2, 
								height / 2, 
								Math.max(width, height), 
								maker.getOverlayColor(), 
								null, 
								Shader.TileMode.CLAMP); 
						paint.setShader(gradient);
						canvas.drawRect(srcRect, paint); 
						canvas.restore();
					}
				} 
				
				//生成图片
				File output = null;
				// A page with no image name gets a random name in the book folder; otherwise its
				// own path is reused with .jpg added if missing.
				if(pager.getImage() == null){
					output = new File(pager.getBookPath(),
							UUID.randomUUID().toString() + ".jpg");
				}else{
					String name = pager.getImage();
					if(!name.endsWith(".jpg")){
						name += ".jpg";
					}
					output = new File(name);
				}

				// A failure to create the file is ignored; opening the stream below reports it
				// instead.
				if (!output.exists()) {
					try {
						output.createNewFile();
					} catch (IOException e) {
						
					}
				}
				
				// Quality 90 JPEG; the finally block closes the stream and recycles croppedImage
				// whether or not writing worked.
				FileOutputStream out = null;
				try{
					out = new FileOutputStream(output);
					croppedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// On a failed open the dialog is closed and no result is set.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (waitDialog != null && waitDialog.isShowing()) {
								waitDialog.cancel();
							}
							waitDialog = null;
						}
					});
					return;
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if ((croppedImage != null) && !croppedImage.isRecycled()) {
						croppedImage.recycle();
					}
				}
				
				// Path returned to the caller as "outputPath".
				final String outputPath = output.getAbsolutePath();
				
				//保存旋转角度信息
				if(editInfo != null){
					// Saves fine and total rotation beside the book so init can restore them for
					// this page.
					editInfo.setDegrees((int) pageView.getLastDegrees());
					editInfo.setRotate((int) pageView.getDegrees());
					File xFile = new File(pager.getBookPath(), pager.getUuid() + ".js");
					AppUtils.writeJson2File(xFile, editInfo);
				}
				// Cleared so the next initPagerEditInfo rereads the file just written.
				editInfo = null;
				
				//返回数据并返回
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Dismisses the dialog before sending the result.
						if (waitDialog != null && waitDialog.isShowing()) {
							waitDialog.cancel();
						}
						
						waitDialog = null;
						
						// pos identifies the edited page for the caller; matrix is the values
						// array copied at entry.
						Intent intent = new Intent();
						intent.putExtra("pos", pos);
						intent.putExtra("matrix", values);
						intent.putExtra("color", pager.getColor());
						intent.putExtra("light", pager.getLight());
						intent.putExtra("maker", pager.getMaker());
						intent.putExtra("album", album);
						intent.putExtra("lastPos", lastPos);
						// The reselected photo if there was one, else the original source.
						intent.putExtra("path", EditImageBasicActivity.this.path == null ? pager.getSrc() : EditImageBasicActivity.this.path);
						intent.putExtra("warn", max || min);
						intent.putExtra("rotate", pageView.isRotate());
						intent.putExtra("degrees", pageView.getLastDegrees());
						intent.putExtra("template", pager.getTemplate());
						intent.putExtra("outputPath", outputPath);
						// The result is set before onBackEvent closes the activity.
						setResult(RESULT_OK, intent);
						onBackEvent();
					}
				});
				//释放资源
				BitmapUtils.gc();
	}
	
	/**
	 * 设置明亮度对比
	 * @param progress 明暗度进度
	 */
	private void setLight(int progress){
		//对比度系数
	    float contrast = progress / (float)100 - 0.1f;
	    // Contrast is progress / 100 - 0.1; progress 50 gives 0.4, and progress 0 gives -0.1, a
	    // slight darkening.
	    float[] values = getContrastValue(contrast);
		//R通道
	    matrixData[0] = values[0];
	    // The offset is stored negated; with progress 50, values are 1.4 and -51, so each channel
	    // is scaled by 1.4 and shifted by +51.
	    matrixData[4] = -values[1];
	    //G通道
	    matrixData[6] =  values[0];
	    matrixData[9] =  -values[1];
	    //B通道
	    matrixData[12] =  values[0];
	    matrixData[14] =  -values[1];
	    // The same array is set on the view and stored in pager, so later changes to matrixData
	    // affect both.
	    pageView.setColorMatrixColorFilter(new ColorMatrix(matrixData), 1);
	    
	    pager.setLight(matrixData);
	}
	
	/***
	 * 根据对比度计算缩放系数与偏移量
	 */
	private float[] getContrastValue(float contrast){
		// Returns scale and offset so that mid grey 127.5 stays fixed.
		float[] values = new float[2];
	    // Scale is 1 + contrast.
	    values[0] = 1 + contrast;
	    // For scale 0.9 this gives 12.75, and setLight stores -12.75 as the offset.
	    values[1] = (-0.5f * values[0] + 0.5f) * 255.0f;
		return values;
	}
	
	/**
	 * Closes both panels without resizing the container; ok calls it before rendering.
	 */
	private void hiddenLayout(){
		//关闭其他layout
		if(fillLayout.getVisibility() == View.VISIBLE){
			fillLayout.setVisibility(View.GONE);
		}
		if(overLayout.getVisibility() == View.VISIBLE){
			overLayout.setVisibility(View.GONE);
		}
		containerLayout = false;
		rotateSeekBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fills the shared panel with one cell per entry of the effects asset file; each cell's tag is
	 * its PXSpliterMaker.
	 */
	private void buildEffect(){
		selectType = 1;
		//清除列表
		select.removeAllViews();
		select.setTag(selectType);
		final PXSpliterMaker selectedMaker = pager.getMaker();
		// Both blend mode indices from the JSON pick from this array, so only 0 to 3 are valid; -1
		// means no mode.
		final PorterDuff.Mode[] modes = {PorterDuff.Mode.DARKEN,PorterDuff.Mode.LIGHTEN,PorterDuff.Mode.MULTIPLY,PorterDuff.Mode.SCREEN};
		// Icons indexed by the maker's logo, so logo values must be 0 to 15.
		final int[] filtersIco = {
				R.drawable.filter_ico00,
				R.drawable.filter_ico01,
				R.drawable.filter_ico02,
				R.drawable.filter_ico03,
				R.drawable.filter_ico04,
				R.drawable.filter_ico05,
				R.drawable.filter_ico06,
				R.drawable.filter_ico07,
				R.drawable.filter_ico08,
				R.drawable.filter_ico09,
				R.drawable.filter_ico10,
				R.drawable.filter_ico11,
				R.drawable.filter_ico12,
				R.drawable.filter_ico13,
				R.drawable.filter_ico14,
				R.drawable.filter_ico15
		};
		// Defaults to 0 when the pager has no effect or the name is not found.
		int selectIndex = 0;
		// Cell height 88dp; the width used for scrolling is 70 percent of it.
		final int height = DensityUtil.px(88);
		final int width = (int) ((double) height * 0.7);
		// A malformed file is only logged, leaving the cells built so far.
		String jsonStr = readFromAsset("effects/effects");
		try {
			JSONObject json = new JSONObject(jsonStr);
			JSONArray effectArr = json.getJSONArray("effects");
			final Resources resources = getResources();
			final Context context = getApplicationContext();
			for (int i = 0; i < effectArr.length(); i++) {
				PXSpliterMaker maker = new PXSpliterMaker();
				maker.setEffectJson(effectArr.getString(i));
				// Index -1 marks no blend mode.
				if (maker.getSplistMode() != -1) {
					maker.setSplistModeRes(modes[maker.getSplistMode()]);
				}
				if (maker.getOverlayMode() != -1) {
					maker.setOverlayModeRes(modes[maker.getOverlayMode()]);
				}
				
				// 相框 Layout
				RelativeLayout cell = new RelativeLayout(context);
				// TextView
				TextView textView = new TextView(context);
				// Text sits under its icon, drawn as the top compound drawable.
				textView.setText(maker.getName());
				textView.setTextColor(Color.WHITE);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(filtersIco[maker.getLogo()]),
						null, null);
				cell.addView(textView);
				// 选中图
				ImageView selected = new ImageView(context);
				// The marker must stay the second child of the cell; setSelected finds it with
				// getChildAt(1).
				selected.setImageResource(R.drawable.filter_selected);
				selected.setAdjustViewBounds(true);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// Matches by name against the pager's effect; with no effect set, only the first
				// cell is marked.
				if(selectedMaker != null && selectedMaker.getName() != null && selectedMaker.getName().equals(maker.getName())){
					selected.setVisibility(View.VISIBLE);
					selectIndex = i;
				}else if(selectedMaker == null && i == 0){
					selected.setVisibility(View.VISIBLE);
				}else{
					selected.setVisibility(View.GONE);
				}
				// Aligned to the cell bottom, under the label.
				cell.addView(selected, layoutParams);
				
				// The 6px side margins make each step 12px wider than a cell, the +12 in the
				// scroll formula.
				LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
				params.setMargins(6, 10, 6, 10);
				// The tag is read back by effectClick and setSelected.
				cell.setTag(maker);
				cell.setOnClickListener(effectClick);
				select.addView(cell, params);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Posted after 100ms so the cells are measured before scrolling.
		final int index = selectIndex;
		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Shifts so the selected item appears slightly right of the left edge. With width
				// 70 and index 3: 82 * 2 - 35 = 129. Index 0 or 1 gives a negative value, which
				// HorizontalScrollView clamps to 0.
				selectedScoller.scrollTo((width + 12) * (index - 1) - width / 2, 0);
			}
		}, 100L);
	}
	
	/**
	 * Applies the tapped effect to pageView and pager; it also updates the selection markers.
	 */
	View.OnClickListener effectClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The maker is also given to pageView for the overlay drawn when saving.
			PXSpliterMaker maker = (PXSpliterMaker) v.getTag();
			pageView.setPXSpliterMaker(maker);
			
			// A cell without a maker tag does nothing else.
			if(maker != null){//选择
				setSelected(maker);
				
				//获取特效
				String spliterName = maker.getSpliterName();
				// A maker without a filter file clears the colour filter and forgets the effect in
				// pager.
				if(spliterName != null){
					
					ColorMatrix matrix = null;
					// The filter file is a JSON array in the effects assets, named by the maker.
					String jsonStr = readFromAsset(String.format("effects/%s", spliterName));
					try {
						// Only "colorFilter" and "saturation" entries are kept, in file order;
						// others are skipped.
						JSONArray effectArr = new JSONArray(jsonStr);
						ArrayList<PXFilterParams> filterParams = new ArrayList<PXFilterParams>();
						for (int i = 0; i < effectArr.length(); i++) {
							JSONObject jsonObject = effectArr.getJSONObject(i);
							String name = jsonObject.getString("name");
							if(name.equals("colorFilter")){
								PXFilterParams param = new PXFilterBrightParams();
								param.setJson(effectArr.getString(i));
								filterParams.add(param);
							}else if(name.equals("saturation")){
								PXFilterParams param = new PXFilterSaturationParams();
								param.setJson(effectArr.getString(i));
								filterParams.add(param);
							}
						}
						//获取效果
						matrix = buildColorMartrix(filterParams);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The combined matrix goes to the view and its array into pager, used by the
					// result intent.
					pageView.setColorMatrixColorFilter(matrix, 2);
					//将数据暂时存储到Pager
					pager.setMaker(maker);
					pager.setColor(matrix.getArray());
				}else{
					pageView.setColorMatrixColorFilter(null, 3);
					//将数据暂时存储到Pager
					pager.setMaker(null);
					pager.setColor(null);
				}
			}
		}
		
		/**
		 * 构建ColorMatrix
		 * @param filterParams
		 * @return
		 */
		private  ColorMatrix buildColorMartrix(ArrayList<PXFilterParams> filterParams){
			// Starts from identity; the first entry replaces it and each later one is postConcat,
			// so it applies after earlier ones. For colorFilter then saturation, brightness runs
			// first.
			ColorMatrix matrixSrc = new ColorMatrix();
			for (int i = 0; i < filterParams.size(); i++) {
				if(filterParams.get(i) != null){
					// Dispatches on the parameter name and casts to the matching subclass.
					if(filterParams.get(i).getName().equals("colorFilter")){
						PXFilterBrightParams bright = (PXFilterBrightParams)filterParams.get(i);
						
						float[] m = setMatrix(bright);
						
						ColorMatrix matrix = new ColorMatrix(m);
						// Checks list position, so a first entry that is null or unknown leaves
						// later matrices concatenated onto identity.
						if(i == 0){
							matrixSrc = matrix;
						}else{
							matrixSrc.postConcat(matrix);
						}
					}else if(filterParams.get(i).getName().equals("saturation")){
						ColorMatrix matrix = new ColorMatrix();
						PXFilterSaturationParams saturation = (PXFilterSaturationParams)filterParams.get(i);
						matrix.setSaturation(saturation.getSaturation());
						if(i == 0){
							matrixSrc = matrix;
						}else{
							matrixSrc.postConcat(matrix);
						}
					}
				}
			}
			return matrixSrc;
			
		}
		
		/**
		 * 获取初始的色彩矩阵数据
		 * 
		 * @return
		 */
		private float[] initMatrixData(){
			// Identity 4x5 matrix, same layout as the activity's initMatrixData.
			float[] m = new  float[20];
			//R通道
			m[0] = 1;
			m[4] = 0;
			//G通道
			m[6] =  1;
			m[9] =  0;
			//B通道
			m[12] =  1;
			m[14] =  0;
			//Alpha通道
			m[18] =  1;
			return m;
		}
		
		// Per channel, contrast goes to the scale cell and light to the offset cell; alpha stays
		// at identity.
		private float[] setMatrix(PXFilterBrightParams bright){
			float[] matrix = initMatrixData();
			matrix[4] = bright.getRed().light;
			matrix[0] = bright.getRed().contrast;
			
			matrix[9] = bright.getGreen().light;
			matrix[6] = bright.getGreen().contrast;
			
			matrix[14] = bright.getBlue().light;
			matrix[12] = bright.getBlue().contrast;
			
			return matrix;
		}
	};
	
	/**
	 * Fills the shared panel with thumbnails for this page type; each tag is a template id.
	 */
	private void buildTemplates(){
		selectType = 2;
		final Pager pager = this.pager;
		//清除列表
		select.removeAllViews();
		select.setTag(selectType);
		// Thumbnails live under the "build" folder; the path is a format string filled with
		// category and template id.
		String path = IOUtils.getFolder("build").getAbsolutePath();
		final Templates templates = Templates.get(this.type, this.category);
		// The folder is keyed by Templates.fixType of the type, not the raw type.
		int common = Templates.fixType(this.type);
		ArrayList<Template> templateList = null;
		// Page 1 uses the cover list and cover thumbnails when the set has covers.
		if(pager.getPage() == 1 && templates.hasCover()){
			path += new StringBuilder("/").append(common).append("/%d/mode/cover/%d.png").toString();
			templateList = templates.covers();
		}else{
			path += new StringBuilder("/").append(common).append("/%d/mode/%d.png").toString();
			templateList = templates.templates();
		}
		// Only templates that getShowTemplate returns are listed.
		templateList = templates.getShowTemplate(templateList);
		int len = templateList.size();
		int index = 0;
		if (len > 0) {
			//显示模板列表
			final int templateId = pager.getTemplate();
			// Thumbnail width follows the category's drawRatio, height is 88dp.
			Category category = AppUtils.readCategory(this.type, this.category);
			final int height = DensityUtil.px(88);
			final int width = (int) ((double) height * category.drawRatio());
			android.content.Context context = getApplicationContext();
			for (int i = 0; i < len; i++) {
				Template template = templateList.get(i);
				// Remembers the current template's position for the scroll below.
				if (templateId == template.id) {
					index = i;
				}
				ImageView thum = new ImageView(context);
				thum.setScaleType(ImageView.ScaleType.FIT_XY);
				
				//创建模板缩略图(模板已在启动中指定)
				String modeFile = String.format(path, template.category, template.id);
				// Decoded to the thumbnail size to limit memory.
				Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(modeFile, width, height);
				thum.setImageBitmap(bitmap);
				
				LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(width, height);
				params.setMargins(6, 10, 6, 10);
				// templateClick reads this Integer tag.
				thum.setTag(template.id);
				thum.setOnClickListener(templateClick);
				select.addView(thum, params);
			}
			// Same delayed scroll as buildEffect, using this list's width.
			final int templateIndex = index;
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					selectedScoller.scrollTo((width + 12) * (templateIndex - 1) - width / 2, 0);
				}
			}, 100L);
		}
	}

	/**
	 * @函数名:setSelected
	 * @功能描述:设置选中颜色外框
	 * @参数说明:  
	 * @return void
	 */
	private void setSelected(PXSpliterMaker maker){
		// Only effect lists (tag 1) have markers; template lists are left as they are.
		int type = (Integer) select.getTag();
		if(type == 1){// 特殊滤镜
			int childCount = select.getChildCount();
			for (int i = 0; i < childCount; i++) {
				RelativeLayout layout = (RelativeLayout) select.getChildAt(i);
				PXSpliterMaker tag = (PXSpliterMaker) layout.getTag();
				if(tag.equals(maker)){
					// Marker is child 1 of each cell, as buildEffect adds it; matching uses
					// equals.
					layout.getChildAt(1).setVisibility(View.VISIBLE);
				}else{
					layout.getChildAt(1).setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * 替换模板
	 */
	private void changeTemplate(int template){
		// A new task per tap.
		ChangeTemplate changeTemplate = new ChangeTemplate();
		changeTemplate.execute(template);
	}
	
	/**
	 * Sets the new template on the shared pager and clears its matrix, then resets rotation and
	 * redraws.
	 */
	class ChangeTemplate extends AsyncTask<Integer, Integer, Pager>{
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Pager pager) {
			// A new template resets rotation offset and the rotate bar to zero degrees.
			pageView.setOffsetDegrees(-1f);
			rotateSeekBar.setProgress(PagerEditInfo.DEFAULT_DEGREES);
			pageView.setLastDegrees(0);
			//更新界面
			pageView.invalidate(pager);
		}
		
		@Override
		protected Pager doInBackground(Integer... params) {
			// Changes the activity's pager in place, so ok later reads the new template id.
			Pager pager = EditImageBasicActivity.this.pager;
			pager.setTemplate(params[0]);
			pager.setMatrix(null);
			return pager;
		}
	}
	
	/**
	 * Reads the template id from the thumbnail tag and switches to it.
	 */
	View.OnClickListener templateClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = (Integer) v.getTag();
			//调用方法
			changeTemplate(id);
		}
	};
}
