/*
 * Lists the device's photo folders, grouped from media store rows, lets the user open one in a
 * single- or multi-select picker, and turns the picked images into a new book or calendar, or into
 * pages appended to an existing one. init sets the title and the selection limits (needNums, min,
 * max), then either jumps straight into a picker for a cached album or reads the media store on a
 * background thread and shows each folder through AlbumAdapter. The picker answers through
 * onActivityResult with request code 1, which routes to buildBook or AppendAsyncTask; these
 * BuildAsyncTask subclasses create Pager objects off the UI thread while a dialog shows percent
 * progress. The static SelectedImages list feeds the bottom strip of thumbnails, which onStart
 * rebuilds, and back navigation clears it. The refresh menu item starts a media rescan, and
 * MediaScannerReceiver reloads the folders when that scan finishes.
 */
package cn.valtafen.build.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.AlbumDir;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.MediaImage;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.SelectedImages;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.image.AsyncImageLoader;
import cn.valtafen.image.ImageLoader;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.CopyAssetsCallBack;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.IOUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

/**
 * 相册目录
 */
@EActivity(R.layout.build_album)
public class AlbumActivity extends BaseActivity_ implements ImageLoader.ImageLoadListener {

	public static final String ACTION_FLAG = "action";

	/**
	 * createIntent opens SingleSelectActivity_ only for ACTION_SINGLE; any other value, including
	 * a null action, opens the multi-select picker.
	 */
	public static final String ACTION_SINGLE = "action_S";

	public static final String ACTION_MULITI = "action_m";

	/**
	 * Extras are injected from the launching intent; album is the cache key of a folder to open
	 * directly, and path is the existing book folder that AppendAsyncTask writes pages for.
	 */
	@Extra("album")
	String album;
	@Extra("path")
	String path;
	@Extra("action")
	String action;
	@Extra("append")
	boolean append;

	/**
	 * Count of images the target already holds; it lowers max in nums and shifts template indexes
	 * in getAdaptationTemplate.
	 */
	@Extra("selectedNums")
	int selectedNums;

	/**
	 * Counted only for calendars by checkTempateNums, as the number of non-auto templates in the
	 * category; it stays 0 for other types, and nums then falls back to App's limits.
	 */
	int needNums;

	@Extra("selectPaths")
	ArrayList<String> selectPaths;

	@ViewById(R.id.list)
	ListView list;

	@ViewById(R.id.bottom)
	RelativeLayout bottom;

	@ViewById(R.id.nums_tips)
	TextView numsTips;

	@ViewById(R.id.selected_scoller)
	HorizontalScrollView selectedScoller;

	@ViewById(R.id.selected)
	LinearLayout selected;

	/**
	 * A type of -1 skips template loading in init.
	 */
	@Extra("type")
	int type;

	@Extra("category")
	int category;

	/**
	 * Row count from the previous loadMedia; 0 means nothing has been loaded yet, so no change
	 * toast is shown.
	 */
	private int totalCount;

	private ProgressDialog waitDialog;

	/**
	 * Wraps a folder's picture count in parentheses, so 12 is shown as "(12)".
	 */
	private String numsFormat = "(%s)";

