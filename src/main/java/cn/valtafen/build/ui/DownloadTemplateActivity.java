/*
 * Base for download screens that show a single template type. init normalizes type, sizes cells
 * from the type's draw ratio, creates the image loader, calls initChild, registers the status
 * receiver and sends START to DownloadService. onStart fetches the type's category JSON through
 * HttpGetHandle and onComplate writes it to a local file, while onStop cancels the request.
 * Subclasses provide initChild and onTemplateComplate, and the receiver calls onTemplateComplate
 * when a download finishes.
 */
package cn.valtafen.build.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.valtafen.App;
import cn.valtafen.build.entity.Categories;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.download.services.DownloadService;
import cn.valtafen.download.services.Urls;
import cn.valtafen.handler.PostHandler;
import cn.valtafen.image.AsyncImageFromHttpLoader;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;

public abstract class DownloadTemplateActivity extends BaseActivity_ {

	/**
	 * The action for download status broadcasts; the multi-template screen filters on it too.
	 */
	public static final String DOWNLOAD_STATUS = App.APP_ID + ".build.ui.DownloadTemplateActivity.status";

	AdapterView adapterView;

	int type;

	protected int width, height;

	private HttpGetHandle httpGetHandle;

	private String localJson;

	void init() {
		type = Templates.fixType(type);
		setTitleName(String.format("下载%s模板", AppUtils.getName(type)));
		Category category = AppUtils.readCategory(type, -1);
		// For example, a screen width of 1080 with DensityUtil.px(60) returning 180 gives a width
		// of 300; with drawRatio 0.75 the height is 400.
		int width_reference = (App.getInstance().screenWidth - DensityUtil.px(60)) / 3;
		width = width_reference;
		height = (int) (width_reference / category.drawRatio());
		imageLoader = new AsyncImageFromHttpLoader(callback);
		initChild();
		downloadClick = new DownloadClick();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DOWNLOAD_STATUS);
		downloadBroadcastReceiver = new DownloadBroadcastReceiver();
		registerReceiver(downloadBroadcastReceiver, filter);

		Intent intent = new Intent(DownloadTemplateActivity.this, DownloadService.class);
		intent.putExtra("type", DownloadService.START);
		startService(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new handle is made on each start because onStop cancels the previous one.
		httpGetHandle = new HttpGetHandle();
		httpGetHandle.doWork(String.format("http://www.templates.example/public/template/android/%d/category", type));
		localJson = String.format("cateogry_%d.json", type);// json文件命名规则
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (httpGetHandle != null) {
			httpGetHandle.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			imageLoader.clear();
		}
		if (downloadBroadcastReceiver != null) {
			unregisterReceiver(downloadBroadcastReceiver);
		}
		downloadBroadcastReceiver = null;
		downloadClick = null;
	}

	class HttpGetHandle extends PostHandler {

		private HttpGet get;
		/**
		 * Set before an abort so the IOException that the abort causes isn't reported as a network
		 * error.
		 */
		private boolean cancel;

		public HttpGetHandle() {
			super(DownloadTemplateActivity.this, cn.valtafen.R.string.dialog_wait);
		}

		@Override
		protected void onHandleData(String result) {
			// The raw response is parsed into Categories, and onComplate serializes it again with
			// toJSONObject.
			Categories categories = new Categories();
			categories.setJson(result);
			onComplate(categories);
		}

		/**
		 * The flag is set before abort so excute's catch skips onNetworkError.
		 */
		public void cancel() {
			cancel = true;
			if (get != null && !get.isAborted()) {
				get.abort();
			}
			get = null;
		}

		@Override
		public String excute(String url) {
			String data = null;
			if (url != null) {
				try {
					get = new HttpGet(url);
					data = HttpClientConnect.doRequest(get, 0);
				} catch (IOException e) {
					if (!cancel) {
						onNetworkError();
					}
					e.printStackTrace();
				}
			}
			return data;
		}
	}

