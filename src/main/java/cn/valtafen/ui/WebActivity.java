/*
 * Hosts a WebView built in code for the "url" and "title" extras and routes page loads through a
 * main-thread Handler. loadurl starts a thread that posts a message carrying the url, and the
 * handler's case 0 shows the progress bar and loads it. The chrome client's progress reports
 * arrive as what 2, which sets the bar, or what 1, which hides it at 100. Tapped links are loaded
 * the same way, with the JavaScript bridges kept only for pages on the starting url's host. The
 * bridge lets a page close the screen with RESULT_OK, open an order, or share text by clipboard or
 * SMS.
 */
package cn.valtafen.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.valtafen.R;
import cn.valtafen.my.ui.OrderInfoActivity_;
import cn.valtafen.util.AppUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

@EActivity(R.layout.web)
public class WebActivity extends BaseActivity_ {

	@ViewById(R.id.webview_contrainer)
	LinearLayout webviewContrainer;
	WebView wv;
	/**
	 * Set through setErrorListener, and told of WebView errors both directly and through handler
	 * message 999.
	 */
	private OnReceivedErrorListener errorListener;
	@ViewById(R.id.progressBar)
	ProgressBar progressBar;
	@Extra("url")
	String url;
	@Extra("title")
	String title;

	/**
	 * Created with the activity on the main thread, so messages sent from loadurl's thread are
	 * handled on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
					// A new Message has what 0, so every loadurl post lands here; a null obj falls
					// back to the url extra.
					case 0:
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(0);
						try {
							// Any exception from loadUrl is caught and ignored.
							if (msg.obj != null) {
								wv.loadUrl(msg.obj.toString());
							} else {
								wv.loadUrl(url);
							}
						} catch (Exception e) {
						}
						break;
					case 1:
						progressBar.setVisibility(View.GONE);
						break;
					case 2:
						progressBar.setProgress(msg.arg1);
						break;
					// Message 999 passes arg2 to the listener as the error code.
					case 999:
						if (errorListener != null) {
							errorListener.onReceivedError(msg.arg2);
						}
						break;
				}
			}
		}
	};

	@AfterViews
	void viewInit() {
		if (null != title)
			this.setTitleName(title);
		wv = new WebView(getApplicationContext());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSaveFormData(false);
		wv.getSettings().setSavePassword(false);
		wv.getSettings().setSupportZoom(false);
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
				// The bridges are only there for pages of the host the screen was opened with.
				String host = Uri.parse(urlStr).getHost();
				if (host != null && url != null && host.equalsIgnoreCase(Uri.parse(url).getHost())) {
					view.addJavascriptInterface(new ValtafenBrowser(), "valtafenBrowser");
					view.addJavascriptInterface(new JavascriptCallback(), "javascriptCallback");
				} else if (Build.VERSION.SDK_INT >= 11) {
					view.removeJavascriptInterface("valtafenBrowser");
					view.removeJavascriptInterface("javascriptCallback");
				}
				// Returning true keeps the WebView from loading the link itself; it is loaded
				// through loadurl and the handler instead.
				loadurl(view, urlStr);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL error cancels that load.
				handler.cancel();
			}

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
		// Both bridges are attached before the first load; for later links
		// shouldOverrideUrlLoading adds or removes them by host.
		wv.addJavascriptInterface(new ValtafenBrowser(), "valtafenBrowser");
		wv.addJavascriptInterface(new JavascriptCallback(), "javascriptCallback");
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// handler is null after onDestroy, so late progress reports are dropped.
				if (handler != null) {
					// At 100 the bar is hidden through what 1; any other value goes out as what 2
					// with the percent in arg1, e.g. 40 sets the bar to 40.
					if (newProgress == 100) {
						handler.sendEmptyMessage(1);
					} else {
						Message message = handler.obtainMessage();
						message.what = 2;
						message.arg1 = newProgress;
						handler.sendMessage(message);
					}
				}
			}
		});
		webviewContrainer.addView(wv);
		this.setNextClick(R.drawable.tz_btn_refresh, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wv.reload();
			}
		});
		// Without a url extra nothing is loaded.
		if (url != null)
			loadurl(wv, url);
	}

	@Override
	protected void onBackEvent() {
		Intent intent = getIntent();
		if (intent != null) {
			// When backToOtherView is set and an orderId is present, the order screen is opened
			// with all of this intent's extras before closing.
			boolean backToOtherView = intent.getBooleanExtra("backToOtherView", false);
			if (backToOtherView) {
				String orderId = intent.getStringExtra("orderId");
				if (orderId != null) {
					Intent nextIntent = new Intent(this, OrderInfoActivity_.class);
					nextIntent.putExtras(intent);
					startActivity(nextIntent);
				}
			}
		}
		// Back always reports RESULT_CANCELED, while the bridge's close reports RESULT_OK.
		setResult(RESULT_CANCELED);
		super.onBackEvent();
	}

	void loadurl(final WebView view, final String url) {
		// The thread only posts the message; the load itself happens on the UI thread in handler
		// case 0, always on wv.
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
	 * Called by close() with the result intent before it is returned with RESULT_OK; here it adds
	 * nothing.
	 */
	protected void onCallBack(Intent intent) {
	}

