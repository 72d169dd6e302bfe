/*
 * Loads a saved book from "book.xml", makes sure the template files for its type and category
 * exist locally (downloading them if not), and gives editing screens shared actions: adding pages
 * from an album picker, deleting pages, saving, rendering a cover and per-page thumbnails, sharing
 * after login, and adding the book to the cart. Heavy work runs in AsyncTasks that report back on
 * the UI thread through hooks that do nothing here (onDownloadFinish, afterAddImage,
 * afterBatchAddImage, fillFullPager, delPageAction). The `book` field is shared by the UI thread
 * and these tasks. Callers are expected to run init, then checkDownload, before touching
 * templates.
 */
package cn.valtafen.build.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.authorize.Authorize;
import cn.valtafen.authorize.QqAuthorize;
import cn.valtafen.authorize.SinaSsoAuthorize;
import cn.valtafen.authorize.TencentWeiboAuthorize;
import cn.valtafen.authorize.WebAuthorize;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Cart;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.MediaImage;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.build.widget.PageView;
import cn.valtafen.download.services.DownloadTask;
import cn.valtafen.download.services.DownloadTaskListener;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.my.entity.User;
import cn.valtafen.my.ui.ShareActivity_;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.net.HttpPost;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.ui.fragment.CartFragment_;
import cn.valtafen.ui.fragment.MyZuopinFragment_;
import cn.valtafen.upload.UploadLogService;
import cn.valtafen.uploader.services.UploadManager;
import cn.valtafen.uploader.services.UploadService;
import cn.valtafen.uploader.utils.NetworkUtils;
import cn.valtafen.uploader.utils.StorageUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.FastDoubleClick;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the book editors; everything below reads the `book`, `type` and `categoryId`
 * fields that init fills.
 */
public abstract class BuildBasicActivity extends BaseActivity_ {
	/**
	 * Request codes for startActivityForResult. Of these, onActivityResult here handles only
	 * REQUEST_ADD_IMAGE and REQUEST_ADD_BATCH_PAGE results; the other codes are only passed out
	 * when starting screens.
	 */
	protected static final int REQUEST_ADD_PAGE   = 0x0004;
	protected static final int REQUEST_EDIT_IMAGE = 0x0003;
	protected static final int REQUEST_EDIT_TEXT  = 0x0001;
	protected static final int REQUEST_SORT_PAGE  = 0x0005;
	
	protected static final int REQUEST_EDIT_BOOK_NAME = 0x0006;
	protected static final int REQUEST_CHANGE_IMAGE   = 0x0007;

	protected static final int REQUEST_ADD_BATCH_PAGE = 42;
	protected static final int REQUEST_ADD_IMAGE = 41;
	protected static final int REQUEST_LOGIN = 0x0065;

    protected static final int MENU_INDEX    = 1;
    protected static final int MENU_SHARE    = 3;
    protected static final int MENU_PRINT    = 4;
    protected static final int MENU_TEMPLATE = 5;
	
	/**
	 * Working copy of the book loaded by init and cleared in onDestroy; most methods here
	 * dereference it without a null check, so they assume init succeeded.
	 */
	protected Book book;
	/**
	 * Both values are copied from the book in init and together select the template set through
	 * Templates.get(type, categoryId).
	 */
	protected int categoryId;
	protected int type;
	
	/**
	 * Shown by saveAction and dismissed and cleared by saveUi once saving ends.
	 */
	protected ProgressDialog waitDialog;

	/**
	 * Page index that delPage passes to delPageAction; the first page of an album may not be
	 * deleted.
	 */
	protected int curIndex;
	/**
	 * The cart-add task started from print; a new one is made only after the previous one reports
	 * isPostFinish, and onDestroy cancels it.
	 */
	protected FpdIdTask fpdIdTask;

	/**
	 * Last login flow started by login or authorizeLogin; onActivityResult hands every result to
	 * it so login flows that return through an activity result can finish.
	 */
	private Authorize authorize;
	
	//初始化
	void init(){
		// If the XML cannot be read the screen closes, and type and categoryId keep their default
		// of 0.
		book = AppUtils.readFromXML("book.xml", Book.class);
		if(book == null){
			finish();
		} else {
			type = book.getType();
			categoryId = book.getCategory();
		}
	}
	
	//判断本地是否存在模板文件
	boolean checkDownload(){
		boolean ready = true;
		// Templates are treated as missing when the template list is null or empty or the category
		// cannot be read. In that case this returns false either way: with a network it starts
		// DownloadCategory, whose success later calls onDownloadFinish; without one it shows a
		// message and closes the screen.
		Category category = AppUtils.readCategory(type, categoryId);
		Templates t = Templates.get(type, categoryId);
		ArrayList<Template> templates = t.getAllTemplate();
		if(templates == null || templates.isEmpty() || category == null){
			if(NetworkUtils.isNetworkAvailable(this)){
				new DownloadCategory().execute(AppUtils.formatTempateUrl(type, categoryId));
				ready = false;
			} else {
				AppUtils.showText("模板文件不存在并无法使用网络下载模板");
				finish();
				ready = false;
			}
		}
		return ready;
	}

