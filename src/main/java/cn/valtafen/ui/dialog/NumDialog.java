/*
 * Shows a dialog for editing a quantity of at least one each time run is called, starting from the
 * given number; the optional tag is passed back with the result. The reduce and add buttons step
 * the typed value through setNums. The OK button parses and clamps the value, reports it to
 * NumChangeListener, then hides the soft keyboard.
 */
package cn.valtafen.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.valtafen.R;

public class NumDialog implements Runnable {

	private EditText editText = null;
	private int num = 1;
	private Context context;
	private NumChangeListener changeListener;
	private String tag;

	public NumDialog(Context context, int num) {
		this.context = context;
		this.num = num;
	}

	public NumDialog(Context context, int num, String tag) {
		this.context = context;
		this.num = num;
		this.tag = tag;
	}

	public void run() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_num, null);
		editText = (EditText) dialogView.findViewById(R.id.num);
		editText.setText(num + "");
		String etable = editText.getText().toString();
		if (etable.length() > 0) {
			editText.setSelection(0, etable.length());
		}

		final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus and the forced keyboard are requested 200 ms later, after show() at the end of run
		// has put the dialog up; the Handler needs a looper on the calling thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				editText.requestFocus();
				inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
			}
		}, 200);

		View delButton = dialogView.findViewById(R.id.reduce);
		delButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setNums(-1);
			}
		});

		View addButton = dialogView.findViewById(R.id.add);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setNums(1);
			}
		});

		new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_title_modify_num)
				.setNeutralButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (changeListener != null) {
							// Empty text counts as 1, unparsable text keeps the last value, and
							// anything at or below 1 becomes 1; num changes only when a listener
							// is set.
							String num = editText.getText().toString();
							if (num.equals("")) {
								num = "1";
							}
							try {
								NumDialog.this.num = Integer.parseInt(num);
							} catch (NumberFormatException e) {
							}
							if (NumDialog.this.num <= 1) {
								NumDialog.this.num = 1;
							}
							changeListener.onChange(NumDialog.this.num, tag);
						}
						inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
						dialog.dismiss();
					}
				}).setView(dialogView).show();
	}

	/**
	 * Steps the shown value by the given delta and selects all of it; for example, 3 with -1 gives
	 * 2, and 1 with -1 stays at 1. Empty text is read as 1, and unparsable text falls back to the
	 * last value.
	 */
	private void setNums(int num) {
		String txtNum = editText.getText().toString();
		if (txtNum.equals("")) {
			txtNum = "1";
		}
		int intNum = this.num;
		try {
			intNum = Integer.parseInt(txtNum);
		} catch (NumberFormatException e) {
		}

		intNum += num;
		if (intNum < 1) {
			intNum = 1;
		}
		this.num = intNum;
		editText.setText(this.num + "");
		String etable = editText.getText().toString();
		if (etable.length() > 0) {
			editText.setSelection(0, etable.length());
		}
	}

	public void setOnChangeListener(NumChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public interface NumChangeListener {
		public void onChange(int num, String tag);
	}

}
