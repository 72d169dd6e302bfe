/*
 * Hosts the app's main screen: a bottom bar of four tab buttons that swap fragments in the content
 * area, and a slide-up panel of product tiles that open product screens. Broadcasts about uploads,
 * unread counts and version info are routed to the visible fragment and to the badge counters, and
 * the cart fragment is told when a certain package is installed. Startup needs this order:
 * onCreate registers receivers and picks the first fragment, _afterViews sizes the injected views
 * and commits that fragment, and onStart schedules an update prompt. Leaving through exit stops
 * the background services and returns to the home screen.
 */
package cn.valtafen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valtafen.App;
import cn.valtafen.Filter;
import cn.valtafen.Main;
import cn.valtafen.R;
import cn.valtafen.build.entity.Cart;
import cn.valtafen.build.entity.CartItem;
import cn.valtafen.build.entity.FirstFreeSubject;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.ui.ProductIntroduceActivity_;
import cn.valtafen.build.ui.SelectCategoryActivity_;
import cn.valtafen.download.services.DownloadService;
import cn.valtafen.entity.AddVisitRecord;
import cn.valtafen.entity.UnreadCount;
import cn.valtafen.entity.VersionInfo;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.receiver.BootBroadcast;
import cn.valtafen.service.InitTaskService;
import cn.valtafen.task.UploadException;
import cn.valtafen.ui.fragment.AdSplashFragment_;
import cn.valtafen.ui.fragment.CartFragment;
import cn.valtafen.ui.fragment.CartFragment_;
import cn.valtafen.ui.fragment.MyValtafenFragment_;
import cn.valtafen.ui.fragment.MyZuopinFragment_;
import cn.valtafen.upload.TaskInfo;
import cn.valtafen.upload.UploadLogService;
import cn.valtafen.uploader.services.UploadManager;
import cn.valtafen.uploader.services.UploadService;
import cn.valtafen.uploader.utils.StorageUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Touch;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

@EActivity(R.layout.tz_main_tab)
public class MainTabActivity extends FragmentActivity {
	
	/**
	 * Extra key read by onNewIntent. Its value is the canonical class name of the fragment to
	 * show, which is also the tag each fragment is committed under.
	 */
	public static final String INTENT_TAG = "intent_tag";
	
	@ViewById(R.id.close_product)
	ImageView close_product;

	@ViewById(R.id.close_product_layout)
	RelativeLayout close_product_layout;

	@ViewById(R.id.product_layout)
	RelativeLayout productLayout;
	
	@ViewById(R.id.product_background)
	View product_background;
	
	@ViewById(R.id.product)
	LinearLayout product;
	
	@ViewById(R.id.product_container)
	RelativeLayout productContainer;
	
	@ViewById(R.id.tab_wodeshouye)
	RadioButton tab_wodeshouye;
	
	@ViewById(R.id.tab_wodezuopin)
	RadioButton tab_wodezuopin;
	
	@ViewById(R.id.tab_wodeyinba)
	RadioButton tab_wodeyinba;
	
	@ViewById(R.id.tab_gouwuche)
	RadioButton tab_gouwuche;

	@ViewById(R.id.tab_group)
	LinearLayout tabGroup;

	@ViewById(R.id.gouwuche_num)
	TextView gouwuche_num;
	
	@ViewById(R.id.valtafen_num)
	TextView valtafen_num;
	
	/**
	 * Height in pixels of the tab bar and of the close row. It is set in _afterViews and exposed
	 * through getTabHeight.
	 */
	private int tabHeight;
		
	private FragmentManager fm;
	
	/**
	 * The fragment currently in the content container. switchContent compares its tag to decide
	 * whether a switch is needed, and activity results are forwarded to it.
	 */
	private Fragment mFragment;
	
	private TranslateAnimation showAnimation;
	
	private TranslateAnimation hiddenAnimation;
		
	private Animation rotateAnimation;
	
	private Animation alphaInAnimation;
	
	private Animation alphaOutAnimation;
	
	/**
	 * Vertical pixel offset the panel slides from: three tile rows plus four margins, accumulated
	 * in drawProductLayout, plus 12dp added in createAnimation.
	 */
	private int productHeight;
	
	/**
	 * Gate for tile taps. It is false while either panel animation runs, so a half-shown panel
	 * ignores clicks, and it becomes true only once the slide-in has ended.
	 */
	private boolean productClickAble = false;