	/**
	 * Registered only while a menu refresh is pending; it is unregistered when the scan finishes,
	 * on the next refresh, or in onDestroy.
	 */
	private MediaScannerReceiver receiver;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// type and category are saved under their own keys and read back in
		// onRestoreInstanceState, which overwrites the injected extras.
		outState.putInt("sType", type);
		outState.putInt("sCategory", category);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		type = savedInstanceState.getInt("sType");
		category = savedInstanceState.getInt("sCategory");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilds the strip of selected thumbnails from SelectedImages each time the activity
		// becomes visible, so selections made in the pickers appear here. It is posted 50 ms later
		// and does nothing while the selected view is unbound.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (selected != null) {
					selected.removeAllViews();
					ArrayList<MediaImage> mediaImages = SelectedImages.getMediaImages();
					setTipsText();
					if (!SelectedImages.isEmpty()) {
						bottom.setVisibility(View.VISIBLE);
						for (MediaImage mediaImage : mediaImages) {
							insertView(mediaImage);
						}
						// lastSelectPos comes back from request code 2 and starts at 0 as a field
						// default. The offset centres that item: with a width of 100 and a spacing
						// of 15 px, position 3 scrolls to 115*3-50 = 295.
						if (lastSelectPos != -1) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									int width = getResources().getDimensionPixelSize(R.dimen.media_selected_image_width);
									selectedScoller.scrollTo((width + DensityUtil.px(10)) * lastSelectPos - width / 2, 0);
								}
							}, 1200);
						}
					} else {
						bottom.setVisibility(View.GONE);
					}
				}
			}
		}, 50);
	}

	@Override
	protected void onBackEvent() {
		// Clearing the shared selection on back means the next visit starts with an empty strip.
		if (!SelectedImages.isEmpty()) {
			SelectedImages.clear();
		}
		super.onBackEvent();
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before super.onDestroy. mHandler is nulled afterwards so
		// handleImageLoaded stops posting updates to this destroyed activity.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		receiver = null;
		super.onDestroy();
		if (albumAdapter != null) {
			albumAdapter.setList(null);
		}
		albumAdapter = null;
		if (imageLoader != null) {
			imageLoader.clear();
		}
		imageLoader = null;
		mHandler = null;
	}

	@AfterViews
	void init() {
		ImageView close = new ImageView(getApplicationContext());
		close.setImageResource(cn.valtafen.R.drawable.tz_dingbutonglan_huisebeijing_guanbi);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackEvent();
			}
		});
		addNextClick(close);
		// The folder list loads thumbnails at a quarter of the screen width; the selected strip
		// uses the separate 160x160 mImageLoader created at the end of init.
		int width = App.getInstance().screenWidth / 4;
		imageLoader = new AsyncImageLoader(width, width);
		albumAdapter = new AlbumAdapter();
		list.setAdapter(albumAdapter);
		if (type != -1) {
			Templates t = Templates.get(type, category);
			ArrayList<Template> templates = t.getAllTemplate();
			// When no templates exist on disk, handleNoTemplate copies them from assets on another
			// thread, and needNums is counted only after that copy finishes.
			if (templates == null || templates.isEmpty()) {
				handleNoTemplate();
			} else {
				checkTempateNums(templates);
			}
		}
		String titleName = null;
		// The type predicates are checked first, so the switch runs only for types that none of
		// them match. For a calendar with needNums 12 and selectedNums 2, the title asks for 10
		// photos.
		if (Templates.isAlbum(type)) {
			titleName = "选择照片开始做相册";
		} else if (Templates.isCalendar(type)) {
			if (action != null && action.equals(ACTION_SINGLE)) {
				titleName = "选择照片做台历";
			} else {
				titleName = "选择" + (needNums - selectedNums) + "张照片做台历";
			}
		} else if (Templates.isLomo(type)) {
			titleName = "选择lomo卡照片";
		} else if (Templates.isCard(type)) {
			titleName = "选择明信片照片";
		} else if (Templates.isPoster(type)) {
			titleName = "选择海报照片";
		} else {
			switch (type) {
			case Templates.TYPE_CARD:
				titleName = "选择明信片照片";
				break;
			case Templates.TYPE_POSTER:
				titleName = "选择海报照片";
				break;
			case Templates.TYPE_YEAR_CALENDAR:
				titleName = "选择年历照片";
				break;
			case Templates.TYPE_PIC:
				titleName = "选择要印刷的照片";
				break;
			default:
				titleName = getString(R.string.title_media);
				break;
			}
		}
		setTitleName(titleName);
		// nums has to run after checkTempateNums because it reads needNums.
		nums();
		// If a cached folder file exists under /cache/thumbnails, the scan is skipped and the
		// picker opens at once with request code 1. A cancel with no data later triggers
		// loadMedia, because the list is still empty.
		if (album != null) {// 有指定目录
			File xmlFile = IOUtils.createFile("/cache/thumbnails", album);
			if (xmlFile.exists()) {// 文件存在
				Intent intent = createIntent();
				if (intent != null) {
					intent.putExtras(getIntent());
					if (Templates.isCalendar(type)) {// 台历
						intent.putExtra("needNums", needNums);
					}
					startActivityForResult(intent, 1);
				}
			} else {
				loadMedia();
			}
		} else {
			loadMedia();
		}

		// The strip loader, click listener and thumbnail sizes are set here and then used by
		// insertView and handleImageLoaded.
		mImageLoader = new ImageLoader(this, 160, 160);
		mImageLoader.start();
		mHandler = new Handler();
		selectedOnClickListener = new SelectedOnClickListener();
		mImageThumbWidth = getResources().getDimensionPixelSize(R.dimen.media_selected_image_width);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.media_selected_image_thumbnail_spacing);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is a picker result, and request code 2 returns from SelectImageActivity_
		// with the strip position. Any other request code with RESULT_OK finishes the activity.
		if (resultCode == RESULT_OK) {// 成功
			if (requestCode == 1) {
				// The folder list and its bitmap cache are released before the build starts.
				if (albumAdapter != null) {
					albumAdapter.setList(null);
				}
				if (imageLoader != null) {
					imageLoader.clear();
				}
				// Appending to a TYPE_PIC book builds the new pages here; for every other type,
				// the picker's data goes back unchanged to the caller.
				if (append) {// 追加
					if (type == Templates.TYPE_PIC) {
						ArrayList<MediaImage> mediaImages = (ArrayList<MediaImage>) data.getSerializableExtra("selectedImages");
						if (mediaImages != null && !mediaImages.isEmpty()) {
							new AppendAsyncTask(type, path, data).execute(mediaImages);
						}
					} else {
						setResult(RESULT_OK, data);
						finish();
					}
				} else {// 新增
					if (type == Templates.TYPE_PIC) {
						buildBook(data);
					} else {
						setResult(RESULT_OK, data);
						finish();
					}
				}
			} else if (requestCode == 2) {
				if (data != null) {
					lastSelectPos = data.getIntExtra("lastSelectPos", -1);
				}
			} else {// 未处理
				finish();
			}
		} else if (resultCode == RESULT_CANCELED) {// 取消
			if (requestCode == 1) {
				// No data means the user backed out of the picker. After a cached-album jump the
				// list was never filled, so the folders are loaded now. An exit flag is passed on
				// to this activity's caller 50 ms later.
				if (data == null) {
					if (albumAdapter.getCount() == 0) {
						loadMedia();
					}
				} else {
					final boolean exit = data.getBooleanExtra("exit", false);
					if (exit)
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								setResult(RESULT_CANCELED, new Intent().putExtra("exit", exit));
								onBackEvent();
							}
						}, 50);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, "刷新");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
			receiver = null;
			App.getInstance().refreshMedia = true;
			IntentFilter intentfilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
			intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			intentfilter.addDataScheme("file");
			receiver = new MediaScannerReceiver();
			registerReceiver(receiver, intentfilter);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
			list.setSelection(0);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Creates a new Book for the current type and category, named after the category when one can
	 * be read, and records the album and the picker's last position. A calendar is built only when
	 * exactly needNums images came back; with needNums 12 and 11 images, only a message is shown.
	 */
	void buildBook(Intent data) {
		String album = data.getStringExtra("album");
		ArrayList<MediaImage> mediaImages = (ArrayList<MediaImage>) data.getSerializableExtra("selectedImages");
		Book book = new Book();
		book.setType(type);
		book.setCategory(category);
		Category mCategory = AppUtils.readCategory(type, category);
		if (mCategory != null) {
			book.setBookName(mCategory.getName());
		}
		String buildPath = book.buildPath();// 创建
		Log.d("BUILD", "create book: " + buildPath);
		book.setPath(buildPath);
		Log.d("BUILD", "book path: " + book.getPath());
		book.setLastAlbum(album);
		book.setLastPos(data.getIntExtra("lastPos", 0));
		if (Templates.isCalendar(type)) {
			int mediaImageSize = mediaImages.size();
			if (mediaImageSize != needNums) {
				AppUtils.showText("照片数量和模板数量不对应");
			} else {
				new BuildCalendarAsyncTask(book).execute(mediaImages);
			}
		} else {
			new BuildBookAsyncTask(book).execute(mediaImages);
		}
	}

	/**
	 * Adds to needNums without resetting it, so each call counts the matching non-auto templates
	 * again. Types other than calendars leave it unchanged.
	 */
	private void checkTempateNums(ArrayList<Template> templates) {
		if (Templates.isCalendar(type)) {
			for (Iterator<Template> iterator = templates.iterator(); iterator.hasNext();) {
				Template template = iterator.next();
				if (template.category == category && !template.auto) {
					needNums++;
				}
			}
		}
	}

	/**
	 * A null action becomes "" first. Both branches return a new Intent, so the callers' null
	 * checks always pass.
	 */
	private Intent createIntent() {
		if (action == null) {
			action = "";
		}
		Intent intent;
		if (action.equals(ACTION_SINGLE)) {
			intent = new Intent(this, SingleSelectActivity_.class);
		} else {
			intent = new Intent(this, MultiSelectActivity_.class);
		}
		return intent;
	}

	private void handleNoTemplate() {
		// A modal progress dialog blocks the screen while template assets under "build/" plus the
		// fixed type are copied on a new thread. Both callbacks dismiss the dialog, and their UI
		// work runs through runOnUiThread.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("初始化模板数据...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Resources resources = getResources();
				AppUtils.copyAssets(resources, "build/" + Templates.fixType(type), true, new CopyAssetsCallBack() {

					@Override
					public void onFinish() {
						progressDialog.dismiss();
						// needNums is recounted from the templates copied out of the assets, and
						// the title and limits that init computed without them follow it.
						Templates t = Templates.get(type, category);
						final ArrayList<Template> templates = t.getShowTemplate();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								checkTempateNums(templates);
								if (Templates.isCalendar(type) && !ACTION_SINGLE.equals(action)) {
									setTitleName("选择" + (needNums - selectedNums) + "张照片做台历");
								}
								nums();
							}
						});
					}

					@Override
					public void onError(Exception e) {
						progressDialog.dismiss();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppUtils.showText("没有相应的模板！");
							}
						});
					}
				});
			}
		}).start();
	}

	/**
	 * Closes the loading dialog and opens AlbumViewActivity_ for album types or
	 * PicPreviewActivity_ otherwise. This activity then finishes so that back does not return to
	 * the folder list.
	 */
	void startBuildBook() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.cancel();
		}
		waitDialog = null;
		Intent intent;
		if (Templates.isAlbum(type)) {
			intent = new Intent(this, AlbumViewActivity_.class);
		} else {
			intent = new Intent(this, PicPreviewActivity_.class);
		}
		startActivity(intent);
		finish();
	}

	@ItemClick(R.id.list)
	void list(int position) {
		AlbumDir albumDir = (AlbumDir) albumAdapter.getItem(position);
		if (albumDir != null) {
			Intent intent = createIntent();
			if (intent != null) {
				intent.putExtras(getIntent());
				if (Templates.isCalendar(type)) {// 台历
					intent.putExtra("needNums", needNums);
				}
				intent.putExtra("path", albumDir.path);
				intent.putExtra("album", albumDir.file);
				intent.putExtra("click", true);
				startActivityForResult(intent, 1);
			}
		}
	}

	void loadMedia() {
		// The query runs on the calling thread, and a null cursor is treated as unreadable
		// storage, so the activity finishes. On a reload, the row count is compared with the last
		// one: 120 before and 125 now shows "added 5", and 118 shows "deleted 2".
		Cursor cursor = BitmapUtils.queryImages(this);
		if (cursor == null) {
			closeDialog(null);
			loadError();
		} else {
			if (totalCount != 0) {
				int offset = cursor.getCount() - totalCount;
				if (offset > 0) {
					Toast.makeText(getApplicationContext(), "照片添加：" + offset, Toast.LENGTH_SHORT).show();
				} else if (offset < 0) {
					Toast.makeText(getApplicationContext(), "照片删除：" + Math.abs(offset), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "没有发现新文件", Toast.LENGTH_SHORT).show();
				}
			}
			totalCount = cursor.getCount();
			loadMedia(cursor);
		}
	}

	@Background
	void loadMedia(Cursor cursor) {
		showDialog();
		Log.d("IMAGE", "MediaImage load from Cursor!");
		ArrayList<AlbumDir> albumDirs = new ArrayList<AlbumDir>();
		try {
			while (cursor.moveToNext()) {
				int colid = cursor.getColumnIndexOrThrow(Media._ID);
				int coldt = cursor.getColumnIndexOrThrow(Media.DATA);
				int coldd = cursor.getColumnIndexOrThrow(Media.DATE_ADDED);
				Integer id = cursor.getInt(colid);
				String data = cursor.getString(coldt);
				long date = cursor.getLong(coldd);
				MediaImage mediaImage = new MediaImage();
				mediaImage.setId(id);
				mediaImage.setData(data);
				mediaImage.setDate(date * 1000);
				String fullName = mediaImage.getTag();
				// Paths with a "/." segment after index 0 are skipped, and so are paths with no
				// slash past the first character. For "/sdcard/DCIM/Camera/a.jpg", path becomes
				// "/sdcard/DCIM/Camera", which is then matched or added.
				if (fullName != null && fullName.indexOf("/.") <= 0 && fullName.lastIndexOf("/") >= 1) {
					String path = fullName.substring(0, fullName.lastIndexOf("/"));
					if (path != null) {
						AlbumDir parentDir = getParnet(albumDirs, path);
						if (parentDir == null) {
							parentDir = new AlbumDir();
							// A name-based UUID of the path bytes gives the same key on every
							// scan; it names the cache file that init looks for.
							parentDir.file = UUID.nameUUIDFromBytes(path.getBytes()).toString();
							parentDir.path = path;
							parentDir.firstPic = fullName;
							// The folder name is the text after the last slash, so
							// "/sdcard/DCIM/Camera" is shown as "Camera"; a path with no slash
							// becomes "/".
							int lastIndexOf = path.lastIndexOf("/");
							if (lastIndexOf < 0) {
								path = "/";
							} else if (path.length() != 0) {
								path = path.substring(lastIndexOf + 1);
							}
							parentDir.folderName = path;
							parentDir.picNum = 1;
							parentDir.addImage(mediaImage);
							albumDirs.add(parentDir);
						} else {
							parentDir.picNum++;
							parentDir.addImage(mediaImage);
						}
					}
				}
			}
			cursor.close();
		} catch (Exception e) {
			// A failure while reading writes its stack trace to a log file named from the thread
			// name plus the current milliseconds. The folders collected before the failure are
			// still shown.
			File file = IOUtils.getFileByPath("/exception", (Thread.currentThread().getName() + System.currentTimeMillis()), ".log");
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(file);
				e.printStackTrace(writer);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}
		if (!albumDirs.isEmpty()) {
			// Only after a menu refresh is each folder written to /cache/thumbnails under its UUID
			// key. The flag is then reset, so only the first load after a refresh rewrites the
			// files.
			boolean refresh = App.getInstance().refreshMedia;
			if (refresh) {
				App.getInstance().refreshMedia = false;
				ArrayList<AlbumDir> copy = new ArrayList<AlbumDir>(albumDirs);
				for (AlbumDir albumDir : copy) {
					AppUtils.output(IOUtils.createFile("/cache/thumbnails", albumDir.file), albumDir);
				}
				copy.clear();
			}
		}
		// On the UI thread, closeDialog hides the loading dialog; an empty result leaves the
		// adapter's current list in place.
		closeDialog(albumDirs);
	}

	void loadError() {
		AppUtils.showText("SD卡加载异常！");
		finish();
	}

	void updateAlbum(ArrayList<AlbumDir> albumDirs) {
		if (albumAdapter != null) {
			albumAdapter.setList(albumDirs);
		}
	}

	@UiThread
	void showDialog() {
		// Creates and shows the dialog only when none exists; closeDialog and startBuildBook set
		// the field back to null. A failing show is printed and ignored.
		if (waitDialog == null) {
			waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(getString(R.string.dialog_loading_album));
			waitDialog.setCanceledOnTouchOutside(false);
			try {
				waitDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@UiThread
	void closeDialog(ArrayList<AlbumDir> albumDirs) {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.cancel();
		}
		waitDialog = null;
		if (albumDirs != null && !albumDirs.isEmpty()) {
			updateAlbum(albumDirs);
		}
	}

	/**
	 * A case-insensitive linear search, so "/sdcard/DCIM" and "/SDCard/dcim" share the first entry
	 * found. Each row scans every folder collected so far.
	 */
	private AlbumDir getParnet(ArrayList<AlbumDir> albumDirs, String path) {
		AlbumDir albumDir = null;
		String pathTmp = path.toLowerCase();
		for (AlbumDir albumDirTmp : albumDirs) {
			if (albumDirTmp.path.toLowerCase().equals(pathTmp)) {
				albumDir = albumDirTmp;
				break;
			}
		}
		return albumDir;
	}

	/**
	 * Called from getView only when check is set, and it clears the flag, so a folder is checked
	 * at most once. If the number of files with image extensions (jpg, jpeg, gif, bmp, png, any
	 * case) differs from imageList, the list is rebuilt in reverse File order with lastModified
	 * dates. A missing or unlistable folder keeps its old count.
	 */
	private int checkDir(AlbumDir albumDir) {
		int picNum = 0;
		albumDir.check = false;
		if (albumDir.imageList == null) {
			picNum = albumDir.picNum;
		} else {
			int size = albumDir.imageList.size();
			File folder = new File(albumDir.path);
			if (folder.exists()) {
				File[] files = folder.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.getName().matches("(?i).+?\\.(jpg|jpeg|gif|bmp|png)");
					}
				});
				if (files != null) {
					int fileSize = files.length;
					if (size != fileSize) {
						albumDir.imageList.clear();
						Arrays.sort(files, Collections.reverseOrder());
						for (File file : files) {
							MediaImage mediaImage = new MediaImage();
							mediaImage.setData(file.getAbsolutePath());
							mediaImage.setDate(file.lastModified());
							albumDir.imageList.add(mediaImage);
						}
						albumDir.picNum = albumDir.imageList.size();
					}
				}
			}
			picNum = albumDir.picNum;
		}
		return picNum;
	}

	private AlbumAdapter albumAdapter;

	private int lastSelectPos;

	/**
	 * Backs the folder ListView; a null list gives a count of 0 and null items, and setList(null)
	 * is how the list is emptied.
	 */
	class AlbumAdapter extends BaseAdapter {
		private ArrayList<AlbumDir> albumDirs = null;

		public void setList(ArrayList<AlbumDir> albumDirs) {
			this.albumDirs = albumDirs;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return albumDirs == null ? 0 : albumDirs.size();
		}

		@Override
		public Object getItem(int position) {
			return albumDirs == null ? null : albumDirs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_album_dir, null);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.nums = (TextView) convertView.findViewById(R.id.nums);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AlbumDir albumDir = (AlbumDir) getItem(position);
			if (albumDir != null) {
				holder.name.setText(albumDir.folderName);
				// A folder may be rechecked here on the UI thread, and the result updates the
				// shown count.
				if (albumDir.check) {
					albumDir.picNum = checkDir(albumDir);
				}
				holder.nums.setText(String.format(numsFormat, albumDir.picNum));
				// The row's ImageView is tagged with the first picture's path so imageCallBack can
				// find it later. Its bitmap is cleared first so a recycled row does not show the
				// previous folder's thumbnail; a bitmap that loadBitmap returns is shown at once.
				holder.thumbnail.setTag(albumDir.firstPic);
				holder.thumbnail.setImageBitmap(null);
				Bitmap bm = imageLoader.loadBitmap(albumDir.firstPic, imageCallBack);
				if (bm != null) {
					holder.thumbnail.setImageBitmap(bm);
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView thumbnail;
			TextView name;
			TextView nums;
		}

	}

	private AsyncImageLoader imageLoader;

	/**
	 * Finds the row by its path tag. If the row was recycled for another folder, the tag no longer
	 * matches, no view is found and the bitmap is not set.
	 */
	AsyncImageLoader.ImageCallback imageCallBack = new AsyncImageLoader.ImageCallback() {
		@Override
		public void imageLoader(Bitmap bm, int what, String imageUrl) {
			ImageView view = (ImageView) list.findViewWithTag(imageUrl);
			if (view != null) {
				view.setImageBitmap(bm);
			}
		}
	};

	/**
	 * Builds pages for an existing book without touching a Book object. The pagers, album and
	 * lastPos go back to the caller as result extras, and the activity then finishes.
	 */
	final class AppendAsyncTask extends BuildAsyncTask {

		private ArrayList<Pager> pagers = null;
		/**
		 * Shadows the activity's type with the value passed in, which createPager receives as its
		 * type argument.
		 */
		private int type;

		private String bookPath;

		private String album;

		private int lastPos;

		AppendAsyncTask(int type, String bookPath, Intent data) {
			pagers = new ArrayList<Pager>();
			this.type = type;
			this.bookPath = bookPath;
			album = data.getStringExtra("album");
			lastPos = data.getIntExtra("lastPos", 0);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			setResult(RESULT_OK, new Intent().putExtra("pagers", pagers).putExtra("album", this.album).putExtra("lastPos", this.lastPos));
			finish();
		}

		@Override
		protected Integer doInBackground(ArrayList<MediaImage>... params) {
			ArrayList<MediaImage> mediaImages = params[0];
			for (int i = 0, size = mediaImages.size(); i < size; i++) {
				MediaImage mediaImage = mediaImages.get(i);
				Pager pager = createPager(mediaImage, bookPath, i, type);
				if (pager != null) {
					pagers.add(pager);
				}
				// Percent done by whole images: with 4 images, the steps are 25, 50, 75 and 100.
				// Pages whose image came out null are skipped but still counted.
				publishProgress((i + 1) * 100 / size);
			}
			return 200;
		}

	}

	/**
	 * Adds each created page to the Book. It then writes book.xml into the book folder and through
	 * outputXML, deletes /cache/images.xml if present, and hands off to startBuildBook.
	 */
	class BuildBookAsyncTask extends BuildAsyncTask {

		protected Book book;

		protected int type;

		protected String bookPath;

		BuildBookAsyncTask(Book book) {
			this.book = book;
			this.type = this.book.getType();
			this.bookPath = book.getPath();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			AppUtils.output(new File(book.getPath(), "book.xml"), book);
			AppUtils.outputXML("book.xml", book, false);
			File xml = IOUtils.createFile("/cache", "images.xml");
			if (xml.exists()) {
				xml.delete();
			}
			startBuildBook();
		}

		@Override
		protected Integer doInBackground(ArrayList<MediaImage>... params) {
			ArrayList<MediaImage> mediaImages = params[0];
			for (int i = 0, size = mediaImages.size(); i < size; i++) {
				MediaImage mediaImage = mediaImages.get(i);
				Pager pager = createPager(mediaImage, bookPath, i, type);
				if (pager != null) {
					book.add(pager);
				}
				publishProgress((i + 1) * 100 / size);
			}
			return 200;
		}

	}

	class BuildCalendarAsyncTask extends BuildBookAsyncTask {

		/**
		 * Progress is measured against 13 steps, so after 6 pages the bar shows 6*100/13 = 46.
		 */
		final int calendarSize = 13;

		BuildCalendarAsyncTask(Book book) {
			super(book);
		}

		@Override
		protected Integer doInBackground(ArrayList<MediaImage>... params) {
			ArrayList<MediaImage> mediaImages = params[0];
			ArrayList<Template> templates = Templates.get(type, category).getShowTemplate();
			Iterator<Template> iterator = templates.iterator();
			ArrayList<Pager> pagers = new ArrayList<Pager>();
			int index = 0;
			while (iterator.hasNext()) {
				Template template = iterator.next();
				if (template.category == category && !template.auto) {// 自定义
					Pager pager = new Pager();
					pager.setPage(index + 1);
					pager.setBookPath(bookPath);
					pager.setTemplate(template.id);
					pagers.add(pager);
				}
				index++;
			}
			int progress = 0;
			Iterator<Pager> iteratorPager = pagers.iterator();
			Iterator<MediaImage> iteratorImage = mediaImages.iterator();
			// Pagers and images are paired in order until either runs out. When an image has no
			// resolvable path, that pager is used up without an image and is not added to the
			// book.
			while (iteratorPager.hasNext() && iteratorImage.hasNext()) {
				Pager pager = iteratorPager.next();
				MediaImage mediaImage = iteratorImage.next();
				Template template = Templates.get(type, category).getTemplate(pager.getTemplate());
				String data = mediaImage.getData();
				if (data == null || data.equals("")) {
					data = BitmapUtils.queryImagePathById(AlbumActivity.this, mediaImage.getId());
				}
				if (data != null && !data.equals("")) {
					pager.setSrc(data);
					float rotate = AppUtils.getOrientation(pager.getSrc());
					AppUtils.cropImage(pager, template, rotate);
					book.add(pager);
					progress++;
					publishProgress(progress * 100 / calendarSize);
				}
			}
			// Auto templates get a page generated from the book so far. index stays 0, so each one
			// is inserted at the front: auto templates A then B end up as B, A, followed by the
			// photo pages.
			index = 0;
			iterator = templates.iterator();
			while (iterator.hasNext()) {
				Template template = iterator.next();
				if (template.category == category && template.auto) {
					Pager pager = new Pager();
					pager.setPage(1);
					pager.setBookPath(bookPath);
					pager.setTemplate(template.id);
					String imagePath = AppUtils.createAutoTempate(template, book);
					if (imagePath != null) {
						pager.setImage(imagePath);
						book.add(index, pager);
						progress++;
						publishProgress(progress * 100 / calendarSize);
					}
				}
			}
			return 200;
		}
	}

	/**
	 * The shared base for the build tasks. It shows a non-cancelable progress dialog from
	 * R.layout.progress and loads the category and its build-sort order before background work
	 * starts; type and category here are the activity's fields.
	 */
	abstract class BuildAsyncTask extends AsyncTask<ArrayList<MediaImage>, Integer, Integer> {

		private Dialog appendDialog;

		private ProgressBar progress;

		private TextView label;

		protected Category mCategory;

		protected ArrayList<Integer> adaptationTemplates = null;

		@Override
		protected void onPreExecute() {
			View view = getLayoutInflater().inflate(R.layout.progress, null);
			progress = (ProgressBar) view.findViewById(R.id.progress);
			label = (TextView) view.findViewById(R.id.label);
			appendDialog = new AlertDialog.Builder(AlbumActivity.this).setTitle(R.string.dialog_build_book).setView(view).create();
			appendDialog.setCancelable(false);
			appendDialog.setCanceledOnTouchOutside(false);
			try {
				appendDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mCategory == null) {
				mCategory = AppUtils.readCategory(type, category);
			}
			if (adaptationTemplates == null && mCategory != null) {
				adaptationTemplates = mCategory.getBuildSort();
			}
		}

		/**
		 * Subclasses call this first, then do their result work; it drops the dialog and the
		 * cached category data.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (appendDialog != null && appendDialog.isShowing()) {
				try {
					appendDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			appendDialog = null;
			mCategory = null;
			adaptationTemplates = null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Shown only while the dialog is up, for example as "50%".
			int pos = values[0];
			if (appendDialog != null && appendDialog.isShowing()) {
				progress.setProgress(pos);
				label.setText(new StringBuilder().append(pos).append("%").toString());
			}
		}

		/**
		 * Page numbers are 1-based. When the image has no path, it is looked up by media id.
		 * TYPE_PIC always uses template 0 of its category with a rotation of -1; other types read
		 * the image orientation and choose an adapted template. Returns null when cropImage
		 * produced no image, so callers skip that page.
		 */
		protected Pager createPager(MediaImage mediaImage, String bookPath, int index, int type) {
			Pager pager = new Pager();
			pager.setPage(index + 1);
			String data = mediaImage.getData();
			if (data == null || data.equals("")) {
				data = BitmapUtils.queryImagePathById(AlbumActivity.this, mediaImage.getId());
			}
			pager.setSrc(data);
			if (pager.getSrc() != null && !pager.getSrc().equals("")) {
				pager.setBookPath(bookPath);
				if (type == Templates.TYPE_PIC) {
					Template template = Templates.get(Templates.TYPE_PIC, 0).getTemplate(0);
					pager.setTemplate(template.id);
					AppUtils.cropImage(pager, template, -1);
				} else {
					float degree = AppUtils.getOrientation(pager.getSrc());
					Template template = getAdaptationTemplate(pager.getSrc(), index, degree);
					pager.setTemplate(template.id);
					AppUtils.cropImage(pager, template, degree);
				}
			}
			if (pager.getImage() != null) {
				return pager;
			}
			return null;
		}

		/**
		 * Maps a 1-based page index onto the build-sort list and returns -1 when there is no list.
		 * With 5 entries, index 3 gives entry 2, index 5 gives entry 4, index 7 gives 7%5=2 and so
		 * entry 1, and index 10 gives 0, raised to 1, and so entry 0.
		 */
		protected int getAdaptationTemplateId(int index) {
			if (mCategory == null || adaptationTemplates == null || adaptationTemplates.isEmpty()) {
				return -1;
			}
			int size = adaptationTemplates.size();
			if (index > size) {
				index = index % size;
				if (index == 0) {
					index++;
				}
			}
			return adaptationTemplates.get(index - 1);
		}

		protected Template getAdaptationTemplate(String src, int index, float degree) {
			Templates templates = Templates.get(type, category);
			Template template = null;
			// Adding selectedNums continues the numbering after pages already in the book; only
			// overall index 0 gets the first cover template.
			index += selectedNums;
			if (index == 0) {// 添加首页
				template = templates.getFirstCoverTemplate();
			} else {
				int templateId = getAdaptationTemplateId(index);
				if (templateId == -1) {
					// Without a sort order, only the image bounds are decoded. A landscape
					// template is picked at random when the rotation is 0 or 180 and the width
					// exceeds the height; 90 or 270 degrees always gives a portrait one.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(src, options);
					boolean landscape = degree == 0 || degree == 180;
					if (landscape && options.outWidth > options.outHeight) {
						template = templates.randomTemplate(true);
					} else {
						template = templates.randomTemplate(false);
					}
				} else {
					template = templates.getTemplate(templateId);
				}
			}
			return template;
		}

	}

	int pos;

	/**
	 * A calendar with needNums 12 gets min = max = 12. Other types use App's limits, with max
	 * capped at needNums when that is non-zero. If selectedNums is 3, max drops to 9 and min
	 * becomes 1.
	 */
	private void nums() {
		if (needNums != 0) {
			max = needNums;
			if (Templates.isCalendar(type)) {
				min = needNums;
			} else {
				min = App.getSelectMinSize(type);
			}
		} else {
			min = App.getSelectMinSize(type);
			max = App.getMaxSize(type);
		}
		if (selectedNums != 0) {
			max -= selectedNums;
			min = 1;
		}
	}

	/**
	 * A tap on a strip thumbnail opens SelectImageActivity_ with request code 2 and the tapped
	 * image's tag. The position it returns drives the scroll in onStart.
	 */
	private View.OnClickListener selectImagesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!SelectedImages.isEmpty()) {
				Intent intent = new Intent(AlbumActivity.this, SelectImageActivity_.class);
				intent.putExtra("clickImage", (String) v.getTag());
				startActivityForResult(intent, 2);
				overridePendingTransition(R.anim.push_up_in, R.anim.hold);
			}
		}
	};

	private Handler mHandler = null;
	private ImageLoader mImageLoader = null;
	private SelectedOnClickListener selectedOnClickListener;
	private int mImageThumbWidth;
	private int mImageThumbSpacing;

	@Override
	public void handleImageLoaded(ViewSwitcher aViewSwitcher, final ImageView aImageView, final Bitmap aBitmap) {
		Handler handler = mHandler;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					aImageView.setImageBitmap(aBitmap);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							selectedScoller.scrollTo(SelectedImages.size() * (mImageThumbWidth + mImageThumbSpacing * 2 + mImageThumbSpacing + 10), 0);
						}
					}, 100);
				}
			});
		}
	}

	private void insertView(MediaImage mediaImage) {
		// The delete button carries the MediaImage so SelectedOnClickListener can remove it. The
		// image carries the media tag used by both the loader and selectImagesClick.
		View view = getLayoutInflater().inflate(R.layout.build_select_selected, null);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		ImageView delete = (ImageView) view.findViewById(R.id.delete);
		delete.setTag(mediaImage);
		delete.setOnClickListener(selectedOnClickListener);
		image.setTag(mediaImage.getTag());
		image.setOnClickListener(selectImagesClick);
		mImageLoader.queueImageLoad(mediaImage.getTag(), image, null);
		selected.addView(view);
		setTipsText();
	}

	private int max;
	private int min;

	private void setTipsText() {
		// A calendar shows how many images are still needed; for max 12 with 3 selected, that is
		// 9. Lomo shows only the total, counting the pages already in the book. Other types show
		// how many more may be picked.
		if (Templates.isCalendar(type)) {
			numsTips.setText(String.format("还差%d张，已选%d张", max - SelectedImages.size(), SelectedImages.size()));
		} else if (Templates.isLomo(type)) {
			numsTips.setText(String.format("已选%d张，满足数量16/35张即可下单", selectedNums + SelectedImages.size()));
		} else {
			numsTips.setText(String.format("还能选%d张，已选%d张", max - SelectedImages.size(), SelectedImages.size()));
		}
	}

	/**
	 * Removes the image from the shared selection, then removes the row that holds the delete
	 * button, and hides the bottom bar once the selection is empty.
	 */
	private class SelectedOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			MediaImage mediaImage = (MediaImage) view.getTag();
			if (SelectedImages.remove(mediaImage)) {
				View parent = (View) view.getParent();
				selected.removeView(parent);
				setTipsText();
			}
			if (SelectedImages.isEmpty()) {
				bottom.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the loading dialog when the scan starts. When it finishes, the folders are reloaded
	 * with the change toast and the receiver unregisters itself, so one refresh handles one scan.
	 */
	class MediaScannerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
						showDialog();
					} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
						loadMedia();
						if (receiver != null) {
							unregisterReceiver(receiver);
						}
						receiver = null;
					}
				}
			}
		}
	}
}
