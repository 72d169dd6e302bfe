/*
 * Base screen that shows a page from the url extra in a WebView, with an optional custom title bar
 * and a layout chosen by the subclass. Every navigation, including links clicked in the page, goes
 * through loadurl, which posts a message to the handler. The handler shows the progress dialog,
 * decides whether the javascriptCallback bridge is exposed for the target host, and then loads the
 * page. The chrome client dismisses the dialog at 100 percent progress. A page calling
 * javascriptCallback.close lets the subclass fill the result intent in onCallBack and ends with
 * RESULT_OK, while back and the menu end with RESULT_CANCELED.
 */
package cn.valtafen.my.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.valtafen.R;
import cn.valtafen.ui.basic.BasicActivity;

/**
 * 内置浏览器
 * 
 */
public abstract class WebBrowser extends BasicActivity {

	private final int BACK = Menu.FIRST;

	/** webview 控件 */
	protected WebView wv = null;
	/** 是否有tile */
	protected boolean addTitle;
	/** title布局 */
	protected int titleRes;
	/** 待加载的url */
	protected String url;
	/** 显示进度条的对话框 */
	private ProgressDialog pd;
	/** 进度对话框是否已显示 */
	private boolean dialogFlag = false;
	/**
	 * Receives WebView load errors and handler message 999; subclasses set it through
	 * setErrorListener.
	 */
	private OnReceivedErrorListener errorListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme must come before super.onCreate and the custom title feature must be requested
		// before setContentView, so subclasses set addTitle and titleRes before calling this
		// method.
		if (addTitle) {
			setTheme(R.style.title_theme);// 设置带有标题的窗体
		}
		super.onCreate(savedInstanceState);
		if (addTitle) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 在setContentVie之前调用这个方法
		}
		setContentView(layoutId());

		if (addTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, titleRes);// 这句要写在setContentView后面
		}

		wv = (WebView) findViewById(R.id.webView);

		// JavaScript is enabled, while saving of form data and passwords is turned off.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSaveFormData(false);// 禁用保存表单数据
		wv.getSettings().setSavePassword(false);// 禁用保存密码
		wv.getSettings().setSupportZoom(false);
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		wv.setWebViewClient(new WebViewClient() {
			// Returning true keeps the WebView from loading the link itself; loadurl loads it
			// after the bridge host check.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadurl(view, url);
				return true;
			}

			// Any certificate error cancels the load instead of proceeding.
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (errorListener != null) {
					errorListener.onReceivedError(errorCode);
				}
			}

		});

		// The bridge is attached before any url is checked; the handler checks it again for every
		// load.
		wv.addJavascriptInterface(new JavascriptCallback(), "javascriptCallback");
		wv.setWebChromeClient(new WebChromeClient() {
			// Only the first time progress reaches 100 after a load request dismisses the dialog,
			// because dialogFlag is cleared at that point.
			public void onProgressChanged(WebView view, int progress) {
				
				if (dialogFlag && 100 == progress) {
					if (handler != null) {
						handler.sendEmptyMessage(1);
					}
					dialogFlag = false;
				}
			}

		});

		url = getIntent().getStringExtra("url");
		// Without a url extra nothing is loaded and no dialog is created, so pd stays null.
		if (url != null) {
			pd = new ProgressDialog(this);
			pd.setMessage("连接中，请稍候...");// 设置加载信息
			loadurl(wv, url);
		}
	}

	@Override
	protected void onBackEvent() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackEvent();
	}

	/** 按返回键时的处理 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and routed to onBackEvent, so the WebView's own history is not
		// walked back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackEvent();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 加載url地址
	 * 
	 * @param view
	 * @param url
	 */
	void loadurl(WebView view, final String url) {
		// The thread only posts a Message whose what field defaults to 0, so the load itself runs
		// in the handler's case 0 on the handler's thread.
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.obj = url;
				if (handler != null) {
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Created while the activity is constructed, so it runs on that thread's looper; it is set to
	 * null in onDestroy, after which loadurl and progress events send nothing.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {

				switch (msg.what) {
				// Shows the dialog and marks it so the chrome client can dismiss it, then loads
				// msg.obj, or the initial url when obj is null.
				case 0:
					try {
						if (pd != null && !pd.isShowing()) {
							pd.show();
						}
						dialogFlag = true;
					} catch (Exception e) {
					}
					try {
						String target = msg.obj != null ? msg.obj.toString() : url;
						// For a same-host target the bridge is added; for any other host it is
						// removed, only on API 11 and later, where removeJavascriptInterface
						// exists.
						if (isSameHost(target)) {
							wv.addJavascriptInterface(new JavascriptCallback(), "javascriptCallback");
						} else if (Build.VERSION.SDK_INT >= 11) {
							wv.removeJavascriptInterface("javascriptCallback");
						}
						if (msg.obj != null) {
							wv.loadUrl(msg.obj.toString());
						} else {
							wv.loadUrl(url);
						}
					} catch (Exception e) {
					}
					break;
				case 1:
					try {
						if (pd != null && pd.isShowing()) {
							pd.dismiss();

						}
					} catch (Exception e) {
					}
					break;
				// Passes arg2 to the error listener as the error code.
				case 999:
					if (errorListener != null) {
						errorListener.onReceivedError(msg.arg2);
					}
					break;
				default:
					break;

				}
			}
		}
	};

	/** 目标地址是否与初始url同一主机 */
	private boolean isSameHost(String target) {
		if (url == null || target == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(target).getHost());
	}

	protected abstract int layoutId();

	final class JavascriptCallback {

		/**
		 * Called from page script as javascriptCallback.close; the subclass adds extras in
		 * onCallBack before RESULT_OK is set and the screen finishes.
		 */
		public void close() {
			Intent intent = new Intent();
			onCallBack(intent);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * 关闭时回调，用于向intent传递额外数据
	 * 
	 * @param intent
	 */
	protected void onCallBack(Intent intent) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pd != null && pd.isShowing()) {
			pd.cancel();
		}
		// The dialog, the WebView and the handler are released in that order; clearing handler
		// stops later loadurl threads from posting to a destroyed WebView.
		pd = null;
		if (wv != null) {
			wv.stopLoading();
			wv.clearView();
			wv.destroy(); // 释放内存
		}
		handler = null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (wv != null) {
			wv.freeMemory();
		}
	}

	/** 菜单 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// BACK is Menu.FIRST; choosing it cancels and finishes like the back key, but without
		// calling onBackEvent.
		menu.add(0, BACK, 0, R.string.options_back);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case BACK:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setErrorListener(OnReceivedErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	/** 加载错误监听 */
	interface OnReceivedErrorListener {

		void onReceivedError(int errorCode);

	}
}
