/*
 * Base for activities with a custom title bar. onCreate applies the theme from theme() and
 * requests the custom title feature. afterViews then installs actionBarLayout() and looks up the
 * title, back and next views. The back view calls onBackEvent, and the next view is shown, given
 * an icon and wired up through setNextClick. Subclasses override theme() or actionBarLayout(), and
 * a zero theme skips the feature request and the view lookups. BackgroundTask wraps AsyncTask so
 * that an optional message shows a cancelable progress dialog while the task runs.
 */
package cn.valtafen.build.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.ui.basic.BasicActivity;

public abstract class BaseActivity extends BasicActivity {

	protected RelativeLayout actionBar;
	protected TextView titleName;
	protected View back;
	protected View next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to come before super.onCreate for the theme to apply to the window.
		int theme = this.theme();
		if (theme != 0) {
			this.setTheme(theme);

		}
		super.onCreate(savedInstanceState);
		if (theme != 0) {
			// requestWindowFeature must run before the content view is set.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
	}

	protected int theme() {
		return R.style.title_theme;
	}

	protected int actionBarLayout() {
		return R.layout.action_bar_gray;
	}

	/**
	 * Must run after the content view is set so the requested custom title exists. When theme() is
	 * 0 the bar fields stay null.
	 */
	void afterViews() {

		this.getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, actionBarLayout());
		int theme = this.theme();
		if (theme != 0) {
			actionBar = (RelativeLayout) getWindow().findViewById(
					R.id.action_bar);
			titleName = (TextView) getWindow().findViewById(R.id.title_name);
			// The back and next views are found through the activity, and the title views through
			// the window. The back view is always made visible.
			back = (View) this.findViewById(R.id.back);
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackEvent();
				}
			});
			next = (View) this.findViewById(R.id.next);
		}
	}

	protected void setTitleName(String titleName) {
		this.titleName.setText(titleName);
	}

	protected void setTitleName(int resId) {
		this.titleName.setText(resId);
	}

	protected void setBackResId(int resId) {
		if (back != null && back instanceof ImageView) {
			((ImageView) back).setImageResource(resId);
		}
	}

	/**
	 * When the listener is null this does nothing and returns null. Otherwise it shows next, sets
	 * the icon only if next is an ImageView, and wraps the listener. With oneClick true, the view
	 * hides itself before calling the listener, so it stays gone until it is shown again. The
	 * method returns next.
	 */
	protected View setNextClick(final int resId, final View.OnClickListener onClickListener, final boolean oneClick) {
		View view = null;
		if (onClickListener != null) {
			this.next.setVisibility(View.VISIBLE);
			if (next instanceof ImageView) {
				((ImageView) next).setImageResource(resId);
			}
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (oneClick) {
						v.setVisibility(View.GONE);
					}
					onClickListener.onClick(v);
				}
			});
			view = next;
		}
		return view;
	}

	protected View setNextClick(final int resId, final View.OnClickListener onClickListener) {
		return setNextClick(resId, onClickListener, false);
	}

	protected boolean isNextClickEnabled() {
		// Returns false when next was never found.
		return next != null ? next.isEnabled() : false;
	}

	protected void setNextClickEnabled(boolean enabled) {
		if (next != null) {
			next.setEnabled(enabled);
		}
	}

	/**
	 * Clears the icon, hides the view and removes its listener. Does nothing when next is null.
	 */
	protected void removeNextClick() {
		if (next != null) {
			if (next instanceof ImageView) {
				((ImageView) next).setImageBitmap(null);
			}
			next.setVisibility(View.GONE);
			next.setOnClickListener(null);
		}
	}

	protected void addNextClick(View view) {
		if (view != null) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// -1 is RelativeLayout.TRUE, which aligns the view to the bar's right edge.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			actionBar.addView(view, layoutParams);
		}
	}

	/**
	 * Inner class, so it must be created inside a BaseActivity, whose context it uses for
	 * getString and the dialog.
	 */
	protected abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

		private String msg;
		private ProgressDialog dlg = null;

		BackgroundTask() {
		}

		/**
		 * The string resource is resolved when the task is constructed.
		 */
		BackgroundTask(int msg) {
			this.msg = getString(msg);
		}

		BackgroundTask(String msg) {
			this.msg = msg;
		}

		@Override
		protected void onPreExecute() {
			// A null or empty message means no dialog is shown.
			if (!TextUtils.isEmpty(msg)) {
				dlg = new ProgressDialog(BaseActivity.this);
				dlg.setMessage(msg);
				dlg.setCanceledOnTouchOutside(false);
				// Cancelling the dialog, for example with the back key, closes it and calls
				// cancel(true). AsyncTask then calls onCancelled instead of onPostExecute.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}
				});
				// show can throw if the activity's window is no longer valid. The error is printed
				// and the task goes on.
				try {
					dlg.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			// Dismisses the dialog only if it is still showing, and clears the reference either
			// way. Subclasses that override this must call super, or the dialog stays open.
			super.onPostExecute(result);
			if (dlg != null && dlg.isShowing() && dlg.isShowing()) {
				dlg.dismiss();
			}
			dlg = null;
		}
	}
}
