/*
 * Shows one order's details fetched from the server and lets the user pay, cancel, delete, copy
 * the order number or open logistics. _afterViews sets up the item list and calls getOrderData,
 * whose parsed Order is pushed into every view by onComplate. The same fetch runs again after each
 * activity result, after the pay-result dialog and from the menu. Payment takes one of three
 * routes picked by the payType radio group: a web page, the secure-pay client driven through
 * AlipayPost and mHandler, or DallanexActivity started by DallanexPost. onActivityResult records
 * success in rePay, which onBackEvent turns into RESULT_OK for the caller.
 */
package cn.valtafen.my.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.valtafen.R;
import cn.valtafen.build.entity.Delivery;
import cn.valtafen.build.entity.EasyBuy;
import cn.valtafen.build.entity.FirstFreeSubject;
import cn.valtafen.build.entity.FreeShippingRecord;
import cn.valtafen.build.entity.Gift;
import cn.valtafen.build.entity.OrderItem;
import cn.valtafen.build.widget.OrderItemListAdapter;
import cn.valtafen.build.widget.OrderItemListView;
import cn.valtafen.handler.PostHandler;
import cn.valtafen.image.AsyncImageFromHttpLoader;
import cn.valtafen.my.entity.Logistic;
import cn.valtafen.my.entity.Order;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.net.HttpPost;
import cn.valtafen.pay.alipay.BaseHelper;
import cn.valtafen.pay.alipay.MobileSecurePayHelper;
import cn.valtafen.pay.alipay.MobileSecurePayer;
import cn.valtafen.task.FirstFreeSubjectTask;
import cn.valtafen.ui.BaseActivity_;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.ui.WebActivity_;
import cn.valtafen.ui.fragment.AdSplashFragment_;
import cn.valtafen.uploader.services.UploadManager;
import cn.valtafen.uploader.services.UploadService;
import cn.valtafen.util.AppUtils;