	/**
	 * Called on the UI thread by DownloadCategory only when the download returned 200; empty here.
	 */
	void onDownloadFinish() {}
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled here; the authorize callback at the end still
        // receives every result.
        if(resultCode == RESULT_OK){
        	if(requestCode == REQUEST_ADD_IMAGE){
        		// The picker returns the album and scroll position, which the book keeps so the
        		// next picker opens at the same place, plus the source path and the page being
        		// filled.
        		String album = data.getStringExtra("album");
        		String path = data.getStringExtra("path");
        		int lastPos = data.getIntExtra("lastPos", 0);
				book.setLastAlbum(album);
                book.setLastPos(lastPos);

				Pager dataPager = (Pager) data.getSerializableExtra("pager");
        		ArrayList<Pager> pagers = book.getPagers();
        		// Pages are matched by UUID and only the first match is used; if none matches,
        		// nothing is opened. The editor gets a new Pager carrying page number, template,
        		// book path and the new source, but not the old image.
        		for(int i = 0; i < pagers.size(); i++) {
					Pager pager = pagers.get(i);
					if (pager.getUuid().equals(dataPager.getUuid())) {
						Pager intentPager = new Pager();
						intentPager.setPage(pager.getPage());
						intentPager.setTemplate(pager.getTemplate());
						intentPager.setBookPath(pager.getBookPath());
						intentPager.setSrc(path);

						Intent intent;
						// The small 2014 calendar and all non-calendar types use the portrait
						// editor; every other calendar type uses the landscape editor.
						if(Templates.isCalendar(type)){
							if(type == Templates.TYPE_CALENDAR_2014_SMALL) {
								intent = new Intent(this, EditImageActivity_.class);
							} else {
								intent = new Intent(this, EditImageLandscapeActivity_.class);
							}
						}else {
							intent = new Intent(this, EditImageActivity_.class);
						}
						intent.putExtra("type", type);
						intent.putExtra("category", book.getCategory());
						intent.putExtra("pos", i);
						intent.putExtra("pager", intentPager);
						intent.putExtra("album", book.getLastAlbum());
						intent.putExtra("lastPos", book.getLastPos());

						// Source paths of pages that already have an image, so the editor can mark
						// them as chosen.
						intent.putExtra("selectPaths", selectPaths());
						startActivityForResult(intent, REQUEST_EDIT_IMAGE);

						break;
					}
        		}
        	}else if(requestCode == REQUEST_ADD_BATCH_PAGE){
        		String album = data.getStringExtra("album");
        		int lastPos = data.getIntExtra("lastPos", 0);
        		book.setLastAlbum(album);
        		book.setLastPos(lastPos);

        		ArrayList<MediaImage> mediaImages = (ArrayList<MediaImage>) data.getSerializableExtra("selectedImages");
        		// This return leaves the whole method, so for an empty batch selection the
        		// authorize callback below is not reached.
        		if(mediaImages.isEmpty()) return;

        		// BatchAppendTask first fills the existing empty pages and then appends new pages
        		// for the remaining images.
        		new BatchAppendTask().execute(mediaImages);        	
        	}
        }

