/*
 * Shows the user's orders in a pull-to-refresh list and opens an order's details on tap. Every
 * load goes through post(), which sends the shared httpParams map to the order endpoint, along
 * with the common parameters from AppUtils. postHandler parses the reply into the shared orders
 * object and refreshes the adapter, which reads its rows straight from orders. Pulling down, or
 * returning from a screen with RESULT_OK, clears httpParams and orders so the next reply starts a
 * fresh list; pulling up adds the next page number instead.
 */
package cn.valtafen.my.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.EasyBuy;
import cn.valtafen.handler.PostHandler;
import cn.valtafen.image.AsyncImage4OrderCover;
import cn.valtafen.image.AsyncImageFromHttpLoader;
import cn.valtafen.my.entity.Orders;
import cn.valtafen.my.entity.SimpleOrder;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.ui.BaseActivity_;
import cn.valtafen.ui.WebActivity_;
import cn.valtafen.ui.widget.PullListView;
import cn.valtafen.util.AppUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@EActivity(R.layout.my_order)
public class MyOrderActivity extends BaseActivity_ {
	@ViewById(R.id.order_null)
	LinearLayout orderNull;
	@ViewById(R.id.list)
	PullListView list;
	
	/**
	 * Created lazily by getHttpParams; holds only extra request fields such as the page number,
	 * and is cleared to ask for the first page again.
	 */
	private HashMap<String, Object> httpParams = null;
	/**
	 * Null until the first reply is handled; while it is null the adapter reports zero rows and
	 * getItem returns null, so taps are ignored.
	 */
	private Orders orders;
	private ListViewAdapter adapter;
	