	/**
	 * Kept so a second update prompt is not stacked over a showing one, and so onDestroy can
	 * dismiss it. The cancel listener resets it to null.
	 */
	private Dialog updateDialog;
	
	/**
	 * Main-thread handler for the delayed update check. onStop clears all its pending callbacks.
	 */
	private final Handler handler = new Handler();
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Receivers are registered here, before the views exist, and unregistered only in
		// onDestroy, so broadcasts are handled while the activity is stopped too.
		super.onCreate(savedInstanceState);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Filter.SYSTEM_VERSION_INFO);
		filter.addAction(Filter.UNREAD_COUNT);
		filter.addAction(Filter.NEW_UPLOAD);
		filter.addAction(Filter.UPLOAD_FINISH);
		filter.addAction(Filter.UPLOAD_STATUS);
		filter.addAction(Filter.CLEAR_NEW);
		filter.addAction(Filter.GET_FREE_PHOTO);
		registerReceiver(mainTabReceiver, filter);
		
		IntentFilter filter1 = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, so the filter must declare
		// that scheme or it never matches.
		filter1.addDataScheme("package");
		registerReceiver(mPackageInstallationListener, filter1);
		
		// Sends BootBroadcast an explicit intent carrying its start action.
		Intent broadcastIintent = new Intent(this, BootBroadcast.class);
		broadcastIintent.setAction(BootBroadcast.class.getName() + ".start");
		sendBroadcast(broadcastIintent);
		
		// On recreation the previously shown fragment is fetched back from the saved bundle;
		// otherwise the splash fragment is the first content. The fragment is only created here
		// and is committed later in _afterViews.
		if (savedInstanceState != null)
			mFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mFragment");
		if(mFragment == null){
			mFragment = new AdSplashFragment_();
		}
		
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// The dimmed backdrop is hidden on every start; only openProduct shows the product panel
		// again.
		product_background.setVisibility(View.GONE);
		
		// Runs the update check half a second after start; onStop cancels it if the screen leaves
		// first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				createUpdateDialog();
			}
		}, 500);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Badges are recomputed on every resume, because cart and unread counts can change while
		// other screens are open.
		App.appResume();
		refreshViewData();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Records this class as the last active screen in App.
		App.LAST_ACTIVITY = MainTabActivity.this.getClass().getName();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Dropping the tiles makes the next openProduct rebuild them. That rebuild reads the
		// free-subject state and the screen width afresh and recreates the animations.
		productContainer.removeAllViews();
		productLayout.setVisibility(View.GONE);
		product_background.setVisibility(View.GONE);
		// onStart posts the update check again when the screen returns.
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		if(intent != null){
			// A tag that matches one of the four fragment classes selects that class's tab, after
			// the panel is closed without animation. Any other tag is ignored.
			String intent_tag = intent.getStringExtra(INTENT_TAG);
			if (intent_tag != null) {
				productLayout.setVisibility(View.GONE);
				if (intent_tag.equals(AdSplashFragment_.class.getCanonicalName())) 
					switchContent(R.id.tab_wodeshouye, intent_tag);
				else if (intent_tag.equals(MyZuopinFragment_.class.getCanonicalName())) 
					switchContent(R.id.tab_wodezuopin, intent_tag);
				else if (intent_tag.equals(CartFragment_.class.getCanonicalName())) 
					switchContent(R.id.tab_gouwuche, intent_tag);
				else if (intent_tag.equals(MyValtafenFragment_.class.getCanonicalName())) 
					switchContent(R.id.tab_wodeyinba, intent_tag);
			}
			// The exit flag is checked on its own, so one intent can switch the tab and then exit.
			boolean exit = intent.getBooleanExtra("exit", false);
			if(exit){
				exit();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results arrive at the activity first; forwarding them to mFragment lets the visible
		// tab's fragment handle requests it started.
		if(mFragment != null){
			mFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@AfterViews
	void _afterViews() {
		// Runs after view injection. Screen size and scale are stored on App for other screens,
		// and then the tab bar is sized from the screen width.
		DisplayMetrics metric = getResources().getDisplayMetrics();
        App app = App.getInstance();
        app.screenWidth = metric.widthPixels;	// 屏幕宽度（像素）
        app.screenHeight = metric.heightPixels;	// 屏幕高度（像素）
     
        DensityUtil densityUtil = new DensityUtil(metric);
        app.scale = densityUtil.getScale();
       
        
        // Each tab is a fifth of the screen width, and its height is 0.703125 of that width.
        // Example: a 720 px wide screen gives tabWidth 144 and tabHeight (int) 101.25 = 101.
        int tabWidth = metric.widthPixels / 5;
        tabHeight = (int) (tabWidth * 0.703125f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tabHeight);
        // -1 is RelativeLayout.TRUE, which pins the bar to the bottom of its parent.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        tabGroup.setLayoutParams(layoutParams);
                
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabHeight);
        close_product_layout.setLayoutParams(closeParams);
        
		// Every child of the tab bar gets the same fixed tab size, and all of them share one
		// params object.
		int viewSize = tabGroup.getChildCount();
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(tabWidth, tabHeight);
		for(int i=0; i<viewSize; i++){
			View view = tabGroup.getChildAt(i);
			view.setLayoutParams(params);
		}
		
		// The fragment chosen in onCreate is committed here, tagged with its canonical class name.
		// commitAllowingStateLoss avoids an exception if state has already been saved.
		fm = getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.content_fragment, mFragment, mFragment.getClass().getCanonicalName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commitAllowingStateLoss();
		
		// Once the main screen is ready, the upload service gets the START command and the
		// UploadException task is launched.
		Intent intent = new Intent(this, UploadService.class);
    	intent.putExtra("type", UploadManager.START);
    	startService(intent);
		new UploadException().execute();
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters both receivers from onCreate and dismisses any open update dialog, so the
		// dialog is not left on a destroyed window.
		if (mainTabReceiver != null)
			unregisterReceiver(mainTabReceiver);
		if(mPackageInstallationListener != null)
			unregisterReceiver(mPackageInstallationListener);
		if (updateDialog != null)
			updateDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	  public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Stores the current fragment under the same key that onCreate reads back.
	    getSupportFragmentManager().putFragment(outState, "mFragment", mFragment);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// When the system restores this activity, it instead launches Main as a new task from the
		// application context and finishes itself, so a restored main screen is replaced by a
		// fresh start through Main.
		App app = App.getInstance();
		Intent intent = new Intent(app, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(intent);
		finish();
	}
	
	/**
	 * Time of the last back press that showed the exit hint. It starts at 0, so the first press
	 * always shows the hint.
	 */
	private long exitTime = 0;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // With unfinished upload tasks, back only clears App.running and finishes, skipping the
	    // stop steps in exit. Otherwise two presses within 2000 ms are needed: a press at t=10000
	    // shows the hint and stores 10000, a press at t=11500 (gap 1500) calls exit, and a press
	    // at t=12500 (gap 2500) shows the hint again.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if(hasUploadTask()){
	    		App.running = false;
	    		finish();
	    	}else{
	    		if ((System.currentTimeMillis() - exitTime) > 2000) {
		            Toast.makeText(getApplicationContext(), "再按一次退出印吧", Toast.LENGTH_SHORT).show();
		            exitTime = System.currentTimeMillis();
		        } else {
		        	exit();
		        }
	    	}
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Choosing the tab that is already shown commits nothing, except that the cart is refreshed.
	 * Otherwise the current fragment is detached but kept in the manager, and a later switch
	 * reattaches it by tag, so each tab's fragment is created once and keeps its state. A tag not
	 * yet in the manager gets a new instance added with replace.
	 */
	public void switchContent(int id, String intent_tag) {
		if(intent_tag != null){
			FragmentTransaction ft = fm.beginTransaction();
			if (mFragment != null) {
				if(mFragment.getTag().equals(intent_tag)){
					if(intent_tag.equals(CartFragment_.class.getCanonicalName())){
						((CartFragment) mFragment).refreshCart();
					}
					return;
				}
				ft.detach(mFragment);
			}	
			// Checked state is set by hand on all four buttons, so exactly the one whose id equals
			// id stays checked.
			RadioButton[] tabArray = {tab_wodeshouye, tab_wodezuopin, tab_gouwuche, tab_wodeyinba};
			for(int i=0; i<tabArray.length; i++){
				RadioButton rb = tabArray[i];
				if(rb.getId() == id){
					rb.setChecked(true);
				}else{
					rb.setChecked(false);
				}
			}
			
			mFragment = fm.findFragmentByTag(intent_tag);
			if (mFragment != null) {
				ft.attach(mFragment);
			}else{
				if (intent_tag.equals(AdSplashFragment_.class.getCanonicalName())) {
					mFragment = new AdSplashFragment_();
				}else if (intent_tag.equals(MyZuopinFragment_.class.getCanonicalName())) {
					mFragment = new MyZuopinFragment_();
				}else if (intent_tag.equals(CartFragment_.class.getCanonicalName())) {
					mFragment = new CartFragment_();
				}else if (intent_tag.equals(MyValtafenFragment_.class.getCanonicalName())) {					
					mFragment = new MyValtafenFragment_();
				}
				ft.replace(R.id.content_fragment, mFragment, mFragment.getClass().getCanonicalName());
			}
			
			ft.commitAllowingStateLoss();
		}
	}
	
	public int getTabHeight() {
		return tabHeight;
	}
	
	/**
	 * Each tab button passes its own view id and the tag of its fragment class.
	 */
	@Click(R.id.tab_wodeshouye)
	void tabWodeshouye(View v) {
		switchContent(v.getId(), AdSplashFragment_.class.getCanonicalName());
	}
	
	@Click(R.id.tab_wodezuopin)
	void tabWodezuopin(View v) {
		switchContent(v.getId(), MyZuopinFragment_.class.getCanonicalName());
	}
	
	@Click(R.id.tab_gouwuche)
	void tabGouwuche(View v) {
		switchContent(v.getId(), CartFragment_.class.getCanonicalName());
	}
	
	@Click(R.id.tab_wodeyinba)
	void tabWodeyinba(View v) {
		switchContent(v.getId(), MyValtafenFragment_.class.getCanonicalName());
	}
	
	@Click(R.id.open_product)
	void openProduct(){
		// Tiles are built only when the container is empty, which happens on the first open or
		// after onStop. Building them also creates the animations started below.
		productLayout.setVisibility(View.VISIBLE);
		if(productContainer.getChildCount() == 0){
			drawProductLayout();
		}
		product.startAnimation(showAnimation);
	}

	@Click(R.id.close_product)
	void closeProduct(){
		// The hide animation slides the whole overlay down, and its end listener sets the overlay
		// to GONE.
		productLayout.startAnimation(hiddenAnimation);
	}
	
	// Consumes all touches on the product overlay
	@Touch(R.id.product_layout)
	boolean productLayout(MotionEvent ev) {
		return true;
	}
	
	/**
	 * Each tile's view id is its drawable id, so the switch maps a tile to a target screen and a
	 * Templates type. Free and regular variants of a tile open the same target with the same type.
	 */
	private View.OnClickListener productClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps that arrive during an animation do nothing.
			if (productClickAble) {
				int id = v.getId();
				Intent intent = null;
				MainTabActivity activity = MainTabActivity.this;
				switch (id) {
				case R.drawable.tz_jingzhuangpingzhuangxiaofangshu:
					intent = new Intent(activity, SelectCategoryActivity_.class);
					intent.putExtra("type", Templates.TYPE_ALBUM);
					break;
				case R.drawable.tz_lomoka:
					intent = new Intent(activity, ProductIntroduceActivity_.class);
					intent.putExtra("type", Templates.TYPE_LOMO);
					break;
				case R.drawable.tz_lomoka_free:
					intent = new Intent(activity, ProductIntroduceActivity_.class);
					intent.putExtra("type", Templates.TYPE_LOMO);
					break;
				case R.drawable.tz_mingxinpian:
					intent = new Intent(activity, ProductIntroduceActivity_.class);
					intent.putExtra("type", Templates.TYPE_CARD);
					break;
				case R.drawable.tz_haibao:
					intent = new Intent(activity, ProductIntroduceActivity_.class);
					intent.putExtra("type", Templates.TYPE_POSTER);
					break;
				case R.drawable.tz_yinzhaopian:
					intent = new Intent(activity, ProductIntroduceActivity_.class);
					intent.putExtra("type", Templates.TYPE_PIC);
					break;
				case R.drawable.tz_yinzhaopian_free:
					intent = new Intent(activity, ProductIntroduceActivity_.class);
					intent.putExtra("type", Templates.TYPE_PIC);
					break;
				case R.drawable.tz_taili:
					intent = new Intent(activity, SelectCategoryActivity_.class);
					intent.putExtra("type", Templates.TYPE_CALENDAR);
					break;
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * The cart badge counts the items returned by checkItems, but only while external storage is
	 * present; otherwise it shows nothing. The message badge uses the unread total from the visit
	 * record.
	 */
	void refreshViewData() {
		App app = App.getInstance();
		Cart cart = app.getCart();
		int cartNum = 0;
		if (cart != null) {
			ArrayList<CartItem> items = cart.checkItems();
			if (items != null && !items.isEmpty() && StorageUtils.isSDCardPresent()) {
				cartNum = items.size();
			}
		}
		updateCartView(cartNum);
		
		int num = 0;
		AddVisitRecord record = app.record;
		if (record != null && record.getUnreadCount() != null) {
			UnreadCount unreadCount = record.getUnreadCount();
			if (unreadCount.getAll() > 0) {
				num = unreadCount.getAll();
			}
		}
		updateNewMsg(num);
	}
	
	/**
	 * Any num of zero or less hides the badge instead of showing 0.
	 */
	void updateCartView(int num) {
		if (num > 0) {
			gouwuche_num.setText(String.valueOf(num));
			gouwuche_num.setVisibility(View.VISIBLE);
		} else {
			gouwuche_num.setVisibility(View.GONE);
		}
	}
	
	void updateNewMsg(int num) {
		if (num > 0) {
			valtafen_num.setText(String.valueOf(num));
			valtafen_num.setVisibility(View.VISIBLE);
		} else {
			valtafen_num.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Public wrapper over refreshViewData for callers outside this activity.
	 */
	public void refreshTabViews() {
		refreshViewData();
	}
	
	/**
	 * Builds six product tiles in a two-column grid inside productContainer, then creates the
	 * animations. The base order is album, free lomo, card, poster, photo, calendar, and each
	 * tile's view id is its drawable id, which both the layout rules and productClick rely on.
	 */
	private void drawProductLayout() {
		int[] resId = { R.drawable.tz_jingzhuangpingzhuangxiaofangshu, R.drawable.tz_lomoka_free,
				R.drawable.tz_mingxinpian, R.drawable.tz_haibao, R.drawable.tz_yinzhaopian, R.drawable.tz_taili };
		int width = 310;
		int height = 252;
		
		// With free-subject data, key 050 switches the photo tile to its free image, and the lomo
		// tile keeps its free image only if some key is a lomo kind. Without that data the
		// defaults stay, including the free lomo image. Keys go through Integer.parseInt, so each
		// must be a decimal number.
		FirstFreeSubject firstFreeSubject = App.getInstance().getFirstFreeSubject();
		if (firstFreeSubject != null) {
			boolean lomo = false;
			ArrayList<String> list = firstFreeSubject.getSubjectKeyIds();
			for (String key : list) {
				if (key.equals("050")) {
					resId[4] = R.drawable.tz_yinzhaopian_free;
				}
				int kindId = Integer.parseInt(key);
				if (Templates.isLomo(kindId)) {
					lomo = true;
				}
			}
			if (!lomo) {
				resId[1] = R.drawable.tz_lomoka;
			}
		}
		
		// Tiles are sized for a 640 px wide design and scaled to the screen. Example at 720 px:
		// scale is 1.125, so tiles are (int) 348.75 = 348 wide by (int) 283.5 = 283 high.
		float scale = (float) App.getInstance().screenWidth / (float) 640;
		int margin = DensityUtil.px(5f);
		// Starts with four margins; each even index then adds one row height, so six tiles count
		// as three rows.
		productHeight = margin * 4;	
		Context context = getApplicationContext();
		Resources res = context.getResources();
		for(int i=0; i<resId.length; i++){
			int id = resId[i];
			ImageView imageView = new ImageView(context);
			imageView.setOnClickListener(productClick);
			imageView.setId(id);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			int reqWidth = (int) (width * scale);
			int reqHeight = (int) (height * scale);
			if(i%2 == 0){
				productHeight += reqHeight;
			}
			imageView.setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(res, id, reqWidth, reqHeight));
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(reqWidth, reqHeight);
			// Grid: photo sits right of album on row one; lomo sits below album with poster to its
			// right on row two; card sits below lomo with calendar to its right on row three. Card
			// and poster refer to resId[1] because the lomo id depends on which image was chosen.
			switch (id) {
			case R.drawable.tz_haibao:
				layoutParams.addRule(RelativeLayout.RIGHT_OF, resId[1]);
				layoutParams.addRule(RelativeLayout.ALIGN_TOP, resId[1]);
				layoutParams.setMargins(margin, 0, 0, 0);
				break;
			case R.drawable.tz_mingxinpian:
				layoutParams.addRule(RelativeLayout.BELOW, resId[1]);
				layoutParams.setMargins(0, margin, 0, 0);
				break;
			case R.drawable.tz_yinzhaopian:
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.drawable.tz_jingzhuangpingzhuangxiaofangshu);
				layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.drawable.tz_jingzhuangpingzhuangxiaofangshu);
				layoutParams.setMargins(margin, 0, 0, 0);
				break;
			case R.drawable.tz_yinzhaopian_free:
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.drawable.tz_jingzhuangpingzhuangxiaofangshu);
				layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.drawable.tz_jingzhuangpingzhuangxiaofangshu);
				layoutParams.setMargins(margin, 0, 0, 0);
				break;
			case R.drawable.tz_taili:
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.drawable.tz_mingxinpian);
				layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.drawable.tz_mingxinpian);
				layoutParams.setMargins(margin, 0, 0, 0);
				break;
			case R.drawable.tz_lomoka:
				layoutParams.addRule(RelativeLayout.BELOW, R.drawable.tz_jingzhuangpingzhuangxiaofangshu);
				layoutParams.setMargins(0, margin, 0, 0);
				break;
			case R.drawable.tz_lomoka_free:
				layoutParams.addRule(RelativeLayout.BELOW, R.drawable.tz_jingzhuangpingzhuangxiaofangshu);
				layoutParams.setMargins(0, margin, 0, 0);
				break;
			}
			productContainer.addView(imageView, layoutParams);
		}
		createAnimation();
	}
	
	private void createAnimation() {
		LinearInterpolator lin = new LinearInterpolator();
		
		// Adds 12dp of extra clearance to the slide offset.
		productHeight += DensityUtil.px(12f);
		// First stage: holds the panel productHeight px below its place for 300 ms while the close
		// button rotates, with taps blocked.
		showAnimation = new TranslateAnimation(0, 0, productHeight, productHeight);
		showAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				productClickAble = false;
				close_product.startAnimation(rotateAnimation);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Second stage, 600 ms: slides from an absolute offset of productHeight to 0
				// relative to the parent (type 2 is RELATIVE_TO_PARENT). The backdrop fades in as
				// it starts, and taps are enabled when it ends.
				TranslateAnimation trans = new TranslateAnimation(0, 0, 0, 0, 0, productHeight, 2, 0);
				trans.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						product_background.setVisibility(View.VISIBLE);
						product_background.startAnimation(alphaInAnimation);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						productClickAble = true;
						close_product.clearAnimation();
					}
				});
				trans.setDuration(600);
				product.startAnimation(trans);
			}
		});
		showAnimation.setDuration(300);
		
		// All four values are relative to the parent: the overlay slides from its place down by
		// one full parent height over 600 ms at constant speed while the backdrop fades out.
		hiddenAnimation = new TranslateAnimation(2, 0, 2, 0, 2, 0, 2, 1);
		hiddenAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				productClickAble = false;
				close_product.startAnimation(rotateAnimation);
				product_background.startAnimation(alphaOutAnimation);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				productLayout.setVisibility((View.GONE));
				close_product.clearAnimation();
			}
		});
		hiddenAnimation.setInterpolator(lin);
		hiddenAnimation.setDuration(600);
		
		// These are created after the show and hide animations, but only the listeners read them,
		// when an animation runs, and by then they exist.
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.close_btn_rotate);
		rotateAnimation.setInterpolator(lin);
		
		alphaInAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
		alphaOutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
		alphaOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The backdrop is hidden only after its fade-out ends, so it does not vanish in
				// the middle of the slide.
				product_background.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Upload status, new-upload and finish actions go to the splash fragment when it is shown, and
	 * a finished upload also refreshes the works list. Clear-new, version info and unread count
	 * refresh the badges. Version info also tries the update prompt, and unread count refreshes
	 * the MyValtafen fragment when it is shown.
	 */
	private BroadcastReceiver mainTabReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(Filter.UPLOAD_STATUS) || action.equals(Filter.NEW_UPLOAD) || action.equals(Filter.UPLOAD_FINISH)) {
					Fragment fragment = getFragment();
					if(fragment instanceof AdSplashFragment_){
						AdSplashFragment_ splash = (AdSplashFragment_)fragment;					
						splash.updateUploadView(intent);
					}
					if(action.equals(Filter.UPLOAD_FINISH)){
						if(fragment instanceof MyZuopinFragment_){
							((MyZuopinFragment_)fragment).refreshAdapter();
						}
					}
				} 
				if (action.equals(Filter.CLEAR_NEW)) {
					refreshViewData();
				} else if (action.equals(Filter.SYSTEM_VERSION_INFO)) {
					createUpdateDialog();
					refreshViewData();
				} else if(action.equals(Filter.UNREAD_COUNT)){
					refreshViewData();
					Fragment fragment = getFragment();
					if(fragment instanceof MyValtafenFragment_){
						((MyValtafenFragment_)fragment).refreshData();
					}
				}
			}
		}
	};
	
	/**
	 * Reacts only when the package named com.alipay.android.app is installed; if the cart fragment
	 * is showing, it calls alipaySubmit on it.
	 */
	private BroadcastReceiver mPackageInstallationListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String data = intent.getDataString();
			if (TextUtils.equals(data, "package:com.alipay.android.app")) {
				Fragment fragment = getFragment();
				if(fragment instanceof CartFragment_){
					((CartFragment_)fragment).alipaySubmit();
				}
			}
		}
	};
	
	/**
	 * Stops the init and download services, asks the upload service to stop by sending it the STOP
	 * command through startService, opens the home screen, clears App.running and finishes.
	 */
	private void exit() {
    	Intent initIntent = new Intent(this, InitTaskService.class);
		stopService(initIntent);
    	
		Intent intent = new Intent(this, UploadService.class);
		intent.putExtra("type", UploadManager.STOP);
		startService(intent);

		Intent intent1 = new Intent(this, DownloadService.class);
		intent1.putExtra("type", DownloadService.STOP);
		stopService(intent1);
		
		Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
		mHomeIntent.addCategory(Intent.CATEGORY_HOME);
		mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mHomeIntent);
		
		App.running = false;
		finish();
	}
	
	/**
	 * Shows the update prompt only when a visit record exists, no prompt is already showing, the
	 * current time is past versionInfo.getTime(), and the server's versionCode is greater than the
	 * installed one. Both buttons cancel the dialog, so the cancel listener runs either way: it
	 * clears updateDialog, calls refresh on the version info and writes it to version.xml.
	 */
	private void createUpdateDialog() {
		AddVisitRecord record = App.getInstance().record;
		if(record == null)
			return;
		if(updateDialog != null && updateDialog.isShowing())
			return;		
		
		final VersionInfo versionInfo = record.getVersionInfo();
		if(record == null || versionInfo == null || System.currentTimeMillis() <= versionInfo.getTime())
			return;
		
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			// Reads this app's own package info. In the NameNotFoundException branch it only
			// prints the trace and shows no prompt.
			info = manager.getPackageInfo(this.getPackageName(), 0);
			int versionCode = info.versionCode;
			if (versionInfo != null && versionInfo.getVersionCode() > versionCode) {
				updateDialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.get_new_apk, versionInfo.getName()))
						.setMessage(versionInfo.getContent())
						.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								// Opens the download URL with ACTION_VIEW, leaving the download to
								// whichever app handles that URI.
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(versionInfo.getDownloadURL()));
								startActivity(i);
								dialog.cancel();
							}
						})
						.setNegativeButton(R.string.not_update, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								updateDialog = null;
								AddVisitRecord record = App.getInstance().record;
								if(record == null)
									return;
								VersionInfo versionInfo = record.getVersionInfo();
								if(versionInfo != null){
									versionInfo.refresh();
									App.getInstance().record.setVersionInfo(versionInfo);
									AppUtils.outputXML("version.xml", versionInfo);
								}
							}
						}).create();
				updateDialog.show();
				
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * True when UploadLogService reports at least one unfinished task; a null list and an empty
	 * list both count as none.
	 */
	private boolean hasUploadTask(){
		List<TaskInfo> unFinishTask = UploadLogService.findUnFinishTask();
		if(unFinishTask != null && !unFinishTask.isEmpty()){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns whatever fragment sits in the content container; the receivers use it to decide
	 * whether to forward an event.
	 */
	private Fragment getFragment(){
		return getSupportFragmentManager().findFragmentById(R.id.content_fragment);
	}
	
}
