/*
 * Base class for the app's activities: each resume is reported to App, each pause stores the
 * activity's class name in App.LAST_ACTIVITY, and destroyed turns true when onDestroy starts. Back
 * is handled on key-up through the overridable onBackEvent. It also offers a UTF-8 asset reader
 * and BackgroundTask, an AsyncTask that can show a cancellable progress dialog while it runs.
 */
package cn.valtafen.ui.basic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import cn.valtafen.App;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * For the easy management of Activities
 * 
 */
public abstract class BasicActivity extends Activity {

	protected boolean destroyed = false;

	@Override
	protected void onResume() {
		super.onResume();

		App.appResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		App.LAST_ACTIVITY = this.getClass().getName();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;

		super.onDestroy();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * super is not called, so saved state is never restored; instead the activity starts
	 * MainTabActivity_ in a new task and finishes itself.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		App app = App.getInstance();

		Intent intent = new Intent(app, MainTabActivity_.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(intent);
		this.finish();
	}

	protected void onBackEvent() {
		this.finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is consumed on key-up and routed to onBackEvent, which finishes by default; other
		// keys go to the superclass.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.onBackEvent();
			flag = true;
		} else {
			flag = super.onKeyUp(keyCode, event);
		}
		return flag;
	}

	protected String readFromAsset(String fileName) {
		InputStream is = null;
		try {
			AssetManager am = this.getAssets();
			is = am.open(fileName);
			// available() only sets the buffer's starting capacity, since the output stream grows
			// as it is written. An IOException yields null.
			int size = is.available();
			ByteArrayOutputStream out = new ByteArrayOutputStream(size);
			IOUtils.copy(is, out);
			return new String(out.toByteArray(), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {

					is.close();

				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Built with no message, or an empty one, the task shows no dialog; cancelling the dialog
	 * cancels the task with interruption.
	 */
	protected abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

		private String msg;
		private ProgressDialog dlg = null;

		BackgroundTask() {

		}

		BackgroundTask(int resID) {
			this.msg = BasicActivity.this.getString(resID);
		}

		BackgroundTask(String msg) {
			this.msg = msg;
		}

		@Override
		protected void onPreExecute() {
			if (!TextUtils.isEmpty(msg)) {
				dlg = new ProgressDialog(BasicActivity.this);
				dlg.setMessage(msg);
				dlg.setCanceledOnTouchOutside(false); // 点击屏幕不让dialog消失
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						BackgroundTask.this.cancel(true);
					}
				});
				try {
					dlg.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			// Dismiss errors are ignored, and dlg is cleared so a finished task keeps no dialog.
			if (dlg != null && dlg.isShowing()) {
				try {
					dlg.dismiss();
				} catch (Exception e) {
				}
			}
			dlg = null;
		}
	}
}