import com.dallanex.creditcard.android.DallanexActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoActivity extends BaseActivity_ {

	/**
	 * Assigned only in _afterViews, so it stays null until the views are set up.
	 */
	private OrderItemListAdapter listAdapter;
	
	TextView orderTotalPrice;
	TextView orderPostFee;
	TextView orderUserScore;
	TextView orderPayPrice;
	TextView createTime;
	TextView status;
	ImageView orderRepay;

	TextView easyBuyName;
	TextView easyBuyMobile;
	TextView easyBuyContent;
	
	//赠送的信息
	TableRow freeRow;
	TextView freeLabel;
	TextView freeContent;
	
	//优惠
	TableRow preferential_row;
	TextView preferential_label;
	TextView preferential_content;
	
	//包邮
	TableRow free_shipping_row;
	TextView free_shipping_label;
	TextView free_shipping_content;
	
	//物流信息
	TableLayout orderDeliveryLayout;
	TextView deliveryCompany;
	TextView deliveryNo;
	TextView deliveryDetail;
	
	TableLayout payInfo;
	TextView order_pay_price_total;
	
	ScrollView scrollView;
	OrderItemListView bookList;
	/**
	 * Sent as the orderId parameter by getOrderData and by alipaySubmit; alipaySubmit does nothing
	 * while it is null or empty.
	 */
	String orderId;
	
	TextView serialNo;
	TextView orderCopy;
	
	RadioGroup payType;
	LinearLayout pay_layout;
	
	/**
	 * Read only in onBackEvent: when false and rePay is set, back returns RESULT_OK.
	 */
	boolean pay;//是否支付
	
	TableLayout order_paytype_layout;
	TextView order_info_pay_trade_no;//支付交易号
	TextView order_info_pay_type;//支付方式
	
	/**
	 * When true, back opens the main tab screen instead of returning a result.
	 */
	boolean backToMain;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded because _afterViews may never have run, leaving the adapter null.
		if(listAdapter != null) {
			listAdapter.clear();
		}
		// Pairs with the registration in onCreate; the field is created with the instance and
		// never reassigned, so it is non-null here.
		if(mPackageInstallationListener != null) {
			unregisterReceiver(mPackageInstallationListener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//检测支付包安装事件
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(mPackageInstallationListener, filter);
    }
	
	/**
	 * Needs bookList bound and orderId set, because it attaches the adapter and immediately
	 * requests the order.
	 */
	void _afterViews() {
		listAdapter = new OrderItemListAdapter(this);
		// Images arrive asynchronously, so the bitmap goes to the ImageView in bookList whose tag
		// equals its URL; if no view currently carries that tag, the bitmap is not shown.
		listAdapter.setImageCallback(new AsyncImageFromHttpLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageDrawable, int what, String imageUrl) {
				ImageView imagParent = (ImageView)bookList.findViewWithTag(imageUrl);
				if(imagParent != null) {
					imagParent.setImageBitmap(imageDrawable);
				}
			}
		});
		bookList.setAdapter(listAdapter);
		
		setTitleName(R.string.title_order);
		getOrderData();
	}

	/**
	 * Posts orderId to the detail endpoint; on code 200 the "order" field is parsed into an Order
	 * and handed to onComplate, any other code shows the server's msg. A JSONException is only
	 * printed, leaving the screen as it was.
	 */
	private void getOrderData() {
		new HttpPost(this, R.string.dialog_order_check) {
			@Override
			protected void requestParams(ArrayList<NameValuePair> params) {
				params.add(new BasicNameValuePair("orderId", orderId));
			}

			@Override
			protected void onHandleData(String json) {
				Order order = new Order();
				try {
					JSONObject jsonObject = new JSONObject(json);
					if (jsonObject.getInt("code") != 200) {
						AppUtils.showText(jsonObject.getString("msg"));
					} else {
						order.setJson(jsonObject.getString("order"));
						onComplate(order);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
            @Override
            protected void onRefreshStart() {
            	// Clearing the pay section and the title-bar action before each refresh keeps a
            	// changed status from leaving stale pay or cancel controls; onComplate adds back
            	// only what the new status allows.
            	pay_layout.setVisibility(View.GONE);
            	payInfo.setVisibility(View.GONE);
                removeNextClick();
				super.onRefreshStart();
			}
            
            @Override
            protected void onHandleNoData() {
            	// With no order data there is nothing to show, so the screen closes.
            	finish();
            }
            
		}.post("https://www.photobook.example/m/order/v2/detail");
	}
	
	@Override
	protected void onBackEvent() {
		if(backToMain) {
		    Intent intent = new Intent(this, MainTabActivity_.class);
		    intent.putExtra("intent_tag", AdSplashFragment_.class.getCanonicalName());
		    startActivity(intent);
		} else {
			if(!pay && rePay) {
				setResult(Activity.RESULT_OK);
			}
		}
		super.onBackEvent();
	}

	/**
	 * Fills every section from one Order and can run many times on the same screen, so optional
	 * rows are hidden first and shown only when their record exists. Amounts are in hundredths of
	 * a yuan and divided by 100f; "%(.2f" prints two decimals and wraps negatives in parentheses,
	 * so 12345 shows as 123.45元 and -500 as (5.00)元.
	 */
	private void onComplate(final Order entity) {
		final int subScore = entity.getSubScore();
		
		serialNo.setText(entity.getOrderNo());
		//复制
		orderCopy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String orderNo = entity.getOrderNo();
				// Nothing is copied when the order number is null or empty.
				if(!TextUtils.isEmpty(orderNo)) {
					ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setText(entity.getOrderNo());
					AppUtils.showText(entity.getOrderNo() + " 已复制剪贴板");
				}
				
			}
		});
		
		status.setText(entity.status());
		createTime.setText(entity.getCreate());
		// tradeNo wins over getDallanexTradeNo when both are non-empty; the block is hidden when
		// the order is not a trade or neither number is set.
		if(entity.isTrade()) {
			order_paytype_layout.setVisibility(View.VISIBLE);
			String alipayTradeNo = entity.getTradeNo();
			String dallanexTradeNo = entity.getDallanexTradeNo();
			if(alipayTradeNo != null && !alipayTradeNo.equals("")){
				order_info_pay_type.setText("支付宝");
				order_info_pay_trade_no.setText(alipayTradeNo);
			}else if(dallanexTradeNo!= null && !dallanexTradeNo.equals("")){
				order_info_pay_type.setText("银联U付");
				order_info_pay_trade_no.setText(dallanexTradeNo);
			}else{
				order_paytype_layout.setVisibility(View.GONE);
			}
		}else{
			order_paytype_layout.setVisibility(View.GONE);
		}
		
		// Status 1 is the only one that shows the pay controls and the cancel action; status 6
		// gets a delete action; any other status only shows the order.
		if(entity.getStatus() == 1) {
			
			status.setTextColor(Color.RED);
			pay_layout.setVisibility(View.VISIBLE);
			payInfo.setVisibility(View.VISIBLE);
			
			orderRepay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checked button picks the route: pay_type_alipay opens the order URL in
					// WebActivity_ under request code 1, pay_type_alipay_service goes through
					// alipaySubmit, and any other id posts the order id through DallanexPost.
					int buttonId = payType.getCheckedRadioButtonId();
					if(buttonId == R.id.pay_type_alipay) {
						Intent intent = new Intent(OrderInfoActivity.this, WebActivity_.class);
						intent.putExtra("url", entity.getUrl());
						intent.putExtra("title", getString(R.string.title_order_pay));
						startActivityForResult(intent, 1);
					} else {
						if(buttonId == R.id.pay_type_alipay_service){
							alipaySubmit();
						}else{
							//银联支付
							new DallanexPost().doWork(entity.getId());
						}
					}
					
					// The tapped button id is saved whichever route ran, and is restored below the
					// next time status 1 is shown.
					SharedPreferences.Editor editor = getSharedPreferences("pay_type", MODE_PRIVATE).edit();
					editor.putInt("pay_type", buttonId);
					editor.commit();
				}
			});
			
			SharedPreferences shared = getSharedPreferences("pay_type", MODE_PRIVATE);
			// Defaults to the pay_type_alipay button; a stored id may not name a RadioButton in
			// this layout, so the view is checked before being selected.
			int payTypeId = shared.getInt("pay_type", R.id.pay_type_alipay);
			View payTypeButton = findViewById(payTypeId);
			if(payTypeButton != null && payTypeButton instanceof RadioButton) {
				payTypeButton = (RadioButton)payTypeButton;
				((RadioButton)payTypeButton).setChecked(true);
			}
			
			setNextClick(R.drawable.tz_order_info_cancel, new OnClickListener() {
				@Override
				public void onClick(View view) {
					// id and fpdId captured from the order drive the cancel request and the later
					// upload cleanup.
					createCancelDialog(entity.getId(), subScore, entity.getFpdId());
				}
			}, false);
			
		} else {
			if(entity.getStatus() == 6) {
				setNextClick(R.drawable.tz_shanchu, new OnClickListener() {
					@Override
					public void onClick(View view) {
						createDelDialog(entity.getId(), subScore, entity.getFpdId());
					}
				}, false);
			}
			
			status.setTextColor(0xff414141);
			pay_layout.setVisibility(View.GONE);
			payInfo.setVisibility(View.GONE);
		}
		
		Logistic logistic = entity.getLogistic();
		if(logistic != null) {
			orderDeliveryLayout.setVisibility(View.VISIBLE);
			
			// The delivery views are looked up only when a logistic record exists, on every
			// refresh that has one.
			deliveryCompany = (TextView)findViewById(R.id.delivery_company);
			deliveryNo = (TextView)findViewById(R.id.delivery_no);
			deliveryDetail = (TextView)findViewById(R.id.delivery_detail);
			
			deliveryCompany.setText(logistic.getName());
			deliveryNo.setText(logistic.getNumber());
			
			deliveryDetail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrderInfoActivity.this, WebActivity_.class);
					// The logistics page is keyed by the order id, not the logistic number.
					intent.putExtra("url", "https://www.photobook.example/w/trade/order/logistic_view?oid=" + entity.getId());
					intent.putExtra("title", "查看物流信息");
					startActivity(intent);
				}
			});
		} else {
			orderDeliveryLayout.setVisibility(View.GONE);
		}
		
		// totalFee starts as the order total and is reduced by the starter-pack and gift amounts
		// before display; the free-shipping amount is shown but not subtracted, and the payable
		// below comes straight from getPayables.
		float totalFee = entity.getTotalFee();
		
		int freePhotoCount = entity.getFreePhotoCount();
		// Example: free photo total 300 for 3 photos shows "-  3.00元(免费3张)" in red.
		if(freePhotoCount > 0) {
			freeRow.setVisibility(View.VISIBLE);
			freeLabel.setText("免费照片：");
			freeContent.setText(Html.fromHtml(String.format("<font color='#e8563a'>-  %(.2f元(免费%d张)</font>", entity.getFreePhotoTotalFee() / 100f, freePhotoCount)));
		} else {
			freeRow.setVisibility(View.GONE);
		}
		
		//新手包
		FirstFreeSubject firstFreeSubject = entity.getFirstFreeSubject();
		// When a starter-pack record exists and yields pages, it overwrites the free-photo text in
		// the same freeRow; with zero pages the row keeps whatever the free-photo step set.
		if(firstFreeSubject != null) {
			int totalCount = 0;
			// Sums pageCount × count over items whose subject keyId appears in getSubjectKeyIds; a
			// key listed twice counts that item twice.
			for(OrderItem subject : entity.getItems()) {
				String keyId = subject.getSubject().getKeyId();
				for(String subjectKeyId : firstFreeSubject.getSubjectKeyIds()) {
					if(subjectKeyId.equals(keyId)) {
						totalCount += subject.getPageCount() * subject.getCount();
					}
				}
			}
			// Example: one matching item of 20 pages × 2 copies gives 40, capped to a maxPage of
			// 30; with a fee of 50 that is 1500.
			totalCount = Math.min(totalCount, firstFreeSubject.getMaxPage());
			
			float totalPrice = totalCount * firstFreeSubject.getFee();
			//计算折扣 
			int discount = firstFreeSubject.getDiscount();
			// Only a discount from 1 to 99 applies; 0 or 100 and above keep the full price.
			// Example: 80 turns 1500 into round(0.8 × 1500) = 1200, shown as "- 12.00元" and
			// subtracted from totalFee.
			if(discount > 0 && discount < 100) {
				//四舍五入
				totalPrice = Math.round((discount / 100f) * totalPrice);
			}
			
			if(totalCount > 0) {
				freeRow.setVisibility(View.VISIBLE);
				freeLabel.setText(firstFreeSubject.getName());
				// The description is appended to "%s" and used as the format string, given the
				// formatted price and totalCount as arguments.
				freeContent.setText(String.format("%s" + firstFreeSubject.getDescription(), String.format("- %(.2f元", totalPrice / 100f), totalCount));
				totalFee = totalFee - totalPrice;
			}
		}
		
		// Gift row is reset here so a refresh without a gift record hides a previously shown one.
		preferential_row.setVisibility(View.GONE);
		Gift gift = entity.getGiftRecord();
		if(gift != null) {
			preferential_row.setVisibility(View.VISIBLE);
			preferential_label.setText(gift.getSubjectName());
			preferential_content.setText(String.format("- %(.2f元", gift.getTotalFee() / 100f));
			totalFee = totalFee - gift.getTotalFee();
		}
		
		orderTotalPrice.setText(String.format("%(.2f元", totalFee / 100f));
		
		Delivery delivery = entity.getDelivery();
		if(delivery != null) {
			// Updated only when a delivery exists; otherwise the previous text stays.
			orderPostFee.setText(String.format("+ %s %(.2f元", delivery.getName(), delivery.getPostFee() / 100f));
		}
		
		//包邮
		free_shipping_row.setVisibility(View.GONE);
		FreeShippingRecord freeShippingRecord = entity.getFreeShippingRecord();
		if(freeShippingRecord != null) {
			free_shipping_row.setVisibility(View.VISIBLE);
			// getPayables()/100 is whole division for the %d label, so 9950 shows as 满99元包邮, while
			// the fee uses 100f and keeps decimals.
			free_shipping_label.setText(String.format("满%d元包邮", freeShippingRecord.getPayables()/100));
			free_shipping_content.setText(String.format("- %(.2f元", freeShippingRecord.getFreeFee()/100f));
		}
		
		// With points used, shows their money value and count; otherwise a zero deduction.
		if(subScore > 0) {
			orderUserScore.setText(String.format("- %(.2f元(%d印豆)", entity.getSubTotalFee() / 100f, subScore));
		} else {
			orderUserScore.setText(String.format("- %(.2f元", 0f));
		}
		
		// The same payable text goes to both the summary and the pay section.
		String price = String.format("%(.2f元", entity.getPayables() / 100f);
		orderPayPrice.setText(price);
		order_pay_price_total.setText(price);
		
		listAdapter.setOrderItems(entity.getItems());
		
		EasyBuy easyBuy = entity.getEasyBuy();
		if(easyBuy != null) {
			easyBuyName.setText(easyBuy.getName());
			easyBuyMobile.setText(easyBuy.getMobileNo());
			easyBuyContent.setText("收货地址：" + easyBuy.getFullAddress());
		}
		
	}

	/**
	 * On confirm, posts the order id plus the common parameters from AppUtils.getHttpParamsNeed to
	 * the cancel endpoint. On code 200 it sends UploadService a DELETE for fpdId when one exists,
	 * starts FirstFreeSubjectTask, and finishes with RESULT_OK and cancel=true, which lets the
	 * caller tell a cancel from a delete.
	 */
	private void createCancelDialog(final String id, final int subScore, final String fpdId) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_title_cancel_order)
		.setMessage(String.format("提醒：订单取消后不能恢复", subScore, subScore))
		.setPositiveButton(R.string.dialog_btn_cancel_order, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new PostHandler(OrderInfoActivity.this, R.string.dialog_wait) {

					@Override
					protected void onHandleData(String json) {
						try {
							JSONObject jsonObject = new JSONObject(json);
							if (jsonObject.getInt("code") == 200) {
								Toast.makeText(getApplicationContext(), "订单已取消", Toast.LENGTH_SHORT).show();
								if(fpdId != null) {
									Intent intent = new Intent(OrderInfoActivity.this, UploadService.class);
									intent.putExtra("type", UploadManager.DELETE);
									intent.putExtra("fpd_id", fpdId);
									startService(intent);
								}
								//更新
	        				    new FirstFreeSubjectTask().start();

								Intent intent = new Intent();
								intent.putExtra("cancel", true);
								setResult(Activity.RESULT_OK, intent);
								finish();
							} else {
								AppUtils.showText(jsonObject.getString("msg"));
							}
						} catch (JSONException e) {
							Toast.makeText(OrderInfoActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}

					@Override
					public String excute(String url) {
						// json stays null when the post throws IOException.
						String json = null;
						try {
							ArrayList<NameValuePair> httpParams = AppUtils.getHttpParamsNeed();
							httpParams.add(new BasicNameValuePair("orderId", id));
							json = HttpClientConnect.doPost(url, httpParams);
						} catch (IOException e) {
							e.printStackTrace();
						}
						return json;
					}

				}.doWork("https://www.photobook.example/m/order/cancel");
			}
		})
		.setNegativeButton(R.string.dialog_title_cancel_order_no, null)
		.create().show();
	}
	
	/**
	 * Same request flow as createCancelDialog against the delete endpoint, but success returns a
	 * plain RESULT_OK without extras and starts no cleanup.
	 */
	private void createDelDialog(final String id, final int subScore, final String fpdId) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_title_del_order)
		.setMessage("该订单已经签收，\n我想删除该订单的信息")
		.setPositiveButton(R.string.dialog_btn_del_order, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new PostHandler(OrderInfoActivity.this, R.string.dialog_wait) {

					@Override
					protected void onHandleData(String json) {
						try {
							JSONObject jsonObject = new JSONObject(json);
							if (jsonObject.getInt("code") == 200) {
								Toast.makeText(getApplicationContext(), "删除订单成功！", Toast.LENGTH_SHORT).show();
								//更新
								setResult(Activity.RESULT_OK);
								finish();
							} else {
								AppUtils.showText(jsonObject.getString("msg"));
							}
						} catch (JSONException e) {
							Toast.makeText(OrderInfoActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}

					@Override
					public String excute(String url) {
						String json = null;
						try {
							ArrayList<NameValuePair> httpParams = AppUtils.getHttpParamsNeed();
							httpParams.add(new BasicNameValuePair("orderId", id));
							json = HttpClientConnect.doPost(url, httpParams);
						} catch (IOException e) {
							e.printStackTrace();
						}
						return json;
					}

				}.doWork("https://www.photobook.example/m/order/sign_after_del");
			}
		})
		.setNegativeButton(R.string.dialog_btn_del_order_no, null)
		.create().show();
	}

	/**
	 * Set only to true, never cleared, so one successful payment keeps RESULT_OK on back.
	 */
	private boolean rePay;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes on every return, whatever the outcome, so the status shown matches the server.
		getOrderData();
		if(resultCode == RESULT_OK) {
			// Request 1 is the web payment route; result codes 88888 and 88889 are checked for
			// umpResultCode "0000" and tradeStatus "9000".
			if(requestCode == 1) {
				AppUtils.showText(R.string.succ_pay);
				rePay = true;
			}
		}else if(resultCode == 88888){
			if(data.getStringExtra("umpResultCode").equals("0000")){
				rePay = true;
			}
		}else if(resultCode == 88889){
			String tradeStatus = data.getStringExtra("tradeStatus");
			if(!TextUtils.isEmpty(tradeStatus)){
				if(tradeStatus.equals("9000")){
					rePay = true;
				}
			}
		}
	}

	/**
	 * Holds the "正在支付" progress shown by AlipayPost so closeProgress can dismiss it when the pay
	 * result arrives.
	 */
	private ProgressDialog mProgress = null;
	private String TAG = "VALTAFEN_PAY";
	
    /**
     * Receives the secure-pay result posted for the what value 1 that AlipayPost passes to
     * MobileSecurePayer.pay; the outer catch keeps any failure in parsing or showing from escaping
     * handleMessage.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	try{
	            String strRet = (String) msg.obj;
	            Log.e(TAG, strRet);
	            switch (msg.what) {
	            case 1:
	                {
	                    closeProgress();
	                    try {
	                        BaseHelper.log(TAG, (String) msg.obj);
	
	                        String tradeStatus;
	                        try {
	                            // 获取交易状态码
	                            String tmpStatus = "resultStatus={";
	                            int imemoStart = strRet.indexOf("resultStatus=");
	                            imemoStart += tmpStatus.length();
	                            int imemoEnd = strRet.indexOf("};memo=");
	                            tradeStatus = strRet.substring(imemoStart, imemoEnd);
	                            if (tradeStatus.equals("9000")) {
	                                tradeStatus = "支付成功。";
	                            } else {
	                                tradeStatus = "支付失败。交易状态码:" + tradeStatus;
	                            }
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                            tradeStatus = "用户取消支付。";
	                        }
	
	                        AlertDialog.Builder tDialog = new AlertDialog.Builder(OrderInfoActivity.this);
	                        tDialog.setIcon(R.drawable.infoicon);
	                        tDialog.setTitle("提示");
	                        tDialog.setMessage(tradeStatus);
	                        // The dialog can only be closed with its button, which also refreshes
	                        // the order.
	                        tDialog.setCancelable(false);
							tDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									getOrderData();
								}
							});
	                        tDialog.show();
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
	                break;
	            }
	
	            super.handleMessage(msg);
        	}catch (Exception e) {
        		e.printStackTrace();
			}
        };
    };
    
    /**
     * Sends the sign request only when the secure-pay client is detected; otherwise
     * mPackageInstallationListener calls this again once that package is installed.
     */
    public void alipaySubmit() {
        if (!TextUtils.isEmpty(orderId)) {
            MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(OrderInfoActivity.this);
            boolean isMobile_spExist = mspHelper.detectMobile_sp();
            if (isMobile_spExist)
                new AlipayPost().doWork(orderId);
        }
    }
    
    /**
     * Dismisses and forgets the progress dialog; dismiss failures are only printed.
     */
    void closeProgress() {
        try {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Requests a trade number for the order and opens DallanexActivity with it under request code
     * 888; a non-200 code shows the server's msg instead.
     */
    private final class DallanexPost extends PostHandler {

		public DallanexPost() {
			super(OrderInfoActivity.this, R.string.dialog_wait);
		}

		@Override
		protected void onHandleData(String json) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				if (jsonObject.getInt("code") == 200) {
					
					String tradeNo = jsonObject.getString("tradeNo");
					Intent intent = new Intent();
					intent.putExtra("tradeNo", tradeNo);
					intent.putExtra("payType", 9);
		            intent.setClass(OrderInfoActivity.this, DallanexActivity.class);
		            startActivityForResult(intent, 888);
				
				} else {
					AppUtils.showText(jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				Toast.makeText(OrderInfoActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}

		@Override
		public String excute(String orderId) {
			// Posts only orderId, without the common parameters used by the cancel and delete
			// requests.
			String json = null;
			ArrayList<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("orderId", orderId));
			try {
				json = HttpClientConnect.doPost("https://www.photobook.example/order/dallanex/get_trade_no", httpParams);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return json;
		}

	}
    
    
    /**
     * the AliPay post
     */
    final class AlipayPost extends PostHandler {

        private String orderId;

        public AlipayPost() {
            super(OrderInfoActivity.this, R.string.dialog_wait);
        }

        /**
         * On code 200, appends the server's sign and a sign_type of "RSA" to signData, each value
         * in double quotes, and hands that string with mHandler to MobileSecurePayer.
         */
        @Override
        protected void onHandleData(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.getInt("code") == 200) {
                    String signData = jsonObject.getString("signData");
                    String sign = jsonObject.getString("sign");
                    
                    Activity context = OrderInfoActivity.this;
                    try {
                        String strOrderInfo = signData;
                        strOrderInfo += "&sign=" + "\"" + sign + "\"";
                        strOrderInfo += "&" + "sign_type=\"RSA\"";
                        MobileSecurePayer msp = new MobileSecurePayer();
            			boolean bRet = msp.pay(strOrderInfo, mHandler, 1, context);
                		// A progress dialog is shown only when the pay call reports it started;
                		// any earlier one is closed first so only one is tracked.
                		if (bRet) {
	                        closeProgress();
	                        mProgress = BaseHelper.showProgress(context, null, "正在支付", false, true);
	                    }
                    } catch (Exception e) {
                        Toast.makeText(context, "Failure calling remote service", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(OrderInfoActivity.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(OrderInfoActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        @Override
        public String excute(String orderId) {

            // Keeps the posted id in this instance's own orderId, separate from the activity's
            // field.
            this.orderId = orderId;
            String json = null;
            ArrayList<NameValuePair> httpParams = new ArrayList<NameValuePair>();
            httpParams.add(new BasicNameValuePair("orderId", this.orderId));
            try {
                json = HttpClientConnect.doPost("https://www.photobook.example/order/alipay/rsa_sign", httpParams);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return json;
        }

    }
    
    /**
     * Reacts only to the package named in the comparison; any other installed package is ignored.
     */
    private BroadcastReceiver mPackageInstallationListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getDataString(), "package:com.alipay.android.app")) {
				alipaySubmit();
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is matched in onOptionsItemSelected to refresh the order.
		menu.add(0, 1, 0, "刷新订单信息");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:{
				getOrderData();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
}