		if (authorize != null) {
			authorize.authorizeCallBack(requestCode, resultCode, data);
		}
    }
	
	/**
	 * Collects the original source path (getSrc) of every page whose cropped image (getImage) is
	 * non-empty; duplicates are kept and pages without an image are skipped.
	 */
	protected ArrayList<String> selectPaths(){
        ArrayList<String> selectPaths = new ArrayList<String>();
        for(Pager p : book.getPagers()) {
            if(!TextUtils.isEmpty(p.getImage())){
                selectPaths.add(p.getSrc());
            }
        }
        return selectPaths;
	}
	
	@Override
	protected void onBackEvent() {
		onBookBackEvent();
		
		Intent intent = new Intent(this, MainTabActivity_.class);
		intent.putExtra("intent_tag", MyZuopinFragment_.class.getCanonicalName());
		startActivity(intent);
		super.onBackEvent();
	}

	/**
	 * Saves with output(false), keeping the book UUID; FpdIdTask looks up a cached id by book path
	 * and UUID, so a back press alone does not change that key, while output() after edits does.
	 */
	private void onBookBackEvent(){
		coverImage();
		output(false);
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling fpdIdTask also aborts its HTTP request; Templates.clear runs after
		// super.onDestroy and drops the loaded templates for the next screen.
		book		 = null;
		waitDialog	 = null;
		
		if(fpdIdTask != null && !fpdIdTask.isCancelled()){
			fpdIdTask.cancel();
		}

		super.onDestroy();
		Templates.clear();
	}
	
	/**
	 * A null intent does nothing.
	 */
	protected void startIntent(final Intent intent) {
		if (intent != null) {
			User user = App.getInstance().getUser_2();
			// The intent starts right away only for a logged-in and bound user. Otherwise a silent
			// login replaces the stored user, and the intent starts if that user is bound.
			if (user.isLogin() && user.hasBind()) {
				startActivity(intent);
			} else {
				// The silent login posts the parameters that AppUtils.readState adds. On failure
				// only a server message, if present, is shown; on success an unbound user gets no
				// further feedback and the intent is not started.
				new HttpPost(this) {
					@Override
					protected void requestParams(ArrayList<NameValuePair> params) {
						AppUtils.readState(params);
					}

					@Override
					protected void onHandleData(String json) {
						User user = new User();
						user.setJson(json);
						if (user.isSuccess()) {
							App app = App.getInstance();
							app.removeUser();
							app.setUser(user);
							
							if (user.hasBind()) startActivity(intent);
						} else {
							if (user.hasMessage()) {
								Toast.makeText(BuildBasicActivity.this.getApplicationContext(), user.getMessage(), Toast.LENGTH_SHORT)
										.show();
							}
						}
					}

				}.post("https://www.printshop.example/m/user/simple_login");
			}
		}
	}

	
	/**
	 * The cover is rendered before saveBackground so the saved XML holds the new cover path.
	 * Despite its name, saveBackground runs on the calling thread; only the callback is posted to
	 * the UI thread.
	 */
	protected void saveAction(final SaveCallBack callBack){
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.dialog_save_wait));
		waitDialog.show();
		
		coverImage();

		saveBackground(callBack);
	}
	
	/**
	 * `id` is a string resource id that picks the login channel and is reused as the web login id.
	 * For the SDK flows, action 200 counts as success and calls handleLogin; any other action
	 * falls back to authorizeLogin with the same id and url.
	 */
	protected void login(int id, final String url){
		final int sns = id;

		Authorize.AuthCompleteListener listener = new Authorize.AuthCompleteListener() {
			@Override
			public void onComplete(int action) {
				if (action == 200) {
					handleLogin();
				} else {
					authorizeLogin(sns, url);
				}

			}
		};

		switch (id) {
		case R.string.login_sina:
			boolean supportSinaSso = false;
			// The SDK login is used only when the SsoHandler class can be loaded by reflection;
			// otherwise the web login is used.
			try {
				Class.forName("com.weibo.sdk.android.sso.SsoHandler");
				supportSinaSso = true;
			} catch (ClassNotFoundException e) {
				supportSinaSso = false;
			}

			if (supportSinaSso) {
				authorize = new SinaSsoAuthorize(this, listener);
				authorize.authorize();
			} else {
				authorizeLogin(sns, url);
			}

			break;
		case R.string.login_qqweibo:
			authorize = new TencentWeiboAuthorize(this, listener);
			authorize.authorize();
			break;
		case R.string.login_qq:
			// The login_qq branch uses its SDK only when QqAuthorize reports support on the
			// device, and falls back to the web login otherwise.
			if (QqAuthorize.isMobileQqSupported(this)) {
				authorize = new QqAuthorize(this, listener);
				authorize.authorize();
			} else {
				authorizeLogin(sns, url);
			}
			break;

		default:
			authorizeLogin(sns, url);
			break;
		}
	}
	
	/**
	 * Web login: only action 200 continues to handleLogin; any other action ends the flow without
	 * a message. It replaces `authorize`, so later activity results go to the web flow.
	 */
	private void authorizeLogin(int resId, String url) {
		authorize = new WebAuthorize(this, new Authorize.AuthCompleteListener() {
			@Override
			public void onComplete(int action) {
				if (action == 200) {
					handleLogin();
				}
			}
		},url, resId);
		authorize.authorize();
	}
	
	/**
	 * Runs after a successful login; the base behavior continues straight into sharing.
	 */
	protected void handleLogin(){
		share();
	}
	
	protected void share(){
        // 判断作品信息
        final int type = book.getType();
        // Album and calendar books must pass checkBookVaild against their minimum size; other
        // types only need at least one page with an image.
        if(Templates.isAlbum(type) || Templates.isCalendar(type)){
            final int min = App.getMinSize(type);
            boolean isAlbumVaild = checkBookVaild(min);
            if(!isAlbumVaild) return;
        } else {
            int bookSize = getBookSize();
            if(bookSize == 0){
                AppUtils.showText("分享作品至少有一张照片！");
                return;
            }
        }

		// Sharing always saves first, then passes the book under the key "book" (the lowercased
		// simple class name) through startIntent, which may need a silent login before
		// ShareActivity opens.
		saveAction(new SaveCallBack(){
			@Override
			public void callBack() {
				Intent intent = new Intent(BuildBasicActivity.this, ShareActivity_.class);
				intent.putExtra(Book.class.getSimpleName().toLowerCase(), book);
				startIntent(intent);
			}
		});
	}
	
	protected void checkNullPager(final ArrayList<Pager> nullPagers){
		// Shows the same message whatever pages are passed in.
		String msg = "作品中包含没有选择照片的模板，不能提交订单！";
		AppUtils.showText(msg);
	}
	
	/**
	 * Receives how many pages are missing from print or checkBookVaild; empty here.
	 */
	protected void fillFullPager(int size){
	}
	
	//打印
	protected void print(){
		//判断作品信息
		int albumOffset	= 1;
		// Single-template types count only pages that have an image, while the others count every
		// page including empty ones. The count is then checked against the type's minimum and
		// maximum.
		int min			= App.getMinSize(type);
		final int max	= App.getMaxSize(type);
		int size		= 0;
		if(Templates.isSingleTemplate(type)){//单张模板
			size = getBookSize();
		} else {
			size = book.size();
		}
		
		// Lomo sets must be exactly min or max. Example: min 10, max 20 and size 20 passes, and
		// min is raised to 20 so later checks use the larger set; size 15 is rejected here.
		if(Templates.isLomo(type)){//lomo卡判断张数是否为最少或最多张数
			if(size != min && size != max){
				AppUtils.showText(String.format("lomo卡%d或%d张为一套下单，\n现在只有%d张", min, max, size));
				return;
			}
			if(size > min){
				min = max;
			}
		}
		// Copy that the dialog callback can use, since it must be effectively final.
		final int checkMin = min;

		if(size < min) {
			int needSize = 0;
			String msg = "";
			if(Templates.isAlbum(type)){
				msg = AppUtils.getName(type) + "至少要%d页";
			} else {
				switch (type) {
				case Templates.TYPE_ALBUM:
					msg = "相册至少要%d页";
					break;
				case Templates.TYPE_POSTER:
					msg = "海报至少要%d张";
					break;
				case Templates.TYPE_PIC:
					msg = "批量印刷照片至少要%d张";
					break;
				default:
					msg = "印刷至少要%d张";
					break;
				}
			}
			
			// Albums show one page fewer than the minimum, and albumOffset adds it back to the
			// shortfall. Example: album with min 21 and size 15 shows 20 pages needed and 6
			// missing; a poster with min 10 and size 4 shows 10 and 6. fillFullPager always gets
			// min - size, 6 in both cases.
			needSize = Templates.isAlbum(type) ? min - 1 : min;
			msg = String.format(msg, needSize)
					+ String.format("，\n还差%d页才能下单", (needSize - size) + (Templates.isAlbum(type) ? albumOffset : 0));
			AppUtils.showText(msg);

			fillFullPager(min - size);
		} else if(size > max){
			String msg = "不能下单，";
			msg += String.format("照片数量超出%d张", max);
			AppUtils.showText(msg);
		} else {
			// Only a book within bounds reaches validation, the five-item cart limit and the
			// confirm dialog.
			boolean isAlbumVaild = checkBookVaild(checkMin);
			if(!isAlbumVaild) return;

			Cart cart = App.getInstance().getCart();
			if(cart.getItemsSize() >= 5){
				new AlertDialog.Builder(this)
				.setTitle("加入购物车失败")
				.setMessage("购物车最多只能加入5件印品")
				.setNegativeButton(R.string.dialog_btn_know, null).create().show();
			} else {
				// Text shown in the confirm dialog, sized in SP (unit 1) and drawn in white.
				TextView view = new TextView(getApplicationContext());
				view.setTextSize(1, 15);
				view.setText("请确认已经预览并调整好每张照片的显示区域，以避免区域外的图像将被裁切的情况。");
				view.setGravity(Gravity.CENTER_HORIZONTAL);
				view.setTextColor(0xffFFFFFF);
				view.setLineSpacing(1.2f, 1.2f);
				view.setPadding(40, 20, 40, 20);
				new AlertDialog.Builder(this).setTitle("确认下单")
				.setView(view)
				.setNegativeButton("暂不下单", null)
				.setPositiveButton("确认下单", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 移除末尾超出最少页数的空白页
						ArrayList<Pager> pagers = book.getPagers();

						ArrayList<Pager> removePagers = new ArrayList<Pager>();

						// Unlike checkBookVaild, this trims the real book: trailing empty pages at
						// index checkMin or above are removed from the end until a filled page or
						// index checkMin - 1 is reached. Example: checkMin 20, 22 pages with the
						// last two empty removes indexes 21 and 20.
						for(int i = pagers.size() - 1; i >= 0; i--) {
							Pager pager = pagers.get(i);
							if(TextUtils.isEmpty(pager.getImage()) && i >= checkMin){
								removePagers.add(pager);
							} else {
								break;
							}
						}

						if(!removePagers.isEmpty()){
							pagers.removeAll(removePagers);
						}
						removePagers.clear();

						saveAction(new SaveCallBack(){
							@Override
							public void callBack() {
								// An AsyncTask can execute only once, so a finished task is
								// dropped and replaced. A task still running is left alone, so
								// confirming again does not post the book twice.
								if(fpdIdTask != null && fpdIdTask.isPostFinish()){
									fpdIdTask = null;
								}
								if(fpdIdTask == null){
									fpdIdTask = new FpdIdTask();
									fpdIdTask.execute(book);
								}
							}
						});
					}
				}).create().show();
			}
		}
	}

	/**
	 * Works on a copy of the page list so the book itself is not trimmed. Example: min 10 with 12
	 * pages where index 11 is empty and index 10 is filled checks 11 pages.
	 */
	protected boolean checkBookVaild(int min) {
		ArrayList<Pager> pagers = new ArrayList<Pager>(book.getPagers());
		ArrayList<Pager> removePagers = new ArrayList<Pager>();
		for(int i = pagers.size() - 1; i >= 0; i--) {
			Pager pager = pagers.get(i);
			if(TextUtils.isEmpty(pager.getImage()) && i >= min){
				removePagers.add(pager);
			} else {
				break;
			}
		}

		if(!removePagers.isEmpty()){
			pagers.removeAll(removePagers);
		}
		removePagers.clear();

		final int bookSize = pagers.size();
		boolean isVaild    = false;
		// For TYPE_ALBUM_140x140_FINE, an even trimmed page count makes the check fail, shows the
		// message and calls fillFullPager(1).
		if(type == Templates.TYPE_ALBUM_140x140_FINE && bookSize % 2 == 0){
			AppUtils.showText(AppUtils.getName(type) + "页数是2的倍数才能下单或分享");
			fillFullPager(1);
		} else {
			isVaild = true;
			//检测空白页
			if(isVaild){
				// Any empty page left after trimming fails the check and is reported through
				// checkNullPager.
				ArrayList<Pager> nullPagers = new ArrayList<Pager>();
				for(int i = 0, size = pagers.size(); i < size; i++){
					Pager pager = pagers.get(i);
					if(TextUtils.isEmpty(pager.getImage())){
						nullPagers.add(pager);
					}
				}
				if(!nullPagers.isEmpty()){
					isVaild = false;
					checkNullPager(nullPagers);
				}
			}
		}
		return isVaild;
	}

	/**
	 * Save after an edit: a fresh UUID is assigned, so any id cached for the old UUID no longer
	 * matches.
	 */
	protected void output(){
		output(true);
	}
	
	/**
	 * Writes only book.xml inside the book folder; unlike saveBackground it writes neither
	 * description.js nor the copy through AppUtils.outputXML. Does nothing when the book is null.
	 */
	protected void output(boolean updateTag){
		if(book != null) {
			if(updateTag){
				book.setUuid(UUID.randomUUID().toString());
			}
			File bookFile = new File(book.getPath(), "book.xml");
			AppUtils.output(bookFile, book);
		}
	}
	
	/**
	 * Closes the save dialog if it is still showing and clears the field; `tip` adds the "saved"
	 * toast.
	 */
	void saveUi(boolean tip){
		if(waitDialog != null && waitDialog.isShowing()){
			waitDialog.dismiss();
			waitDialog.cancel();
		}
		waitDialog = null;
		
		if(tip){
			AppUtils.showText("已保存！");
		}
	}

	/**
	 * Run on the UI thread once saveBackground has written the book files.
	 */
	interface SaveCallBack {
		void callBack();
	}

	void saveBackground(final SaveCallBack callBack){
		// A UUID is given only when missing, so a plain save keeps the cache key FpdIdTask uses.
		if(book.getUuid() == null){
			book.setUuid(UUID.randomUUID().toString());
		}
		File bakPath = new File(book.getPath());
		File[] bakImages = bakPath.listFiles();
		// Deletes every file in the book folder whose absolute path is not some page's image,
		// except "cover" and "thumbnail.png". description.js and book.xml also match here and are
		// written again just below. A missing folder gives a null listing and the loop is skipped.
		for (File file : bakImages != null ? bakImages : new File[0]) {
			boolean hasfind = false;
			if(file.getName().equals("cover") || file.getName().equals("thumbnail.png"))continue;
			
			for (Pager p : book.getPagers()) {
				if(file.getAbsolutePath().equals(p.getImage())){
					hasfind = true;
					break;
				}
			}
			if(!hasfind){
				file.delete();
			}
		}
		
		// description.js holds the book's JSON form; a write failure is only printed and the rest
		// of the save still runs.
		File temp = new File(bakPath, "description.js");
		FileWriter writer = null;
		try {
			writer = new FileWriter(temp);
			writer.write(book.toJson());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(writer != null){
				try {
					writer.close();
				} catch (IOException e) {}
			}
		}
		
		File bookFile = new File(bakPath, "book.xml");
		AppUtils.output(bookFile, book);
		// Also writes through outputXML under the name init reads with readFromXML, so the next
		// init loads this state.
		AppUtils.outputXML("book.xml", book, false);
		
		//更新编辑界面
		if(callBack == null){
			saveUi(true);
		} else {
			saveUi(false);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callBack.callBack();
				}
			});
		}
	}
	/**
	 * 生成作品封面并更新缩略图
	 */
	protected void coverImage(){
		// An empty book gets no cover and keeps its previous cover file.
		Book book = this.book;
		if(book.size() <= 0)
			return;
		
		int type = book.getType();
		int category = book.getCategory();
		boolean albumType = Templates.isCalendar(type) || Templates.isAlbum(type);
		Pager cover = null;
		
		// Album and calendar books always use their first page as the cover; other books use the
		// first page with an image, falling back to the first page.
		if(albumType){
			cover = book.get(0);
		} else {
			for(Pager pager : book.getPagers()){
				if(!TextUtils.isEmpty(pager.getImage())){
					cover = pager;
					break;
				}
			}
			if(cover == null){
				cover = book.get(0);
			}
		}

		String bookPath = book.getPath();
		File output = new File(bookPath, "cover");
		
		Templates ts = Templates.get(type, category);
		Template t = ts.getTemplate(cover.getTemplate());
		// Auto templates build their own image: with a mixTemplate, AppUtils.createAutoTempate
		// makes one from the book; without one, the image becomes the literal text "null". That
		// text is non-empty, so getBookSize and the empty-page checks count this page as filled.
		if(t != null && t.auto){
			if(t.mixTemplate != null){
				String path = AppUtils.createAutoTempate(t, book);
				if(path != null){
					cover.setImage(path);
				}
			} else {
				cover.setImage("null");
			}
		}
		// The page is drawn offscreen into a bitmap; when no bitmap comes back no file is written
		// and the cover path stays as it was.
		PageView pv = new PageView(getApplicationContext());
		pv.setType(type, category);
		pv.invalidate(cover);
		Bitmap view = pv.viewToBitmap();
		
		FileOutputStream fos = null;
		
		if(view != null){
			try {
				fos = new FileOutputStream(output);
				// Saved as JPEG at quality 85 to the file "cover". Its path is stored on the book,
				// the folder's modified time is set to now, and a thumbnail is made from it.
				view.compress(Bitmap.CompressFormat.JPEG, 85, fos);
				book.setCoverImageName(output.getAbsolutePath());
				
				File folder = new File(bookPath);
				folder.setLastModified(System.currentTimeMillis());
				createThumbnailView(output.getAbsolutePath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e){
						e.printStackTrace();
					}
				}
				
				// The bitmap is recycled in every case once written, and the PageView is released
				// afterwards.
				if(view != null && !view.isRecycled()){
					view.recycle();
				}
			}
		}
		
		pv.release();
		BitmapUtils.gc();
	}
	
	/**
	 * Uses the activity's type field, not the type of the book passed to coverImage.
	 */
	void createThumbnailView(String path){
		AppUtils.createThumbnailView(type, path);
	}
	
	/**
	 * Only album types get per-page thumbnails, written as JPEG to thumbnail/<page UUID> in the
	 * book folder. It is called from the background tasks below and from addPager on the calling
	 * thread, and it may change the page's image the same way coverImage does for auto templates.
	 */
	protected void cutImage(Book book, Pager pager){
		int type = book.getType();
		if(!Templates.isAlbum(type)){
			return;
		}
		
		final String uuid = pager.getUuid();
		
		String path = book.getPath() + File.separator + "thumbnail";
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		
		File output = new File(path, uuid);
		FileOutputStream fos = null;
		int category = book.getCategory();
		Template t = Templates.get(type, category).getTemplate(pager.getTemplate());
		if(t != null && t.auto){
			if(t.mixTemplate != null){
				String createPath = AppUtils.createAutoTempate(t, book);
				if(createPath != null){
					pager.setImage(createPath);
				}
			} else {
				pager.setImage("null");
			}
		}
		PageView pv = new PageView(getApplicationContext());
		pv.setType(type, category);
		pv.invalidate(pager);
		Bitmap view = pv.viewToBitmap();
		
		if(view != null){
			try {
				fos = new FileOutputStream(output);
				view.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e){
						e.printStackTrace();
					}
				}
				
				if(view != null && !view.isRecycled()){
					view.recycle();
				}
			}
		}
		
		pv.release();
		BitmapUtils.gc();
	}
	
	/**
	 * Called on the UI thread after CutThumbnailTask has processed every page.
	 */
	interface CutThumbnailListener {
		void onFinish();
	}
	
	
	/**
	 * Renders a thumbnail for every page behind a progress dialog that cannot be cancelled; errors
	 * from show() are caught, and the result is always null.
	 */
	final class CutThumbnailTask extends AsyncTask<Book, Integer, Integer>{
		private ProgressDialog waitDialog;
		private CutThumbnailListener listener;
		CutThumbnailTask(CutThumbnailListener listener){
			this.listener = listener;
		}
		@Override
		protected void onPreExecute() {
			waitDialog = new ProgressDialog(BuildBasicActivity.this);
			waitDialog.setTitle(R.string.system_dialog_title);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			waitDialog.setMessage(getString(R.string.dialog_cut_image));
			waitDialog.setCancelable(false);
			waitDialog.setCanceledOnTouchOutside(false);
			try {
				waitDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}

			if(listener != null)listener.onFinish();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(waitDialog != null && waitDialog.isShowing()){
				int progress = values[0];
				waitDialog.setProgress(progress);
			}
		}
		
		@Override
		protected Integer doInBackground(Book... params) {
			final Book book = params[0];
			ArrayList<Pager> pagers = book.getPagers();
			int percent = 0;
			final int size = pagers.size();
			for(Pager pager : pagers){
				cutImage(book, pager);
				// Progress is the share of pages done. Example: 4 pages publish 25, 50, 75 and
				// 100; an empty book publishes nothing and never divides.
				publishProgress((int)((float) ++percent / size * 100));
			}
			
			return null;
		}
	}

	/**
	 * Downloads and unpacks the template archive for the current type and category into
	 * StorageUtils.FILE_ROOT. DownloadTask.run() is called directly, so the transfer blocks this
	 * background thread until it ends.
	 */
	class DownloadCategory extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog waitDialog;
		/**
		 * Written from the download listener and read after run() returns, hence volatile.
		 */
		private volatile boolean downloadFailed;

		@Override
		protected void onPreExecute() {
			waitDialog = new ProgressDialog(BuildBasicActivity.this);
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
			if(waitDialog != null){
				int progress = values[0];
				waitDialog.setProgress(progress);
				// At 100 percent the transfer is done and the message changes to the unpacking
				// note.
				if(progress == 100){
					waitDialog.setMessage("解压模板文件中，请稍候...");
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.cancel();
			}
			waitDialog = null;

			// 200 is the only success value and leads to onDownloadFinish; any other result shows
			// a failure toast.
			if(result.intValue() == 200){
				onDownloadFinish();
			} else {
				AppUtils.showText("下载失败");
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			Context mContext = getApplicationContext();
			DownloadTaskListener taskListener = new DownloadTaskListener() {
				@Override
				public void updateProcess(DownloadTask task) {
					DownloadCategory.this.publishProgress((int) task.getDownloadPercent());
				}

				@Override
				public void preDownload(DownloadTask task) {
				}

				@Override
				public void finishDownload(DownloadTask task) {
				}

				// Any reported error marks the download failed; a non-null error is also written
				// to a log file under /exception named from the thread name and the current time.
				@Override
				public void errorDownload(DownloadTask task, Throwable error) {
					downloadFailed = true;
					//将下载异常写入日志文件
					if(error != null){
						File file = IOUtils.getFileByPath("/exception",
								Thread.currentThread().getName() + System.currentTimeMillis(), ".log");
						PrintWriter writer = null;
						try {
							writer = new PrintWriter(file);
							error.printStackTrace(writer);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							if(writer != null){
								writer.close();
							}
						}
					}
				}
			};
			Integer code;
			try {
				new DownloadTask(mContext, params[0], StorageUtils.FILE_ROOT, taskListener).run();
				// 200 is returned when run() finishes without a MalformedURLException and no
				// error reached errorDownload, which also writes errors to a log file.
				code = downloadFailed ? 0 : 200;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				code = 0;
			}
			return code;
		}
	}

	/**
	 * Inserts the returned pages right after curPos, clamped to the end, in their returned order,
	 * and makes each one's thumbnail. Example: 5 pages with curPos 1 inserts at 2, 3 and so on;
	 * curPos 4 or more appends at 5. Returns how many were added, or 0 when the result has no
	 * "pagers" list.
	 */
	protected int addPager(Intent data, int curPos) {
		int size = 0;
		ArrayList<Pager> pagers = (ArrayList<Pager>) data.getSerializableExtra("pagers");
		if(pagers != null){
			String album = data.getStringExtra("album");
			book.setLastAlbum(album);
			int lastPos = data.getIntExtra("lastPos", 0);
			book.setLastPos(lastPos);
			
			int pos = curPos + 1;
			if(pos >= book.size()){
				pos = book.size();
			}
			size = pagers.size();
			for(int i = 0; i < size; i++){
				Pager pager = pagers.get(i);
				book.add(pos + i, pager);
				
				cutImage(book, pager);
			}

			return size;
		}
		return size;
	}

	protected void addPage(){
		// Ignores a second tap that comes too quickly. TYPE_PIC opens the picker with
		// REQUEST_ADD_PAGE; every other type uses REQUEST_ADD_BATCH_PAGE, whose result this class
		// handles with BatchAppendTask.
		if(FastDoubleClick.isFastDoubleClick())return;
		Log.d("TEST", "addPage: " + System.currentTimeMillis());
		if(type == Templates.TYPE_PIC){
			addPage(REQUEST_ADD_PAGE);
		} else {
			addPage(REQUEST_ADD_BATCH_PAGE);
		}
	}

	/**
	 * The parameter is the request code for startActivityForResult. The picker opens only while
	 * the filled page count is below the type's maximum; otherwise the maximum message is shown.
	 */
	protected void addPage(int resultCode){
        final int max = App.getMaxSize(type);
        int size = getBookSize();
        if(size < max){
            Intent intent = new Intent(this, AlbumActivity_.class);
            intent.putExtra("action", "action_m");

            ArrayList<String> selectedPaths = new ArrayList<String>();
            int selectedNums = 0;
            for(Pager pager : book.getPagers()) {
                if(!TextUtils.isEmpty(pager.getImage())) {
                    //如果是独立自由图片Pager添加到选中列表

                    Template template = Templates.get(type, categoryId).getTemplate(pager.getPage() - 1, pager.getTemplate());
                    // Auto-template pages make their image themselves, so only pages with a user
                    // photo are marked as chosen in the picker.
                    if(!template.auto){
                        selectedPaths.add(pager.getSrc());
                        selectedNums++;
                    }
                }
            }
			
			intent.putExtra("selectedNums", selectedNums);
			intent.putExtra("type", book.getType());
			intent.putExtra("category", book.getCategory());
            intent.putExtra("path", book.getPath());
            intent.putExtra("album", book.getLastAlbum());
            intent.putExtra("pos", book.getLastPos());
            intent.putExtra("append", true);

            intent.putExtra("selectPaths", selectedPaths);
            startActivityForResult(intent, resultCode);
        } else {
			AppUtils.showSelectMax(type);
        }
	}

	protected void delPage() {
		// The first album page is the cover and cannot be deleted.
		if(curIndex == 0 && Templates.isAlbum(type)){
			AppUtils.showText(R.string.first_page_cannot_del);
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.system_dialog_title)
				.setMessage(R.string.dialog_del_pic)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						dialog.cancel();
						// curIndex is read when the button is clicked. The base delPageAction
						// returns false, so nothing is deleted or saved unless a subclass
						// overrides it.
						if(delPageAction(curIndex)){
							output();
						}
					}
				})
				.setNegativeButton(R.string.dialog_btn_thanks, null)
				.create().show();
	}
	
	protected boolean delPageAction(int curIndex){
		return false;
	}
	
	/**
	 * Counts pages whose image is non-empty; a null book counts as 0.
	 */
	protected int getBookSize() {
		int size = 0;
		if(book != null){
			for(Pager pager : book.getPagers()){
				if(!TextUtils.isEmpty(pager.getImage())){
					size++;
				}
			}
			return size;
		}
		return size;
	}
	
	/**
	 * Called on the UI thread by PagerTask after the page is cropped and cut, before the book is
	 * saved.
	 */
	protected void afterAddImage(final Pager pager){
	}

	/**
	 * Called on the UI thread by BatchAppendTask with the book's full page list, before the cover
	 * is rendered and the book saved.
	 */
	protected void afterBatchAddImage(ArrayList<Pager> pagers){
	}
	/**
	 * Crops one page's image and cuts its thumbnail in the background, then runs afterAddImage and
	 * saves with a new UUID.
	 */
	final class PagerTask extends AsyncTask<Pager, Integer, Pager>{
		private ProgressDialog waitDialog;
		@Override
		protected void onPreExecute() {
			waitDialog = new ProgressDialog(BuildBasicActivity.this);
			waitDialog.setTitle(R.string.system_dialog_title);
			waitDialog.setMessage(getString(R.string.dialog_wait));
			try {
				waitDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Pager result) {
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}

			afterAddImage(result);
			output();
		}

		@Override
		protected Pager doInBackground(Pager... params) {
			final Pager pager = params[0];

			AppUtils.cropImage(pager, type, categoryId);
			cutImage(book, pager);
			return pager;
		}
	}
	
	/**
	 * Adds the book to the cart. If an id is already cached for this book path and UUID, it copies
	 * that upload task and adds the book without the network. Otherwise it registers the files
	 * with the server and starts the upload service. Results: 200 success, -1 no network or I/O
	 * failure, 600 also logs the user out, other codes show the server message if one was sent.
	 */
	final class FpdIdTask extends AsyncTask<Book, Integer, Integer> {
		private ProgressDialog waitDialog;
		/**
		 * Kept so cancel() can abort the request from the UI thread while it is in flight.
		 */
		private org.apache.http.client.methods.HttpPost request;
		/**
		 * Server message for a non-200 code, shown in onPostExecute.
		 */
		private String msg = null;
		private boolean postFinish;
		
		@Override
		protected void onPreExecute() {
			waitDialog = new ProgressDialog(BuildBasicActivity.this);
			waitDialog.setMessage(getString(R.string.dialog_wait));
			waitDialog.setCanceledOnTouchOutside(false);
			try {
				waitDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			postFinish = false;
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			waitDialog = null;

			// Both buttons save the cover and book with the same UUID and open the main tab, on
			// the works list or the cart. They call the base onBackEvent directly, so this class's
			// onBackEvent does not save and navigate a second time.
			if (result.intValue() == 200) {
				Cart cart = App.getInstance().getCart();
				final int itemSize = cart.getItemsSize();
				
				new AlertDialog.Builder(BuildBasicActivity.this)
						.setTitle("加入购物车成功")
						.setMessage(String.format(
								"现在购物车里一共有%d件印品", itemSize))
						.setPositiveButton("制作其它印品",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										onBookBackEvent();
										Intent intent = new Intent(BuildBasicActivity.this, MainTabActivity_.class);
										intent.putExtra("intent_tag", MyZuopinFragment_.class.getCanonicalName());
										startActivity(intent);
										BuildBasicActivity.super.onBackEvent();
									}
								})
						.setNegativeButton("去结算",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										onBookBackEvent();
										Intent intent = new Intent(BuildBasicActivity.this, MainTabActivity_.class);
										intent.putExtra("intent_tag", CartFragment_.class.getCanonicalName());
										startActivity(intent);
										BuildBasicActivity.super.onBackEvent();
									}
								}).create().show();
				
			} else if(result.intValue() == -1){
				AppUtils.showText(R.string.network_available);
			} else {
				if(result.intValue() == 600){
					App app = App.getInstance();
					app.removeUser();
				}
				if(msg != null) AppUtils.showText(msg);
			}

			// Set last, so print creates a new task only after this one has fully reported.
			postFinish = true;
		}
		
		public boolean isPostFinish() {
			return postFinish;
		}

		/**
		 * Aborts the HTTP request, then cancels with interruption. A cancelled AsyncTask skips
		 * onPostExecute, so postFinish stays false.
		 */
		public void cancel(){
			if(request != null && !request.isAborted()){
				request.abort();
			}
			request = null;
			
			cancel(true);
		}

		@Override
		protected Integer doInBackground(Book... params) {
			int code = 0;
			final Book book	= params[0];
			final String bookPath = book.getPath();
			// The cached lookup is keyed by book path and UUID; a UUID changed by output() misses
			// the cache.
			final String fpdId = UploadLogService.getCacheFpdId(bookPath, book.getUuid());
			if(fpdId != null) {
				UploadLogService.copyTask(bookPath, book.getUuid(), fpdId, 0);
				final Cart cart = App.getInstance().getCart();
				cart.addBook(book);
				code = 200;
			} else {
				final boolean isVaild = NetworkUtils.isNetworkAvailable(BuildBasicActivity.this);
				if(!isVaild) {
					code = -1;
					return code;
				}
				// If the book folder does not exist, the code stays 0 with no message, so
				// onPostExecute shows nothing.
				File path = new File(bookPath);
				if(path.exists()){
					ArrayList<NameValuePair> params2 = new ArrayList<NameValuePair>();
					final User user = App.getInstance().getUser_2();
					// The "fileNames" key is repeated once per file: description.js, cover and
					// book.xml first, then the name of each page image that exists on disk.
					params2.add(new BasicNameValuePair("userId", user.getUserId()));
					params2.add(new BasicNameValuePair("upwd", user.getAuthorizedCode()));

					params2.add(new BasicNameValuePair("keyId", book.keyId()));

					File description = new File(path, "description.js");
					params2.add(new BasicNameValuePair("fileNames", description.getName()));

					File cover = new File(path, "cover");
					params2.add(new BasicNameValuePair("fileNames", cover.getName()));

					File template = new File(path, "book.xml");
					params2.add(new BasicNameValuePair("fileNames", template.getName()));
			
					for (Pager p : book.getPagers()) {
						final String src = p.getImage();
						File file = new File(src);
						if (file.exists()) {
							params2.add(new BasicNameValuePair("fileNames", file.getName()));
						}
					}

					request = new org.apache.http.client.methods.HttpPost("https://www.printshop.example/m/file/pd/add");
					String response = null;

					try {
						response = HttpClientConnect.doPost(request, params2);
					} catch (IOException e) {
						e.printStackTrace();
						return -1;
					}
			
					if(response != null){
						try {
							final JSONObject json = new JSONObject(response);
							// A missing "code" counts as 0; a JSON error also gives 0.
							code = json.isNull("code") ? 0 : json.getInt("code");
							if(code == 200){
								final String id = json.getString("fpdId");
			
								//启动后台传输服务
								Intent intent	= new Intent(BuildBasicActivity.this, UploadService.class);
								intent.putExtra("type", UploadManager.ADD);
								intent.putExtra("fpd_id", id);
								intent.putExtra("book_path", bookPath);
								intent.putExtra("show", 0);
								startService(intent);
			
								Cart cart = App.getInstance().getCart();
								cart.addBook(book);
							} else if(!json.isNull("msg")) {
								msg = json.getString("msg");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							code = 0;
						}
					}
				}
			}
			return code;
		}

	}
	
	/**
	 * Places picked images into the book. It first fills existing empty pages in page order, then
	 * appends new pages for any images left, with templates taken in a cycle from those already
	 * used. Progress is the share of images placed, and afterBatchAddImage, coverImage and output
	 * follow on the UI thread.
	 */
	private final class BatchAppendTask extends AsyncTask<ArrayList<MediaImage>, Integer, ArrayList<Pager>> {
		private ProgressBar progress;
		private TextView label;
		private Dialog appendDialog;
		@Override
		protected void onPreExecute() {
			View view = getLayoutInflater().inflate(R.layout.progress, null);
			progress = (ProgressBar) view.findViewById(R.id.progress);
			label	 = (TextView) view.findViewById(R.id.label);
			appendDialog = new AlertDialog.Builder(BuildBasicActivity.this).setTitle(R.string.dialog_build_book)//
					.setView(view)//
					.create();
			appendDialog.setCancelable(false);
			appendDialog.setCanceledOnTouchOutside(false);
			try {
				appendDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Pager> result) {
			if(appendDialog != null && appendDialog.isShowing()){
				try {
					appendDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			appendDialog = null;

			afterBatchAddImage(result);
			coverImage();
			output();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int pro = values[0];
			if(appendDialog != null && appendDialog.isShowing()){
				progress.setProgress(pro);
				label.setText(pro + "%");
			}
		}

        /**
         * `pageIndex` is zero-based; the page number is one-based, so index 4 becomes page 5.
         */
        private Pager createPager(String bookPath, int pageIndex){
            Pager pager = new Pager();
            pager.setPage(pageIndex + 1);
            pager.setBookPath(bookPath);
            return pager;
        }

        /**
         * The source is the image's data path, or else the path queried from the media store by
         * its id. The image is cropped to the template, with the photo's orientation, only when a
         * source was found and the template is not auto.
         */
        private void cropMedia(Pager pager, MediaImage mediaImage){
            if(mediaImage.getData() != null && !mediaImage.getData().equals("")) {
                pager.setSrc(mediaImage.getData());
            } else {
                pager.setSrc(BitmapUtils.queryImagePathById(BuildBasicActivity.this, mediaImage.getId()));
            }
            if(pager.getSrc() != null && !pager.getSrc().equals("")) {
                Template template	= Templates.get(type, categoryId)
                        .getTemplate(pager.getPage() - 1, pager.getTemplate());
                if(!template.auto) {
                    float degree = AppUtils.getOrientation(pager.getSrc());
                    AppUtils.cropImage(pager, template, degree);
                }
            }
        }

		@Override
		protected ArrayList<Pager> doInBackground(ArrayList<MediaImage>... params) {
			ArrayList<MediaImage> mediaImages = params[0];
			Iterator<MediaImage> iterator = mediaImages.iterator();
			int total = mediaImages.size();
			int current = 1;
            boolean isNewAdd = false;

            // Distinct template ids in page order. Page 1 is skipped for calendars and albums, as
            // it is the cover, but is included for other types.
            ArrayList<Integer> templateIds = new ArrayList<Integer>();
            ArrayList<Pager> pagers = book.getPagers();
			for(Pager page : pagers){
                if(!templateIds.contains(page.getTemplate())){
                    if(page.getPage() == 1 && !Templates.isCalendar(type) && !Templates.isAlbum(type)) {
                        templateIds.add(page.getTemplate());
                    } else if(page.getPage() != 1) {
                        templateIds.add(page.getTemplate());
                    }
                }

				// Empty pages take the next picked image in order, until the images run out.
				if(page != null && TextUtils.isEmpty(page.getImage())){
					if(iterator.hasNext()){
                        MediaImage mediaImage = iterator.next();
                        if(mediaImage != null) {
							cropMedia(page, mediaImage);
                            cutImage(book, page);

                            // Only the first image placed in this run is flagged as newly added.
                            if(!isNewAdd) {
                                isNewAdd = true;
                                page.setNewAddImage(isNewAdd);
                            }
                            // `current` starts at 1, so 3 images publish 33, 66 and 100.
                            publishProgress((int) ((float) current++ / total * 100));
                        }
					}
				}
			}

            int position = 0;
            String bookPath = book.getPath();
            int size = book.size();
            // For album and calendar types the first new page starts one position lower than the
            // page count, after the cover at 0. For other types it starts at the page count.
            if(Templates.isCalendar(type) || Templates.isAlbum(type)) {
                // Examples: 5 pages gives position 4 and 0 or 1 pages gives 1; other types with 5
                // pages start at 5.
                position = Math.max(size - 1, 1);
            } else {
                position = size;
            }

            // A book with no page to take templates from cycles through the shown templates.
            if (templateIds.isEmpty()) {
                for (Template template : Templates.get(type, categoryId).getShowTemplate()) {
                    templateIds.add(template.id);
                }
            }
            // Each new page takes templateIds[position % modSize]. Example: ids [a, b, c] and
            // position 4 gives 4 % 3 = 1, so b; below modSize the index is the position itself,
            // which gives the same value.
            int modSize = templateIds.size();

            while(iterator.hasNext()) {
                MediaImage mediaImage = iterator.next();
                Pager pager = createPager(bookPath, position);

                if (position >= modSize) {
                    int mod = position % modSize;
                    pager.setTemplate(templateIds.get(mod));
                } else {
                    pager.setTemplate(templateIds.get(position));
                }
                position++;

                cropMedia(pager, mediaImage);
                cutImage(book, pager);

                if(!isNewAdd) {
                    isNewAdd = true;
                    pager.setNewAddImage(isNewAdd);
                }

                // New pages are appended to the book's live list from this background thread, with
                // their number set from the position.
                book.add(pager);
                publishProgress((int) ((float) current++ / total * 100));
            }
			//清除数据, 释放内存
            mediaImages.clear();
            templateIds.clear();

			// The book's own list, now including the appended pages, is what afterBatchAddImage
			// receives.
			return book.getPagers();
		}
	}
}
