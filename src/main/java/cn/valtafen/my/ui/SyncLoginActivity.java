/*
 * Web login screen for a social account that reuses WebBrowser's page loading and adds a follow
 * option. The sns extra is a string resource id that is used both as the title text and as the key
 * for the provider; only QQ Weibo shows the follow bar. A resize listener posts messages to
 * InputHandler, which hides the bar when the layout shrinks and shows it again for QQ Weibo when
 * the layout grows. When the page calls close, onCallBack adds snsId if the follow box is checked.
 */
package cn.valtafen.my.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valtafen.R;
import cn.valtafen.ui.widget.ResizeLayout;

public class SyncLoginActivity extends WebBrowser {
	private static final int MSG_RESIZE = 1;
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;

	private RelativeLayout bottom;
	private CheckBox checkBox;
	private TextView textView;
	private TextView title;
	private ResizeLayout resizeLayout;
	private InputHandler mHandler = new InputHandler();
	private int sns;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Both must be set before super.onCreate, because the base class reads them there to
		// choose the theme and the custom title.
		addTitle = true;
		titleRes = R.layout.action_bar_orange;

		super.onCreate(savedInstanceState);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackEvent();
			}
		});

		checkBox = (CheckBox) findViewById(R.id.follow);
		textView = (TextView) findViewById(R.id.follow_text);
		title = (TextView) findViewById(R.id.title_name);
		bottom = (RelativeLayout) findViewById(R.id.bottom);
		resizeLayout = (ResizeLayout) findViewById(R.id.root);

		Intent intent = getIntent();
		// Is 0 when the extra is absent; the title then keeps the layout's text and the bottom bar
		// is hidden.
		sns = intent.getIntExtra("sns", 0);
		if (sns == R.string.login_qqweibo) {
			textView.setText(R.string.login_follow);
		} else {
			bottom.setVisibility(View.GONE);
		}

		if (sns != 0) {
			title.setText(sns);
		}

		resizeLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// Any change that is not a drop in height counts as BIGGER, including an equal
				// height.
				int change = BIGGER;
				if (h < oldh) {
					change = SMALLER;
				}
				Message msg = new Message();
				msg.what = MSG_RESIZE;
				msg.arg1 = change;
				mHandler.sendMessage(msg);
			}
		});

		setErrorListener(new OnReceivedErrorListener() {

			@Override
			public void onReceivedError(int errorCode) {
				// Only the three known providers get a toast, but the screen finishes on any load
				// error.
				if (sns == R.string.login_qqweibo) {
					Toast.makeText(getApplicationContext(),
							"天呀！腾讯微博服务器繁忙，点击重试。", Toast.LENGTH_SHORT)
							.show();
				} else if (sns == R.string.login_sina) {
					Toast.makeText(getApplicationContext(),
							"天呀！新浪微博服务器繁忙，点击重试。", Toast.LENGTH_SHORT)
							.show();
				} else if (sns == R.string.login_qq) {
					Toast.makeText(getApplicationContext(), "天呀！腾讯服务器繁忙，点击重试。",
							Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		});

	}

	@Override
	protected void onCallBack(Intent intent) {
		if (checkBox != null && checkBox.isChecked()) {
			// When the box is checked, Sina maps to 1 and QQ Weibo to 2; any other provider puts
			// 0.
			int snsId = 0;
			switch (sns) {
			case R.string.login_sina:
				snsId = 1;
				break;
			case R.string.login_qqweibo:
				snsId = 2;
				break;
			}
			intent.putExtra("snsId", snsId);
		}
	}

	class InputHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				if (msg.arg1 == BIGGER) {
					if (sns == R.string.login_qqweibo) {
						findViewById(R.id.bottom).setVisibility(View.VISIBLE);
					}
				} else {
					// Shrinking hides the bar for every provider, while growing shows it again
					// only for QQ Weibo, so it stays hidden for the others.
					findViewById(R.id.bottom).setVisibility(View.GONE);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	protected int layoutId() {
		return R.layout.my_sync_login;
	}
}
