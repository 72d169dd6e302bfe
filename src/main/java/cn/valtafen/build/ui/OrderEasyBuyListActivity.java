/*
 * Shows the user's saved delivery contacts and hands the one they tap back to the calling
 * activity. After the views are bound, init builds a header row and sets an adapter over the
 * shared easyBuys field, then getCartData fills that field from a server response. The add button
 * opens OrderEasyBuyAddActivity_ for request code 1, and onActivityResult inserts the returned
 * entry. easyBuys starts out null and is created by whichever of the network reply or an add
 * result arrives first. The adapter reports nothing until then.
 */
package cn.valtafen.build.ui;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valtafen.R;
import cn.valtafen.build.entity.EasyBuy;
import cn.valtafen.build.entity.ListMyEasyBuys;
import cn.valtafen.net.HttpPost;
import cn.valtafen.ui.BaseActivity;
import cn.valtafen.util.DensityUtil;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@EActivity(R.layout.common_list)
public class OrderEasyBuyListActivity extends BaseActivity {

	private ListMyEasyBuys easyBuys;
	@ViewById(R.id.common_list)
	ListView list;
	@ViewById(R.id.common_title_name)
	TextView titleName;
	@ViewById(R.id.common_title_ok)
	ImageView ok;

	@AfterViews
	void init() {
		// The title comes from a string resource; the header text below is set as a literal.
		setTitleName(R.string.title_address_list);
		final Context context = getApplicationContext();
		LinearLayout headView = new LinearLayout(context);
		headView.setOrientation(LinearLayout.VERTICAL);

		ImageView add = new ImageView(context);
		add.setAdjustViewBounds(true);
		add.setImageResource(R.drawable.tz_btn_easy_buy_add);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, DensityUtil.px(84));
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.setMargins(DensityUtil.px(10), DensityUtil.px(10), DensityUtil.px(10), DensityUtil.px(10));
		headView.addView(add, params);
		
		View driver = new View(context);
		driver.setBackgroundResource(R.drawable.tz_order_info_driver);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(DensityUtil.px(10), DensityUtil.px(10), DensityUtil.px(10), DensityUtil.px(10));
		headView.addView(driver, params);
		
		TextView textView = new TextView(context);
		textView.setText("常用联系人：");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		// The colour is packed ARGB; the leading 0xff makes it fully opaque.
		textView.setTextColor((0xff434343));
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(DensityUtil.px(10), DensityUtil.px(10), DensityUtil.px(10), DensityUtil.px(10));
		headView.addView(textView, params);
		
		// The header must be added before setAdapter, because older Android versions refuse
		// addHeaderView once an adapter is set. Passing false makes the header unselectable, so
		// clicks on row 0 go to the add button only.
		list.addHeaderView(headView, null, false);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(OrderEasyBuyListActivity.this,
						OrderEasyBuyAddActivity_.class);
				// Request code 1 is the value onActivityResult checks before taking the returned
				// entry.
				startActivityForResult(i, 1);
			}
		});
		// The adapter must exist before getCartData runs, because the response callback calls
		// notifyDataSetChanged on it.
		adapter = new ListAdapter();
		list.setAdapter(adapter);
		getCartData();
	}
	
	private ListAdapter adapter;
	private void getCartData() {
		// The resource id is the wait message for the HttpPost progress dialog while the request
		// runs.
		new HttpPost(this, R.string.dialog_load_wait) {

			@Override
			protected void requestParams(ArrayList<NameValuePair> params) {
				params.add(new BasicNameValuePair("from", "1"));
			}

			@Override
			protected void onHandleNoData() {
				Toast.makeText(OrderEasyBuyListActivity.this, R.string.nodata,
						Toast.LENGTH_LONG).show();
			}

			@Override
			protected void onHandleData(String json) {
				// The list is created lazily here and in onActivityResult, so either path can run
				// first without losing the other's data.
				if (easyBuys == null) {
					easyBuys = new ListMyEasyBuys();
				}
				// The raw JSON is handed to ListMyEasyBuys to parse, and the adapter is then told
				// to redraw from it.
				easyBuys.setJson(json);
				adapter.notifyDataSetChanged();
			}

		}.post("https://www.photoprint.example/m/easybuy/list/my");
	}
	@ItemClick(R.id.common_list) 
	void list(int position) {
		// ListView positions include the header, so getItem shifts by one. A tap on the first
		// contact arrives as position 1 and reads easyBuys.get(0). A null result skips returning a
		// result.
		EasyBuy buy = (EasyBuy) adapter.getItem(position);
		if (buy != null) {
			Intent i = new Intent();
			// The caller receives the chosen entry as a Serializable extra under "easyBuy", the
			// same key the add screen uses.
			i.putExtra("easyBuy", buy);
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1) {
			if (data != null) {
				EasyBuy buy = (EasyBuy) data.getSerializableExtra("easyBuy");
				if (easyBuys == null) {
					easyBuys = new ListMyEasyBuys();
				}
				// The new entry is added with index 0 and the list is refreshed. A null data
				// intent is ignored.
				easyBuys.add(buy, 0);
				adapter.notifyDataSetChanged();
			}
		}
	}

	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// This stays 0 until data arrives, so the list shows only the header.
			return easyBuys == null ? 0 : easyBuys.size();
		}

		@Override
		public Object getItem(int position) {
			return easyBuys == null ? null : easyBuys.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// A recycled row already carries its ViewHolder in its tag, which skips the
			// findViewById lookups.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_easy_buy, null);
				vh = new ViewHolder();
				vh.name = (TextView) convertView.findViewById(R.id.easy_buy_name);
				vh.easy_buy_content = (TextView) convertView.findViewById(R.id.easy_buy_content);
				vh.mobile = (TextView) convertView.findViewById(R.id.easy_buy_mobile);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			EasyBuy easyBuy = easyBuys.get(position);
			vh.name.setText(easyBuy.getName());
			vh.easy_buy_content.setText("收货地址：" + easyBuy.getFullAddress());
			vh.mobile.setText(easyBuy.getMobileNo());
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView easy_buy_content;
			TextView mobile;
		}

	}
}