	@AfterViews
	void _afterViews(){
		setTitleName(R.string.my_order);
		// The title bar's right-hand button opens the web screen with a URL that
		// AppUtils.formatURL builds from the placeholder template.
		setNextClick(R.drawable.tz_kefuanniu, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyOrderActivity.this, WebActivity_.class);
				intent.putExtra("url", AppUtils.formatURL("https://www.valtafen.example/w/talks/user_view?userId=%s&upwd=%s&app=%d&ver=%d"));
				intent.putExtra("title", "客服与消息");
				startActivity(intent);
			}
		}, false);
		adapter = new ListViewAdapter();
		list.setAdapter(adapter);
		list.setOnRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh(boolean down) {
				// A pull down reloads from the start: with no page parameter and orders reset to
				// null, onHandleData builds a new Orders for the reply. Otherwise the next page is
				// requested, and if orders is still null the page sent is 0.
				if(down){
					getHttpParams().clear();
					orders = null;
				}else{
					getHttpParams().put("pv.currentPage", orders != null ? orders.nextPage(): 0);
				}
				post();
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is offset by the list's header view
				SimpleOrder order = (SimpleOrder) adapter.getItem(position - 1);
				if (order != null) {
					Intent intent = new Intent(MyOrderActivity.this, OrderInfoActivity_.class);
					intent.putExtra("orderId", order.getId());
					startActivityForResult(intent, 2);
				} 
			}
		});
		post();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any screen returning RESULT_OK triggers a full reload, whatever its request code;
		// request code 1 also shows the payment-success toast.
		if(resultCode == RESULT_OK){
			getHttpParams().clear();
			orders = null;
			post();
			
			if(requestCode == 1){
				Toast.makeText(App.getInstance(), R.string.succ_pay, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	
	/**
	 * Reads rows directly from the activity's orders field, so it must be notified after orders
	 * changes.
	 */
	class ListViewAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = LayoutInflater.from(App.getInstance());
		/**
		 * The callback runs when a cover finishes loading and finds the row's ImageView by the
		 * path stored as its tag. If that row has been recycled for another order, no view carries
		 * the tag and the bitmap is dropped.
		 */
		private AsyncImage4OrderCover imageLoader = new AsyncImage4OrderCover(
				new AsyncImageFromHttpLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bm, int w, String path) {
						ImageView view = (ImageView) list.findViewWithTag(path);
						if(view != null){
							view.setImageBitmap(bm);
						}
					}
				});
		
		public ListViewAdapter(){
		}

		@Override
		public int getCount() {
			return orders == null ? 0 : orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders == null ? null : orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parnet) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_my_order, null);
				holder.cover = (ImageView)convertView.findViewById(R.id.cover);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.easyBuyName = (TextView)convertView.findViewById(R.id.easy_buy_name);
				holder.price = (TextView)convertView.findViewById(R.id.price);
				holder.orderId = (TextView)convertView.findViewById(R.id.order_id);
				holder.status = (TextView)convertView.findViewById(R.id.order_status);
				holder.createTime = (TextView)convertView.findViewById(R.id.create_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			SimpleOrder order = orders.get(position);
			if (order != null) {
				holder.name.setText(order.getOrderName());
				// Payables are in hundredths: 1250 becomes 12.5 and prints as ￥12.50元. The ( flag
				// prints a negative value such as -300 as ￥(3.00)元.
				String priceText = String.format("￥%(.2f元", order.getPayables() / 100.0f);
				holder.price.setText(Html.fromHtml(priceText));
				EasyBuy easyBuy = order.getEasyBuy();
				if(easyBuy != null){
					holder.easyBuyName.setText("收货人：" + order.getEasyBuy().getName());	
				}else{
					holder.easyBuyName.setText("收货人：" + order.getEasyBuyName());
				}
				holder.orderId.setText(order.getOrderNo());
				holder.status.setText(order.status());
				// Status 1 is drawn red and every other status dark gray; the colour is set on
				// every bind because the view may be recycled.
				if(order.getStatus() == 1){
					holder.status.setTextColor(0xffff0000);
				}else{
					holder.status.setTextColor(0xff414141);
				}
				holder.createTime.setText(order.getCreate());
				String path = order.getCover();
				// 设置缺省图
				holder.cover.setImageBitmap(null);
				// Clearing the tag first stops a late callback for the order this recycled row
				// showed before from drawing into it.
				holder.cover.setTag(null);
				if (path != null) {
					// set tag to the image view.
					holder.cover.setImageBitmap(null);
					holder.cover.setTag(path);
					// The key id must parse as an int, or NumberFormatException is thrown here. A
					// non-null return is shown at once; otherwise the image arrives through the
					// tag lookup in the callback.
					Bitmap bm = imageLoader.loadDrawable(path,Integer.parseInt(order.getKeyId()));
					if (bm != null) {
						holder.cover.setImageBitmap(bm);
					}
				} else {
					holder.cover.setImageResource(R.drawable.uploading);
				}
			}
			return convertView;
		}
		
		private class ViewHolder{
			ImageView cover;
			TextView name;
			TextView easyBuyName;
			TextView price;
			TextView orderId;
			TextView status;
			TextView createTime;
		}
	}
	
	private final PostHandler postHandler = new PostHandler() {
		@Override
		public String excute(String url) {
			try {
				ArrayList<NameValuePair> params = AppUtils.getHttpParamsNeed();
				HashMap<String, Object> httpParams = getHttpParams();
				for(Map.Entry<String, Object> nameValuePair:  httpParams.entrySet()){
					params.add(new BasicNameValuePair(nameValuePair.getKey(), nameValuePair.getValue().toString()));
				}
				return HttpClientConnect.doPost(url, params);
			} catch (IOException e) {
				Toast.makeText(App.getInstance(), R.string.error_network, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onRefreshStart() {
			orderNull.setVisibility(View.GONE);
		}
		
		@Override
		protected void onHandleData(String json) {
			if(orders == null){
				orders = new Orders();
			}
			orders.setJson(json);
			if(orders.isSuccess()){
				adapter.notifyDataSetChanged();
				// A successful but empty result swaps the list for the empty-state layout.
				if (adapter.getCount() == 0) {
					orderNull.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
				}
				list.onRefreshComplete(orders);
			}else{
				if(orders!= null && orders.getMessage() != null){
					Toast.makeText(MyOrderActivity.this, orders.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	private static final int REQUEST_ORDER_ADD = 1;
	private void post(){
		if(postHandler != null){
			postHandler.doWork("https://www.valtafen.example/m/order/v2/user/view");
		}
	}
	
	/**
	 * Creates the map on first use so callers never get null.
	 */
	private HashMap<String, Object> getHttpParams(){
		if(httpParams == null){
			httpParams = new HashMap<String, Object>();
		}
		return httpParams;
	}
}