	@Override
	protected void onDestroy() {
		// After super, the WebView is stopped and destroyed and the container emptied; dropping
		// the handler stops loadurl and progress callbacks from posting.
		super.onDestroy();
		if (wv != null) {
			wv.stopLoading();
			wv.removeAllViews();
			wv.clearView();
			wv.destroy();
		}
		if (webviewContrainer != null) {
			webviewContrainer.removeAllViews();
		}
		wv = null;
		handler = null;
		System.gc();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (wv != null) {
			wv.freeMemory();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is matched in onOptionsItemSelected, where it acts like the back key.
		menu.add(0, 1, 0, "返回");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				this.onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setErrorListener(OnReceivedErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	interface OnReceivedErrorListener {
		public void onReceivedError(int error);
	}

	class ValtafenBrowser {

		/**
		 * Returns an empty intent, or whatever onCallBack put in it, with RESULT_OK and closes the
		 * screen.
		 */
		public void close() {
			Intent intent = new Intent();
			onCallBack(intent);
			setResult(RESULT_OK, intent);
			finish();
		}

		public void showBack() {
		}

		/**
		 * Opens the order screen for the id passed from the page.
		 */
		public void showOrderDetail(String orderId) {
			Intent nextIntent = new Intent(WebActivity.this, OrderInfoActivity_.class);
			nextIntent.putExtra("orderId", orderId);
			startActivity(nextIntent);
		}

		/**
		 * Shows a list dialog where position 0 copies content to the clipboard and position 1
		 * opens an SMS composer with it as the body; either choice closes the dialog.
		 */
		public void send2Sys(final String content) {

			ListView list = new ListView(WebActivity.this);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(WebActivity.this, android.R.layout.simple_list_item_1, new String[] { "复制邀请码", "通过短信分享" });
			list.setAdapter(adapter);

			final AlertDialog dialog = new AlertDialog.Builder(WebActivity.this).setView(list).create();
			final Context context = WebActivity.this;
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
						case 0:
							ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(content);
							AppUtils.showText("邀请文字已经复制到剪切板！");
							break;
						case 1:
							// smsto: with no number leaves the recipient for the user to fill in.
							Uri smsToUri = Uri.parse("smsto:");
							Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
							mIntent.putExtra("sms_body", content);
							startActivity(mIntent);
							break;
					}
					dialog.cancel();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Inherits every bridge method, so pages reach the same calls under the javascriptCallback
	 * name.
	 */
	class JavascriptCallback extends ValtafenBrowser {

	}
}
