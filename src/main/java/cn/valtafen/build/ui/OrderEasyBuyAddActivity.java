/*
 * Shows a form that creates a delivery-address record and posts it to the server. The area field
 * cannot be typed into: focusing or tapping it opens an AreaDialog, whose callback fills province,
 * city and county, looks up a postcode with ZipHelper, and moves focus to the address field. add
 * checks each field in order, stopping at the first failure with a toast, then posts the values.
 * On success it returns the server's EasyBuy as the activity result. ZipHelper is cleared when the
 * screen is destroyed.
 */
package cn.valtafen.build.ui;

import android.content.Intent;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valtafen.R;
import cn.valtafen.build.entity.EasyBuy;
import cn.valtafen.build.entity.ZipHelper;
import cn.valtafen.net.HttpGenericPost;
import cn.valtafen.ui.BaseActivity_;
import cn.valtafen.ui.dialog.AreaDialog;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@EActivity(R.layout.build_order_easy_buy_add)
public class OrderEasyBuyAddActivity extends BaseActivity_ {

	@ViewById(R.id.easy_buy_name_add)
	EditText easyBuyName;
	@ViewById(R.id.easy_buy_area_add)
	EditText easyBuyArea;
	@ViewById(R.id.easy_buy_address_add)
	EditText easyBuyAddress;
	@ViewById(R.id.easy_buy_mobile_add)
	EditText easyBuyMobile;
	@ViewById(R.id.easy_buy_postcode_add)
	EditText easyBuyPostcode;
	ImageView ok;
	TextView titleName;

	@AfterViews
	void init() {
		setTitleName(R.string.label_easy_buy_add);
		setNextClick(R.drawable.tz_dingbutonglan_chengsebeijing_wancheng,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						add();
					}
				});
		// While lockArea is true, an insertion returns "" and is dropped, and a deletion (empty
		// source) returns the replaced span unchanged, so keyboard edits have no effect.
		easyBuyArea.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Returning null accepts the edit as typed, which only happens during the
				// programmatic setText in onOK.
				if (lockArea) {
					return source.length() < 1 ? dest.subSequence(dstart, dend)
							: "";
				}
				return null;
			}
		} });

		easyBuyArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The first tap gives the field focus and opens the dialog here; later taps while
				// it is still focused go through the click listener below.
				isAreaFocus = hasFocus;
				if (hasFocus) {
					// The dialog is created lazily once and reused; it is posted as a Runnable
					// rather than shown directly.
					if (dialog == null) {
						dialog = new AreaDialog(OrderEasyBuyAddActivity.this);
						dialog.setOnOK(onOK);
					}
					Handler h = new Handler();
					h.post(dialog);
				}
			}
		});

		easyBuyArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAreaFocus) {
					if (dialog == null) {
						dialog = new AreaDialog(OrderEasyBuyAddActivity.this);
						dialog.setOnOK(onOK);
					}
					Handler h = new Handler();
					h.post(dialog);
				}
			}
		});
	}

	private boolean lockArea = true;

	private String provinceText;

	private String cityText;

	private String countyText;
	private AreaDialog dialog;
	AreaDialog.OnOK onOK = new AreaDialog.OnOK() {
		@Override
		public void ok(String province, String city, String county) {
			provinceText = province;
			cityText = city;
			countyText = county;
			// setText also passes through the input filter, so the lock is lifted just long enough
			// for the chosen area to be written.
			lockArea = false;
			easyBuyArea.setText(provinceText + cityText + countyText);
			lockArea = true;
			// Fills the postcode from the chosen area; the user can still edit it before
			// submitting.
			String zip = ZipHelper.getZip(provinceText, cityText, countyText);
			easyBuyPostcode.setText(zip);
			easyBuyAddress.requestFocus();
		}
	};
	private boolean isAreaFocus = true;

	void add() {
		final String nameText = easyBuyName.getText().toString();
		if (!hasLength(nameText)) {
			// Builds the message from the field's label with its full-width colon removed.
			showText(getString(R.string.label_easy_buy_name).replace("：", "")
					+ "不能为空");
			return;
		}
		// Checks countyText rather than the field text, because the area only counts once it has
		// been chosen through the dialog.
		if (!hasLength(countyText)) {
			showText(getString(R.string.label_easy_buy_area).replace("：", "")
					+ "不能为空");
			return;
		}
		final String addressText = easyBuyAddress.getText().toString();
		if (!hasLength(addressText)) {
			showText(getString(R.string.label_easy_buy_fulladdress).replace("：",
					"") + "不能为空");
			return;
		}
		final String postcodeText = easyBuyPostcode.getText().toString();
		if (!hasLength(postcodeText)) {
			showText(getString(R.string.label_easy_buy_postcode).replace("：",
					"") + "不能为空");
			return;
		}
		// Example: "100080" has length 6 and parses, so it passes; "10008a" throws
		// NumberFormatException and fails.
		if (!checkLength(postcodeText, 6)) {
			showText(getString(R.string.label_easy_buy_postcode).replace("：",
					"") + "格式错误");
			return;
		}
		final String mobileText = easyBuyMobile.getText().toString();
		if (!hasLength(mobileText)) {
			showText(getString(R.string.label_easy_buy_mobile).replace("：", "")
					+ "不能为空");
			return;
		}
		if (!checkLength(mobileText, 11)) {
			showText(getString(R.string.label_easy_buy_mobile).replace("：", "")
					+ "格式错误");
			return;
		}

		new HttpGenericPost<EasyBuy>(this, R.string.dialog_add_wait) {

			@Override
			protected void onComplate(EasyBuy e) {
				// On success the created EasyBuy goes back to the caller under "easyBuy"; on
				// failure the server's message is shown and the form stays open.
				if (e.isSuccess()) {
					showText(R.string.tips_add);
					Intent intent = new Intent();
					intent.putExtra("easyBuy", e);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					showText(e.getMessage());
				}
			}

			@Override
			protected String jsonKey() {
				return "easyBuy";
			}

			@Override
			protected void requestParams(ArrayList<NameValuePair> params) {
				// The final locals captured here are the values that passed validation; province,
				// city and county come from the dialog fields.
				params.add(new BasicNameValuePair("name", nameText));
				params.add(new BasicNameValuePair("a.province", provinceText));
				params.add(new BasicNameValuePair("a.city", cityText));
				params.add(new BasicNameValuePair("a.county", countyText));
				params.add(new BasicNameValuePair("address", addressText));
				params.add(new BasicNameValuePair("postcode", postcodeText));
				params.add(new BasicNameValuePair("mobileNo", mobileText));
			}
		}.post("https://www.photobook.example/m/easybuy/add");
	}

	void showText(int resTxt) {
		showText(getString(resTxt));
	}

	void showText(String info) {
		Toast toast = Toast.makeText(getApplicationContext(), info,
				Toast.LENGTH_SHORT);
		// Shown near the top, 100 px down, so the keyboard does not cover it.
		toast.setGravity(Gravity.TOP, 0, 100);
		toast.show();
	}

	private boolean hasLength(String c) {
		// Only null and "" fail; a whitespace-only entry passes.
		return (c != null && !c.equals(""));
	}

	// Exact length and numeric only
	private boolean checkLength(String c, int f) {
		int len = c.length();
		if (len == f) {
			try {
				Long.parseLong(c);
				return true;
			} catch (NumberFormatException e) {

			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Clears ZipHelper before the activity is torn down, since onOK may have used it for
		// postcode lookups.
		ZipHelper.clear();
		super.onDestroy();
	}

}