	protected void onComplate(Categories result) {
		if (result != null) {
			AppUtils.write2File(IOUtils.createFile("/download", localJson), result.toJSONObject().toString());
		}
	}

	private void onNetworkError() {
	}

	protected abstract void initChild();

	protected abstract void onTemplateComplate();

	/**
	 * Same check as in the multi-template grid, but the folder path uses this activity's type
	 * field.
	 */
	protected boolean hasDownload(Category category, ArrayList<Category> localCategories) {
		if (localCategories == null) {
			return false;
		}
		for (Category localCate : localCategories) {
			int categoryId = localCate.getCategoryId();
			if (categoryId == category.getCategoryId() && localCate.getVer() == category.getVer()) {
				File folderFile = IOUtils.getFolder("build", type + "/" + categoryId);
				String parent = folderFile.getAbsolutePath();
				ArrayList<Template> templates = AppUtils.loadFromDesc4sd(parent, 1.0f);
				if (templates != null && !templates.isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	protected DownloadClick downloadClick;

	protected AsyncImageFromHttpLoader imageLoader = null;

	/**
	 * Finds the thumbnail by its URL tag and skips the bitmap if no view carries that tag now.
	 */
	AsyncImageFromHttpLoader.ImageCallback callback = new AsyncImageFromHttpLoader.ImageCallback() {
		@Override
		public void imageLoaded(Bitmap imageDrawable, int what, String imageUrl) {
			ImageView imageView = (ImageView) adapterView.findViewWithTag(imageUrl);
			if (imageView != null) {
				imageView.setImageBitmap(imageDrawable);
			}
		}
	};

	class DownloadClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The button's tag must be an Integer category id; the button is hidden once a
			// download is requested.
			v.setVisibility(View.GONE);
			Integer categoryId = (Integer) v.getTag();
			String url = AppUtils.formatTempateUrl(type, categoryId);
			Urls.add(url);
			// 下载模板
			Intent intent = new Intent(DownloadTemplateActivity.this, DownloadService.class);
			intent.putExtra("type", DownloadService.ADD);
			intent.putExtra("download_url", url);
			startService(intent);
		}
	}

	class DownloadBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String tag = null, downloadUrl = intent.getStringExtra("download_url");
				int type = intent.getIntExtra("type", 0);
				if (!TextUtils.isEmpty(downloadUrl)) {
					int position = downloadUrl.lastIndexOf("/");
					if (position <= 0) {
						return;
					}
					tag = downloadUrl.substring(position + 1);
				}
				ProgressBar progressBar = (ProgressBar) adapterView.findViewWithTag(tag);
				if (progressBar != null) {
					RelativeLayout relativeLayout = (RelativeLayout) progressBar.getParent();
					// Here the button is the first child of the same RelativeLayout as the
					// progress bar, so subclasses must build their cells this way.
					ImageView imageView = (ImageView) relativeLayout.getChildAt(0);
					if (type == DownloadService.ADD) {
						imageView.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
					} else if (type == DownloadService.PROCESS) {
						if (progressBar.getVisibility() == View.GONE) {
							progressBar.setVisibility(View.VISIBLE);
						}
						if (imageView.getVisibility() == View.VISIBLE) {
							imageView.setVisibility(View.GONE);
						}
						int count = intent.getIntExtra("process_progress", 0);
						progressBar.setProgress(count);
					} else if (type == DownloadService.COMPLETE) {
						Urls.remove(downloadUrl);
						progressBar.setVisibility(View.GONE);
						imageView.setVisibility(View.VISIBLE);
						imageView.setImageResource(cn.valtafen.R.drawable.btn_download_ed);
						imageView.setTag(-1);
						// The listener is dropped so the finished button can't start another
						// download.
						imageView.setOnClickListener(null);

						// The subclass refreshes its own view of the finished template.
						onTemplateComplate();
					}
				}

			}
		}
	}

	private DownloadBroadcastReceiver downloadBroadcastReceiver;

}
