/*
 * Lets the user enter an invitation code and submit it. Once views are bound, an HttpPost fetches
 * a description and, on success, shows the tips label with the server message. The same setup sets
 * the title and a done button and forces the keyboard open after 100 ms. The done button trims the
 * input and, when it is not empty, runs InvitePost, which posts the code with the common request
 * parameters. A successful reply clears the user's invite-code limit time, saves the user, and
 * returns RESULT_OK once the dialog is dismissed.
 */
package cn.valtafen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.entity.Result;
import cn.valtafen.handler.PostHandler;
import cn.valtafen.my.entity.User;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.net.HttpPost;
import cn.valtafen.util.AppUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 输入邀请码Activity
 *
 */
@EActivity(R.layout.invitation_code)
public class InvitationCodeActivity extends BaseActivity_ {

	@SystemService
	InputMethodManager inputManager;
	@ViewById(R.id.invitation_code)
	EditText invitationCode;
	@ViewById(R.id.tips)
	TextView tips;
	@ViewById(R.id.tips_label)
	TextView tipsLabel;

	@Override
	protected void onPause() {
		super.onPause();
		// The null check skips hiding the keyboard if the service was never injected.
		if (inputManager != null && inputManager.isActive()) {
			inputManager.hideSoftInputFromWindow(invitationCode.getWindowToken(), 0);
		}
	}

	protected void onNetworkError() {

	}

	@AfterViews
	void init() {
		new HttpPost(this) {
			@Override
			protected void requestParams(ArrayList<NameValuePair> httpParams) {

			}

			@Override
			protected void onHandleData(String json) {
				Result result = new Result();
				result.setJson(json);
				// A failed reply leaves the tips views untouched.
				if (result.isSuccess()) {
					tipsLabel.setVisibility(View.VISIBLE);
					tips.setText(result.getMessage());
				}
			}
		}.post("https://www.photoprint.example/m/user/invite_code_desc");

		setTitleName("输入邀请码");
		setNextClick(R.drawable.tz_dingbutonglan_chengsebeijing_wancheng, new View.OnClickListener() {
			public void onClick(View v) {
				String inviteCode = invitationCode.getText().toString().trim();
				// The code is trimmed first, so blank input counts as empty and shows a prompt
				// instead of sending a request.
				if (inviteCode.equals("")) {
					AppUtils.showText("请输入邀请码");
				} else {
					new InvitePost().doWork(inviteCode);
				}
			}
		});
		// Waits 100 ms so the bound views are in place before the keyboard is forced open.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				inputManager.showSoftInput(invitationCode, InputMethodManager.SHOW_FORCED);
			}
		}, 100);
	}

	/**
	 * Started with doWork(inviteCode); excute posts that code and onHandleData reads the reply.
	 */
	class InvitePost extends PostHandler {

		InvitePost() {
			super(InvitationCodeActivity.this, R.string.dialog_wait);
		}

		@Override
		protected void onHandleData(String buf) {
			Result result = new Result();
			result.setJson(buf);
			if (result.isSuccess()) {
				App app = App.getInstance();
				User user = app.getUser_2();
				// Clears the invite-code limit time on the current user and stores the changed
				// user back through setUser.
				user.setUserInviteCodeLimitTime(0);
				app.setUser(user);
				new AlertDialog.Builder(InvitationCodeActivity.this).setTitle("提示").setMessage(result.getMessage()).setNegativeButton(R.string.btn_back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// RESULT_OK is set only when the dialog button is pressed, so the caller
						// learns of acceptance after the message is read.
						InvitationCodeActivity.this.setResult(RESULT_OK);
						InvitationCodeActivity.this.finish();
					}
				}).create().show();
			} else {
				AppUtils.showText(result.getMessage());
			}
		}

		@Override
		public String excute(String inviteCode) {
			// Starts from the shared parameter list built by AppUtils and appends the entered
			// code.
			ArrayList<NameValuePair> nvps = AppUtils.getHttpParamsNeed();
			nvps.add(new BasicNameValuePair("inviteCode", inviteCode));
			String result = null;
			try {
				result = HttpClientConnect.doPost("https://www.photoprint.example/m/user/invite_code", nvps);
			} catch (IOException e) {
				// On IOException result stays null and that null is returned.
				e.printStackTrace();
			}
			return result;
		}

	}
}
