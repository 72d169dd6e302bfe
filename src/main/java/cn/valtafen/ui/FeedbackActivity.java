/*
 * Collects free-text feedback and posts it with the current user's id, authorization code and
 * device state to the feedback endpoint. Once views are bound, the title and submit button are
 * set, and 100 ms later the edit box takes focus and the soft keyboard is forced open; pausing
 * hides it again. Submitting runs a PostHandler: excute performs the POST and returns the body,
 * and onHandleData parses the JSON reply. Code 200 shows a thank-you dialog that closes the
 * screen, and any other code toasts the server's message.
 */
package cn.valtafen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.handler.PostHandler;
import cn.valtafen.my.entity.User;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.util.AppUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.feedback)
public class FeedbackActivity extends BaseActivity_ {
	@ViewById(R.id.content_edit)
	EditText contentEdit;
	@SystemService
	InputMethodManager inputManager;

	@AfterViews
	void _afterViews() {
		setTitleName(R.string.title_add_feedback);
		setNextClick(R.drawable.tz_dingbutonglan_chengsebeijing_submit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ok();
			}
		});

		// Posting after 100 ms lets the freshly bound layout settle before focus is requested and
		// the keyboard forced open.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				contentEdit.requestFocus();
				inputManager.showSoftInput(contentEdit, InputMethodManager.SHOW_FORCED);
			}
		}, 100);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard forced open in _afterViews so it does not stay up after leaving this
		// screen.
		if (inputManager.isActive()) {
			inputManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		}
	}

	void ok() {
		final String content = contentEdit.getText().toString();
		// The text from the box is never null, so only an empty box gets the edit_null toast;
		// whitespace-only text is still sent.
		if (content != null && !content.equals("")) {
			final Map<String, Object> params = new HashMap<String, Object>();
			// Requires a current user, whose id and authorization code go into the request.
			User user = App.getInstance().getUser_2();
			// 加入用户参数
			params.put("userId", user.getUserId());
			params.put("upwd", user.getAuthorizedCode());
			params.put("content", content);
			// 加入终端参数
			params.putAll(AppUtils.readState());
			new PostHandler(this, R.string.dialog_send_wait) {
				@Override
				public String excute(String url) {
					// buf stays null when the post throws IOException, and that null is what gets
					// returned.
					String buf = null;
					HttpPost post = new HttpPost(url);
					try {
						buf = HttpClientConnect.doPost(post, params);
					} catch (IOException e) {
						Toast.makeText(FeedbackActivity.this.getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					return buf;
				}

				@Override
				protected void onHandleData(String buf) {
					try {
						// A body that is not JSON, or that lacks an int "code", raises
						// JSONException and ends in the network-error toast below.
						JSONObject json = new JSONObject(buf);
						int code = json.getInt("code");
						if (code == 200) {
							// The dialog's back button clears the box and finishes the screen, so
							// the text is not kept after a successful send.
							new AlertDialog.Builder(FeedbackActivity.this).setTitle(R.string.succ_send).setMessage("感谢您宝贵的意见").setNegativeButton(R.string.btn_back, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									dialog.cancel();
									contentEdit.setText("");
									FeedbackActivity.this.finish();
								}
							}).create().show();
						} else {
							// A missing "msg" field also raises JSONException and falls to the
							// catch below.
							Toast.makeText(FeedbackActivity.this.getApplicationContext(), json.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(FeedbackActivity.this.getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}.doWork("https://www.photoprint.example/m/feedback/add");
		} else {
			Toast.makeText(getApplicationContext(), R.string.edit_null, Toast.LENGTH_SHORT).show();
		}
	}

}
