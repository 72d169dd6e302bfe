/*
 * Drives the shopping-cart tab: it loads a priced draft order from the server, shows its items,
 * address, delivery choices and price breakdown, and submits the order. getCartData posts to the
 * ready endpoint, onHandleCartData parses the reply into readyOrder, and handleData fills the
 * address, delivery and item views before handlePrice recomputes every amount locally. Quantity
 * changes, deletions and delivery choices all go through flushCartItems, which re-runs handlePrice
 * on the cached readyOrder. orderSubmitAction validates, then submitAction posts the order; on
 * success the cart is cleared and payment continues through a web page, AlipayPost or
 * DallanexPost. Every flow ends in goOrderInfo, which reads the orderId stored by the submit
 * reply.
 */
package cn.valtafen.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.authorize.AnonymousAuthorize;
import cn.valtafen.authorize.Authorize.AuthCompleteListener;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Cart;
import cn.valtafen.build.entity.CartItem;
import cn.valtafen.build.entity.Delivery;
import cn.valtafen.build.entity.EasyBuy;
import cn.valtafen.build.entity.FirstFreeSubject;
import cn.valtafen.build.entity.FreeShipping;
import cn.valtafen.build.entity.Gift;
import cn.valtafen.build.entity.ReadyOrder;
import cn.valtafen.build.entity.Subject;
import cn.valtafen.build.entity.SubjectDiscount;
import cn.valtafen.build.entity.Subjects;
import cn.valtafen.build.entity.ZipHelper;
import cn.valtafen.build.ui.OrderEasyBuyAddActivity_;
import cn.valtafen.build.ui.OrderEasyBuyListActivity_;
import cn.valtafen.build.widget.CartExpandableListView;
import cn.valtafen.build.widget.CartItemListAdapter;
import cn.valtafen.handler.PostHandler;
import cn.valtafen.image.AsyncImageLoader.ImageCallback;
import cn.valtafen.my.entity.User;
import cn.valtafen.my.ui.OrderInfoActivity_;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.net.HttpPost;
import cn.valtafen.pay.alipay.BaseHelper;
import cn.valtafen.pay.alipay.MobileSecurePayHelper;
import cn.valtafen.pay.alipay.MobileSecurePayer;
import cn.valtafen.task.FirstFreeSubjectTask;
import cn.valtafen.ui.MainTabActivity;
import cn.valtafen.ui.WebActivity_;
import cn.valtafen.ui.basic.BasicTabFragment;
import cn.valtafen.ui.dialog.NumDialog;
import cn.valtafen.ui.dialog.NumDialog.NumChangeListener;
import cn.valtafen.upload.UploadLogService;
import cn.valtafen.uploader.services.UploadManager;
import cn.valtafen.uploader.services.UploadService;
import cn.valtafen.util.AppUtils;

import com.dallanex.creditcard.android.DallanexActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends BasicTabFragment {
	/**
	 * Used both as the SharedPreferences file name and as the key inside it.
	 */
	private static final String PAY_TYPE = "pay_type";
	CartExpandableListView bookList;
	LinearLayout cartInfo;
	LinearLayout cartNoItem;
	/**
	 * Goods total after subject discounts, first-free and gift deductions, before postage and
	 * points.
	 */
	TextView orderTotalPrice;
	/**
	 * 优惠标签
	 */
	TextView preferential_label;
	/**
	 * 优惠详细
	 */
	TextView preferential_content;

	/**
	 * 首次免费名称
	 */
	TextView freeLabel;
	/**
	 * 首次免费详细
	 */
	TextView freeContent;

	/**
	 * 首次免费行
	 */
	TableRow freeRow;
	/**
	 * 优惠行
	 */
	TableRow preferential_row;
	/**
	 * 包邮行
	 */
	TableRow free_shipping_row;

	/**
	 * 包邮label
	 */
	TextView free_shipping_label;

	/**
	 * 包邮content
	 */
	TextView free_shipping_content;
	/**
	 * 积分抵扣
	 */
	TextView orderUserScore;
	/**
	 * Shows the label of the delivery picked by orderPostFeeIndex; the orderPostFee() method opens
	 * the picker.
	 */
	TextView orderPostFee;

	TextView orderPayPrice;
	/**
	 * Always set to the same text as orderPayPrice.
	 */
	TextView order_pay_price_total;

	LinearLayout payLayout;
	TextView cart_msg;
	LinearLayout easyBuyInfo;
	TextView easyBuyName, easyBuyMobile, easyBuyContent;
	ImageView orderSubmit, addEasyBuy;

	Button reload;

	RadioGroup payType;
	RelativeLayout easy_buy_layout;
	/**
	 * Created in init; it must exist before refreshCart, handleData and flushCartItems run.
	 */
	private CartItemListAdapter listAdapter;

	/**
	 * Address picked by the user on the address screens. It outlives cart reloads for the same
	 * user and, when set, wins over the server address in handleData.
	 */
	private EasyBuy easyBuy;
	/**
	 * One "name N元" row per delivery, in the same order as readyOrder's deliveries, so a list
	 * position is also a delivery index.
	 */
	private ArrayAdapter<String> postAdapter;
	private final int REQUEST_EASY_BUY = 1, REQUEST_ORDER_ADD = 2;
	/**
	 * Index into readyOrder's deliveries. It is kept across reloads and reset to 0 by
	 * handleDelivery when the new list has no such row.
	 */
	private int orderPostFeeIndex;
	/**
	 * Last successful or failed ready reply; set to null after an order is placed.
	 */
	private ReadyOrder readyOrder;
	/**
	 * Set from the order-add reply; goOrderInfo opens it, and onViewCreated clears it.
	 */
	private String orderId;

	/**
	 * Points to spend, computed by handlePrice and sent as "score" on submit.
	 */
	private int reduceScore;
	/**
	 * Payable amount in fen taken from handlePrice at submit time and sent as "totalFee".
	 */
	private int totalFee;
	/**
	 * Set on the first code-600 reply so the re-authorize-and-reload round happens at most once in
	 * a row.
	 */
	private boolean reauthorizeRetry;


	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the shared ZipHelper state; the null check covers detaching before init created
		// the adapter.
		ZipHelper.clear();
		if (listAdapter != null) {
			listAdapter.release();
		}
	}

	/**
	 * 刷新购物车
	 */
	public void refreshCart() {
		Cart cart = App.getInstance().getCart();
		// An absent or empty cart makes no request, so the views keep whatever state they had.
		if (cart != null && !cart.getItems().isEmpty()) {
			getCartData();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Cleared so goOrderInfo never opens an order from an earlier visit.
		orderId = null;
		refreshCart();
	}

	void init() {
		// Wires the adapter's callbacks and the group click handler; bookList must already be
		// bound.
		listAdapter = new CartItemListAdapter(getActivity());

		listAdapter.setImageCallback(new ImageCallback() {
			@Override
			public void imageLoader(Bitmap bm, int what, String imageUrl) {
				// Rows tag their ImageView with the image URL, so a bitmap is applied only if a
				// view still carries that URL; a recycled row with a new tag is left alone.
				ImageView imageView = (ImageView) bookList.findViewWithTag(imageUrl);

				if (imageView != null) {
					imageView.setImageBitmap(bm);
				}
			}
		});
		listAdapter.setButtonClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				// Both buttons carry the item's book path as tag; getCartItem and Cart.updateBook
				// look items up by it.
				String bookPath = (String) v.getTag();
				switch (id) {
					case R.id.del:
						deleteCartItem(bookPath);
						break;
					case R.id.update:
						changeBookNums(bookPath);
						break;
					default:
						break;
				}
			}
		});
		bookList.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Accordion behaviour: the clicked group toggles and every other group collapses,
				// so at most one group is open.
				for (int i = 0; i < listAdapter.getGroupCount(); i++) {
					if (i == groupPosition) {
						if (bookList.isGroupExpanded(groupPosition)) {
							bookList.collapseGroup(i);
						} else {
							bookList.expandGroup(i);
						}
					} else {
						bookList.collapseGroup(i);
					}
				}

				// Returning true consumes the click so the list does not toggle the group a second
				// time.
				return true;
			}
		});
	}

	void orderPostFee() {
		// The list opens with the first row checked, whatever orderPostFeeIndex currently holds.
		AlertDialog dialog = new Builder(getActivity()).setSingleChoiceItems(postAdapter, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				orderPostFeeIndex = which;
				orderPostFee.setText(postAdapter.getItem(orderPostFeeIndex));
				// Re-runs handlePrice so the new delivery's postage reaches the totals
				// immediately.
				flushCartItems();
			}
		}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	void reload() {
		getCartData();
	}

	private void getCartData() {
		new HttpPost(getActivity()) {
			@Override
			protected void requestParams(ArrayList<NameValuePair> params) {
				params.add(new BasicNameValuePair("from", "1"));
			}

			@Override
			protected void onRefreshStart() {
				// Shows the loading message in the empty-cart panel while the request runs; the
				// reload button stays hidden until a failure.
				cartInfo.setVisibility(View.GONE);
				cartNoItem.setVisibility(View.VISIBLE);
				cart_msg.setVisibility(View.VISIBLE);
				cart_msg.setText("加载购物车数据中...");

				reload.setVisibility(View.GONE);
			}

			@Override
			protected void onHandleNoData() {
				// No response: keep the empty panel and offer the reload button, which calls
				// getCartData again.
				cartInfo.setVisibility(View.GONE);
				cartNoItem.setVisibility(View.VISIBLE);

				cart_msg.setText("网络不给力哟！ 再试试");
				reload.setVisibility(View.VISIBLE);

			}

			@Override
			protected void onHandleData(String json) {
				if (easyBuy != null) {
					// 如果收货地址存在的话, 需要判断用户是否是同一用户, 如果是同一用户, 则不需要去做清除.
					User user = App.getInstance().getUser_2();

					// A kept address belonging to another account is dropped, so handleData falls
					// back to the server's address.
					if (!user.getUserId().equals(easyBuy.getUserId())) {
						easyBuy = null;
					}
				}
				onHandleCartData(json);
			}
		}.post("https://www.print-shop.example/m/order/v3/ready");
	}

	private void onHandleCartData(String json) {

		// A fresh ReadyOrder replaces the cached one even on failure, so later flushCartItems
		// prices use this reply.
		readyOrder = new ReadyOrder();
		readyOrder.setJson(json);
		if (readyOrder.isSuccess()) {
			// Any success resets the retry flag, allowing one re-authorization next time.
			reauthorizeRetry = false;
			cartNoItem.setVisibility(View.GONE);
			cartInfo.setVisibility(View.VISIBLE);
			cart_msg.setText("");

			handleData(readyOrder);

		} else {

			// Code 600 twice in a row: give up without another authorization, which prevents an
			// endless authorize-reload loop.
			if (readyOrder.getCode() == 600 && reauthorizeRetry) {
				reauthorizeRetry = false;
			} else if (readyOrder.getCode() == 600) {
				// First 600: authorize anonymously and reload whatever resultCode the listener
				// receives.
				reauthorizeRetry = true;
				// 授权过期
				new AnonymousAuthorize(getActivity(), new AuthCompleteListener() {

					@Override
					public void onComplete(int resultCode) {
						getCartData();
					}
				}).authorize();
			}

			// The server message is toasted on every failure, including the one that triggers
			// re-authorization.
			Toast.makeText(getActivity(), readyOrder.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	void handleData(ReadyOrder readyOrder) {
		// The user's chosen address, if any, outranks the one in the reply.
		if (easyBuy != null) {
			handleAddress(easyBuy);
		} else {
			handleAddress(readyOrder.getEasyBuy());
		}

		// Delivery rows must be built before handlePrice, which reads the postage at
		// orderPostFeeIndex.
		handleDelivery(readyOrder.getDeliveries());

		listAdapter.setReadyOrder(readyOrder);
		bookList.setAdapter(listAdapter);

		// Return value ignored here; orderSubmitAction calls handlePrice again to get the payable
		// amount.
		handlePrice(readyOrder);

		orderSubmit.setVisibility(View.VISIBLE);
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				orderSubmitAction();
			}
		};
		// The listener is attached only after a successful load, so submit is impossible before
		// readyOrder exists.
		orderSubmit.setOnClickListener(onClickListener);
	}

	/**
	 * Computes all amounts in fen and writes them to the price views, returning the payable
	 * amount; returns 0 without touching the views when the reply has no subject list.
	 */
	private int handlePrice(ReadyOrder readyOrder) {

		// 处理科目优惠信息
		Subjects subjects = readyOrder.getSubjects();

		if (subjects != null && subjects.getSubjects() != null) {
			ArrayList<Subject> subjectsList = subjects.getSubjects();

			// Prices come from the local cart, not the reply, so count or deletion changes are
			// reflected without a reload.
			ArrayList<CartItem> cartItems = App.getInstance().getCart().getItems();

			int allTotal = 0;
			ArrayList<SubjectDiscount> subjectDiscounts = readyOrder.getSubjectDiscounts();
			for (CartItem cartItem : cartItems) {
				Book book = cartItem.coverToBook();
				if (book != null) {
					String keyId = book.keyId();
					int size = book.size();
					book.getType();

					// Base price of one copy for this subject and page count.
					int total = AppUtils.calculateSubject(subjectsList, keyId, size);

					int discount = AppUtils.calculateSubjectDiscount(subjectDiscounts, keyId);
					// A discount of 100 means full price. Example: total 1000 with discount 80
					// becomes round(1000 × 0.8) = 800, and the item is flagged so getSubFee skips
					// it for gift deals.
					if (discount != 100) {
						total = Math.round(total * (discount / 100.0f));
						cartItem.setSubjectDiscounts(true);
					}

					// Per-copy price times copies.
					allTotal += total * cartItem.getCount();
				}
			}

			// 首次免费优惠信息
			FirstFreeSubject firstFreeSubject = readyOrder.getFirstFreeSubject();
			// Hidden first and shown only if a free deduction applies, so stale rows from earlier
			// runs disappear.
			freeRow.setVisibility(View.GONE);
			int freeTotalPrice = 0;
			if (firstFreeSubject != null) {
				int freeTotalCount = 0;
				for (CartItem cartItem : cartItems) {
					Book book = cartItem.coverToBook();
					if (book != null) {
						String keyId = book.keyId();
						ArrayList<String> subjectKeyIds = firstFreeSubject.getSubjectKeyIds();
						// Pages of every item whose subject is on the first-free list count toward
						// the free allowance.
						for (String string : subjectKeyIds) {
							if (string.equals(keyId)) {
								// 对于首免的书籍
								freeTotalCount += book.size() * cartItem.getCount();
							}
						}
					}
				}

				// Example: 3 copies of a 20-page book give 60 free pages; with a max of 50 and a
				// fee of 10 the deduction is 500, or 250 with a discount of 50.
				freeTotalCount = Math.min(freeTotalCount, firstFreeSubject.getMaxPage());
				freeTotalPrice = freeTotalCount * firstFreeSubject.getFee();
				// 如果折扣有效

				int discount = firstFreeSubject.getDiscount();

				// 优惠的价格在这里呀
				if (discount > 0 && discount < 100) {
					// Only discounts strictly between 0 and 100 apply; 0 and 100 leave the full
					// free amount.
					freeTotalPrice = Math.round(freeTotalPrice * (discount / 100.0f));
				}
				if (freeTotalCount > 0) {
					freeRow.setVisibility(View.VISIBLE);
					freeLabel.setText(firstFreeSubject.getName());
					// The server description is appended to the pattern, so its own format
					// specifiers take freeTotalCount after the formatted price string.
					freeContent.setText(String.format("%s" + firstFreeSubject.getDescription(), String.format("- %(.2f元", freeTotalPrice / 100f), freeTotalCount));
				}

			}
			// Subtracted even when the row stays hidden; the amount is 0 then.
			allTotal -= freeTotalPrice;

			// 优惠信息
			preferential_row.setVisibility(View.GONE);
			// getSubFee returns null when no gift applies, which also hides the gift row.
			Gift gift = getSubFee(readyOrder.getGift(), cartItems, subjectsList, firstFreeSubject);
			if (gift != null) {
				int giftFee = gift.getTotalFee();

				allTotal -= giftFee;

				preferential_row.setVisibility(View.VISIBLE);
				preferential_label.setText(gift.getSubjectName());
				preferential_content.setText(String.format("- %(.2f元", gift.getTotalFee() / 100f));
			}

			// The ( flag prints a negative amount in parentheses instead of with a minus sign.
			orderTotalPrice.setText(String.format("%(.2f元", allTotal / 100f));

			// 是否免邮
			int postFee = getDeliveryFee(readyOrder.getDeliveries());
			free_shipping_row.setVisibility(View.GONE);
			FreeShipping freeShipping = readyOrder.getFreeShipping();
			if (freeShipping != null) {
				free_shipping_row.setVisibility(View.VISIBLE);
				int payables = freeShipping.getPayables();
				// Threshold in fen; integer division drops cents in the label, 9900 shows as 99.
				free_shipping_label.setText(String.format("满%d元包邮", payables / 100));

				// The threshold is checked against the total after all deductions, not the list
				// price.
				if (allTotal >= payables) {
					free_shipping_content.setText(String.format("- %(.2f元", postFee / 100f));
					postFee = 0;
				} else {
					free_shipping_content.setText(String.format("- %(.2f元", 0f));
				}
			}

			// 是否可折扣
			if (readyOrder.getUnlimitScore() == 1) {
				// When this flag is 1, postage is folded into the goods total so points can cover
				// it as well.
				allTotal += postFee;
				postFee = 0;
			}

			int userScore = readyOrder.getUserScore();
			int exchangeRate = readyOrder.getExchangeRate();
			int canExchangeFee = 0;
			if (exchangeRate != 0) {
				// Example: 500 points at rate 100 are worth 500 × 100 / 100 = 500 fen; a rate of 0
				// makes points worth nothing.
				canExchangeFee = userScore * 100 / exchangeRate;
			}

			int subScoreTotalFee = 0;
			if (canExchangeFee > allTotal) {
				// 可折扣 大于订单金额
				reduceScore = (int) (allTotal * exchangeRate / 100.0f + 0.9f);
				subScoreTotalFee = allTotal;
			} else {
				// Otherwise every point is spent and the full point value is deducted.
				reduceScore = userScore;
				subScoreTotalFee = canExchangeFee;
			}

			orderUserScore.setText(String.format("- %(.2f元(%d印豆)", subScoreTotalFee / 100f, reduceScore));

			// Payable = total − point deduction + remaining postage; exactly 0 hides the payment
			// choices and shows "免费".
			int i = allTotal - subScoreTotalFee + postFee;
			if (i == 0) {
				orderPayPrice.setText("免费");
				order_pay_price_total.setText( "免费");
				payLayout.setVisibility(View.GONE);
			} else {
				String price = String.format("%(.2f元", i / 100f);

				orderPayPrice.setText(price);
				order_pay_price_total.setText(price);
				payLayout.setVisibility(View.VISIBLE);
			}

			// orderSubmitAction relies on this value to decide whether a payment method is needed.
			return i;
		}
		return 0;
	}

	/**
	 * 计算购物车的买赠优惠, 赠品科目属于首次免费科目时不优惠
	 */
	private Gift getSubFee(Gift gift, ArrayList<CartItem> cartItems, ArrayList<Subject> subjectsList, FirstFreeSubject firstFreeSubject) {

		// Works on a copy of the gift so the server object in readyOrder keeps its original
		// buy/free counts.
		if (gift != null) {

			// A gift on a first-free subject never applies, so the two deals are not combined.
			if (firstFreeSubject != null) {
				ArrayList<String> subjectKeyIds = firstFreeSubject.getSubjectKeyIds();
				for (String skid : subjectKeyIds) {
					if (skid.equals(gift.getSubjectKeyId())) {
						// 如果是同一科目, 则取消优惠
						return null;
					}
				}
			}

			int count = 0, fee = 0;
			Subject subject0 = null;
			for (CartItem cartItem : cartItems) {
				// 是否折扣
				if (cartItem.isSubjectDiscounts()) {
					continue;
				}
				Book book = cartItem.coverToBook();
				if (book == null) {
					continue;
				}
				Subject subject = AppUtils.getCalculateSubject(subjectsList, book.keyId());

				// Only items whose subject equals the gift subject contribute.
				if (subject.getKeyId().equals(gift.getSubjectKeyId())) {
					// 如果是同一科目
					subject0 = subject;
					fee = subject.getBaseFee();
					// Without a suit price, units are pages times copies at the base fee.
					if (subject.getSuit() == null) {
						count += book.size() * cartItem.getCount();
					} else {
						// 如果有单科套版价格
						fee = fee * subject.getSuit();
						count += cartItem.getCount();
					}
				}
			}
			// No matching item means no gift.
			if (subject0 == null) {
				return null;
			}

			Gift rGift = new Gift();

			rGift.setBuy(gift.getBuy());
			rGift.setFree(gift.getFree());
			rGift.setSubjectKeyId(gift.getSubjectKeyId());
			rGift.setSubjectName(gift.getSubjectName());

			// Integer division keeps only whole rounds. Example: 7 units, buy 3, free 1, gives 7 /
			// 3 × 1 = 2 free units; at fee 50 the deduction is 100.
			int giftCount = (count / gift.getBuy() * gift.getFree());
			int totalFee = fee * giftCount;
			rGift.setCount(giftCount);
			rGift.setTotalFee(totalFee);
			return rGift;
		}

		return null;
	}

	private int getDeliveryFee(ArrayList<Delivery> deliveries) {
		// Reads the delivery selected in the picker; the index must be within the list.
		return getDelivery(deliveries).getPostFee();
	}

	private Delivery getDelivery(ArrayList<Delivery> deliveries) {
		return deliveries.get(orderPostFeeIndex);
	}

	private void handleDelivery(ArrayList<Delivery> deliveries) {
		Activity activity = getActivity();
		if (activity != null) {
			// Rebuilt on every load so rows match the current deliveries; skipped when the
			// fragment has no activity.
			postAdapter = new ArrayAdapter<String>(activity, R.layout.item_easy_buy_area);

			for (Delivery delivery : deliveries) {
				// The cast truncates: a postage of 1250 fen shows as 12元.
				postAdapter.add(String.format("%s %d元", delivery.getName(), (int) (delivery.getPostFee() / 100f)));
			}
			// getItem throws for an index beyond the new list; the fallback resets the selection
			// to the first delivery.
			try {
				orderPostFee.setText(postAdapter.getItem(orderPostFeeIndex));
			} catch (Exception e) {
				orderPostFeeIndex = 0;
				orderPostFee.setText(postAdapter.getItem(0));
			}
		}
	}

	private void handleAddress(EasyBuy easyBuy) {

		// No address: show the add button, which opens the address form.
		if (easyBuy == null) {
			easy_buy_layout.setVisibility(View.GONE);
			addEasyBuy.setVisibility(View.VISIBLE);
			addEasyBuy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					Intent intent = new Intent(activity, OrderEasyBuyAddActivity_.class);
					activity.startActivityForResult(intent, REQUEST_EASY_BUY);
				}
			});
		} else {
			// An address exists: show it, and a tap opens the address list for a different choice.
			easy_buy_layout.setVisibility(View.VISIBLE);
			addEasyBuy.setVisibility(View.GONE);
			easyBuyInfo.setVisibility(View.VISIBLE);
			easyBuyInfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					Intent intent = new Intent(activity, OrderEasyBuyListActivity_.class);
					activity.startActivityForResult(intent, REQUEST_EASY_BUY);
				}
			});
			setEasyBuy(easyBuy);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_EASY_BUY returns the chosen address, which is written into readyOrder too,
		// because submitAction reads the address from readyOrder.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_EASY_BUY:
				if (data != null) {
					easyBuy = (EasyBuy) data.getSerializableExtra("easyBuy");

					if (readyOrder != null) {
						readyOrder.setEasyBuy(easyBuy);
					}
					handleAddress(easyBuy);
				}
				break;
			// OK from the web payment page started in submitAction.
			case REQUEST_ORDER_ADD:
				 goOrderInfo();
				break;
			default:
				break;
			}
		} else if (resultCode == 88888) {
			data.getStringExtra("umpResultCode");
			String resultMessage = data.getStringExtra("umpResultMessage");

			if (!TextUtils.isEmpty(resultMessage)) {
				Toast.makeText(getActivity(), resultMessage, Toast.LENGTH_SHORT).show();
			}
			goOrderInfo();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// Cancelling address selection stays on the cart; cancelling anything else leaves for
			// the home tab.
			if (requestCode != REQUEST_EASY_BUY) {
				switchContent(R.id.tab_wodeshouye, AdSplashFragment_.class.getCanonicalName());
			}
		}

	}

	private void goOrderInfo() {
		Activity activity = getActivity();
		String currentOrderId = orderId;
		// Without an order id only the tab switch happens.
		if (!TextUtils.isEmpty(currentOrderId)) {
			Intent intent = new Intent(activity, OrderInfoActivity_.class);
			intent.putExtra("orderId", currentOrderId);
			intent.putExtra("pay", true);
			activity.startActivity(intent);
		}

		// Runs whether or not an order screen was opened.
		switchContent(R.id.tab_wodeshouye, AdSplashFragment_.class.getCanonicalName());
	}

	private void setEasyBuy(EasyBuy easyBuy) {
		if (easyBuy != null) {
			easyBuyName.setText(easyBuy.getName());
			easyBuyMobile.setText(easyBuy.getMobileNo());
			easyBuyContent.setText("收货地址：" + easyBuy.getFullAddress());
		}
	}

	private CartItem getCartItem(String bookPath) {
		ArrayList<CartItem> cartItems = App.getInstance().getCart().getItems();
		for (CartItem cartItem : cartItems) {
			// First item with an equal book path, or null.
			if (cartItem.getBookPath().equals(bookPath)) {
				return cartItem;
			}
		}
		return null;
	}

	private void deleteCartItem(String bookPath) {
		CartItem cartItem = getCartItem(bookPath);

		// Items without a book, or not found, are silently ignored.
		if (cartItem != null) {
			final Book book = cartItem.coverToBook();
			if (book != null) {
				new Builder(getActivity()).setTitle(R.string.system_dialog_title).setMessage("确认从购物车中删除该印品吗？").setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Cart cart = App.getInstance().getCart();
						ArrayList<CartItem> cartItems = cart.getItems();
						MainTabActivity activity = (MainTabActivity) getActivity();
						cart.removeBook(book);

						// Tells UploadService to delete the uploaded file identified by the cached
						// id.
						Intent intent = new Intent(activity, UploadService.class);
						intent.putExtra("type", UploadManager.DELETE);
						intent.putExtra("fpd_id", UploadLogService.getCacheFpdId(book.getPath(), book.getUuid()));
						activity.startService(intent);

						// Shows the empty-cart panel once the last item is gone.
						if (cartItems.isEmpty()) {
							cartNoItem.setVisibility(View.VISIBLE);
							cart_msg.setText(R.string.tz_cart_null);
							cartInfo.setVisibility(View.GONE);
						}

						// Prices are recomputed and the tab views refreshed after removal.
						flushCartItems();

						refreshTabViews();
					}
				}).setNegativeButton(R.string.dialog_submit_order_wait, null).create().show();
			}
		}
	}

	/**
	 * Refreshes the list from the cart, then re-prices with the cached reply; prices stay
	 * unchanged before the first load.
	 */
	private void flushCartItems() {
		listAdapter.flushCartItems();
		if (readyOrder != null) {
			handlePrice(readyOrder);
		}
	}

	private void changeBookNums(String bookPath) {
		CartItem cartItem = getCartItem(bookPath);
		// Starts the dialog at 1 when the item is not found.
		int num = 1;
		if (cartItem != null) {
			num = cartItem.getCount();
		}
		try {

			NumDialog numDialog = new NumDialog(getActivity(), num, bookPath);
			numDialog.setOnChangeListener(new NumChangeListener() {
				@Override
				public void onChange(int num, String tag) {
					App.getInstance().getCart().updateBook(tag, num);
					flushCartItems();
				}
			});

			// The dialog is a Runnable, run through the main looper rather than inline.
			Handler mHandler = new Handler();
			mHandler.post(numDialog);

		} catch (NumberFormatException e) {
		}
	}

	private void setPayType(int typeId) {
		// Stores the checked radio id; commit writes synchronously.
		SharedPreferences.Editor editor = getActivity().getSharedPreferences(PAY_TYPE, Activity.MODE_PRIVATE).edit();
		editor.putInt(PAY_TYPE, typeId);
		editor.commit();
	}

	private void succ() {
		AlertDialog dialog = new Builder(getActivity()).setTitle(R.string.succ_pay).setMessage(R.string.order_succ).setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				goOrderInfo();
			}
		}).create();
		// Only the OK button closes it, so the flow always reaches goOrderInfo.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	void orderSubmitAction() {
		final Cart cart = App.getInstance().getCart();
		ArrayList<CartItem> cartItems = cart.getItems();

		// An empty cart stops here; submitAction's first iterator.next() needs at least one item.
		if (cartItems == null || cartItems.isEmpty()) {

			new Builder(getActivity()).setTitle(R.string.system_dialog_title).setMessage("购物车中没有印品！").setNegativeButton(R.string.dialog_btn_know, null).create().show();

			return;
		}

		// Submit is only wired after a load, so readyOrder is set when this runs from the button.
		final ReadyOrder readyOrder = this.readyOrder;
		if (readyOrder.getEasyBuy() == null) {

			AppUtils.showText("请填写收货地址");
			return;
		}

		boolean isMobile_spExist = false;

		// Prices are recomputed here so reduceScore and the payable amount match the current cart.
		int payTotalPrice = handlePrice(readyOrder);
		totalFee = payTotalPrice;
		int radio = payType.getCheckedRadioButtonId();

		// Free orders skip the check for the secure-pay helper.
		if (totalFee > 0) {
			if (radio == R.id.pay_type_alipay_service) {
				MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(getActivity());
				isMobile_spExist = mspHelper.detectMobile_sp();
				if (!isMobile_spExist) {
					return;
				}
			}
		}

		// The pay type is saved before submitting, whatever method is chosen.
		setPayType(radio);
		submitAction(readyOrder);
	}

	private void submitAction(final ReadyOrder readyOrder) {
		// Hidden during the request and shown again on any failure reply.
		orderSubmit.setVisibility(View.INVISIBLE);
		ArrayList<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		PackageManager packageManager = getActivity().getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
			httpParams.add(new BasicNameValuePair("appVer", String.valueOf(packageInfo.versionCode)));
		} catch (NameNotFoundException e) {
		}
		httpParams.add(new BasicNameValuePair("appType", "1"));
		httpParams.add(new BasicNameValuePair("from", "1"));
		httpParams.add(new BasicNameValuePair("mobileSign", AppUtils.getSign()));

		User user = App.getInstance().getUser_2();
		// A new random uuid per submit.
		httpParams.add(new BasicNameValuePair("uuid", UUID.randomUUID().toString()));
		httpParams.add(new BasicNameValuePair("userId", user.getUserId()));
		httpParams.add(new BasicNameValuePair("upwd", user.getAuthorizedCode()));
		httpParams.add(new BasicNameValuePair("score", String.valueOf(reduceScore)));

		httpParams.add(new BasicNameValuePair("totalFee", String.valueOf(totalFee)));
		// These build parallel, "|"-separated lists, one entry per item in cart order; item names
		// use newlines.
		StringBuilder count = new StringBuilder();
		StringBuilder keyId = new StringBuilder();
		StringBuilder pageCount = new StringBuilder();
		StringBuilder fpdId = new StringBuilder();
		StringBuilder discountIds = new StringBuilder();
		StringBuilder itemNames = new StringBuilder();

		ArrayList<CartItem> cartItems = App.getInstance().getCart().getItems();
		ArrayList<SubjectDiscount> subjectDiscounts = readyOrder.getSubjectDiscounts();

		Iterator<CartItem> iterator = cartItems.iterator();
		// Handled apart from the loop so separators go only between entries.
		CartItem firstItem = iterator.next();

		count.append(firstItem.getCount());
		Book book = firstItem.coverToBook();
		if (book != null) {
			String bookKeyId = book.keyId();
			keyId.append(bookKeyId);
			pageCount.append(book.size());
			fpdId.append(UploadLogService.getCacheFpdId(book.getPath(), book.getUuid()));

			SubjectDiscount subjectDiscount = AppUtils.getCalculateSubjectDiscount(subjectDiscounts, bookKeyId);
			discountIds.append(subjectDiscount != null ? subjectDiscount.getDiscountId() : "0");
			itemNames.append(book.getBookName());
		}

		while (iterator.hasNext()) {
			CartItem cartItem = iterator.next();
			count.append("|");
			count.append(cartItem.getCount());

			book = cartItem.coverToBook();
			if (book != null) {
				String bookKeyId = book.keyId();

				keyId.append("|");
				keyId.append(bookKeyId);
				pageCount.append("|");
				pageCount.append(book.size());
				fpdId.append("|");
				fpdId.append(UploadLogService.getFpdId(book.getPath(), book.getUuid()));
				SubjectDiscount subjectDiscount = AppUtils.getCalculateSubjectDiscount(subjectDiscounts, bookKeyId);
				discountIds.append("|");
				discountIds.append(subjectDiscount != null ? subjectDiscount.getDiscountId() : "0");

				itemNames.append("\n");
				itemNames.append(book.getBookName());
			}
		}

		// Example: two items with 1 and 3 copies send count "1|3".
		httpParams.add(new BasicNameValuePair("count", count.toString()));
		httpParams.add(new BasicNameValuePair("keyId", keyId.toString()));
		httpParams.add(new BasicNameValuePair("pageCount", pageCount.toString()));
		httpParams.add(new BasicNameValuePair("fpdId", fpdId.toString()));
		httpParams.add(new BasicNameValuePair("discountIds", discountIds.toString()));
		httpParams.add(new BasicNameValuePair("itemNames", itemNames.toString()));
		// The same delivery shown in the picker is sent as deliveryId.
		Delivery delivery = getDelivery(readyOrder.getDeliveries());
		httpParams.add(new BasicNameValuePair("deliveryId", delivery != null ? delivery.getKeyId() : ""));

		EasyBuy easyBuy = readyOrder.getEasyBuy();
		String easyBuyId = easyBuy.getId();

		// An address without an id is sent field by field; one with an id is sent by id only.
		if (easyBuyId == null || easyBuyId.equals(""))// 无id 创建id
		{
			httpParams.add(new BasicNameValuePair("name", easyBuy.getName()));

			httpParams.add(new BasicNameValuePair("a.province", easyBuy.getArea().getProvince()));
			httpParams.add(new BasicNameValuePair("a.city", easyBuy.getArea().getCity()));
			httpParams.add(new BasicNameValuePair("a.county", easyBuy.getArea().getCounty()));
			httpParams.add(new BasicNameValuePair("address", easyBuy.getAddress()));
			httpParams.add(new BasicNameValuePair("postcode", easyBuy.getPostcode()));
			httpParams.add(new BasicNameValuePair("mobileNo", easyBuy.getMobileNo()));
		} else {

			httpParams.add(new BasicNameValuePair("easyBuyId", easyBuyId));
		}

		new PostHandler(getActivity(), R.string.dialog_order_add) {

			// Kept so cancelling the progress dialog can abort the running request.
			private org.apache.http.client.methods.HttpPost post;

			@Override
			protected void onPostCancel() {
				super.onPostCancel();
				if (post != null && !post.isAborted()) {
					post.abort();
				}
			}

			@Override
			protected void onHandleData(String json) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					// Code 200 means the order exists; anything else restores the submit button
					// and shows the server message.
					if (jsonObject.getInt("code") == 200) {
						ArrayList<CartItem> cartItems = App.getInstance().getCart().getItems();

						// Marks every upload task as shown before the cart is cleared.
						for (CartItem cartItem : cartItems) {
							Book book = cartItem.coverToBook();
							if (book != null) {
								UploadLogService.updateTaskShow(book.getPath(), book.getUuid(), 1);
							}
						}
						// Cart, address and reply are reset so the next visit starts a fresh
						// draft.
						App.getInstance().clearCart();
						CartFragment.this.easyBuy = null;
						CartFragment.this.readyOrder = null;
						refreshTabViews();

						(new FirstFreeSubjectTask()).start();

						// Restarts uploads through UploadService and broadcasts the notification
						// filter.
						Activity activity = CartFragment.this.getActivity();

						Intent newUpload = new Intent(activity, UploadService.class);
						newUpload.putExtra("type", UploadManager.BROADCAST);
						activity.startService(newUpload);

						Intent uploadIntent = new Intent(UploadService.FILTER_NOTIFICATION);
						activity.sendBroadcast(uploadIntent);

						// orderId must be saved before any payment path, since each ends in
						// goOrderInfo.
						int skip = jsonObject.getInt("skip");
						CartFragment.this.orderId = jsonObject.getString("orderId");

						// skip 1 means payment is still needed; otherwise the success dialog leads
						// to the order screen.
						if (skip == 1) {
							int radio = payType.getCheckedRadioButtonId();
							if (radio == R.id.pay_type_alipay) {

								// Web payment: a result of OK for REQUEST_ORDER_ADD later opens
								// the order screen.
								String orderUrl = jsonObject.getString("url");
								Intent intent = new Intent(activity, WebActivity_.class);
								intent.putExtra("url", orderUrl);
								intent.putExtra("title", CartFragment.this.getString(R.string.title_order_pay));
								intent.putExtra("orderId", CartFragment.this.orderId);
								intent.putExtra("backToOtherView", true);
								activity.startActivityForResult(intent, REQUEST_ORDER_ADD);

							} else if (radio == R.id.pay_type_alipay_service) {
								// Secure-pay route: fetch signed payment data for this order.
								new AlipayPost().doWork(CartFragment.this.orderId);
							} else {

								// Any other checked radio goes through DallanexPost.
								new DallanexPost().doWork(CartFragment.this.orderId);
							}
						} else {
							succ();
						}
					} else {
						orderSubmit.setVisibility(View.VISIBLE);
						Toast.makeText(CartFragment.this.getActivity(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// An unparsable reply restores the button so the user can retry.
					orderSubmit.setVisibility(View.VISIBLE);
					Toast.makeText(CartFragment.this.getActivity(), "网络不给力哟！ 再试试", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public String excute(String url) {
				post = new org.apache.http.client.methods.HttpPost("https://www.print-shop.example/m/order/v2/add");
				String doPost = null;
				try {
					doPost = HttpClientConnect.doPost(post, httpParams);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return doPost;
			}
		}.doWork();
	}

	/**
	 * Re-runs the full submit only when a ready reply has been loaded.
	 */
	public void alipaySubmit() {
		ReadyOrder readyOrder = this.readyOrder;
		if (readyOrder != null) {
			orderSubmitAction();
		}
	}

	/**
	 * Posts the order id to get signed payment data, then hands it to alipayPerformPay.
	 */
	final class AlipayPost extends PostHandler {
		private String orderId;

		public AlipayPost() {

			super(CartFragment.this.getActivity(), R.string.dialog_wait);
		}

		@Override
		protected void onHandleData(String json) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				if (jsonObject.getInt("code") == 200) {

					// Both fields come from the server unchanged.
					String signData = jsonObject.getString("signData");
					String sign = jsonObject.getString("sign");
					alipayPerformPay(signData, sign);
				} else {
					Toast.makeText(CartFragment.this.getActivity(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e) {
				Toast.makeText(CartFragment.this.getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}

		/**
		 * With no reply the user still lands on the order screen.
		 */
		@Override
		protected void onHandleNoData() {
			goOrderInfo();
		}

		@Override
		public String excute(String orderId) {

			this.orderId = orderId;

			ArrayList<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("orderId", this.orderId));
			String doPost = null;
			try {
				doPost = HttpClientConnect.doPost("https://www.print-shop.example/order/alipay/rsa_sign", httpParams);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return doPost;
		}
	}

	/**
	 * Starts secure payment only when the helper reports the service present; the result arrives
	 * through mHandler with what = 1.
	 */
	private void alipayPerformPay(String signData, String sign) {
		// 检测安全支付服务是否安装
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(getActivity());
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (isMobile_spExist) {

			try {

				// Appends the signature and its type to the signed data, each value quoted.
				String info = signData + "&sign=" + "\"" + sign + "\"" + "&sign_type=" + "\"RSA\"";

				MobileSecurePayer msp = new MobileSecurePayer();
				boolean bRet = msp.pay(info, mHandler, 1, getActivity());
				// On a successful start, any old progress dialog is replaced by a "paying" one,
				// which mHandler closes.
				if (bRet) {
					closeProgress();
					mProgress = BaseHelper.showProgress(getActivity(), null, "正在支付", false, true);
				}

			} catch (Exception e) {
				Toast.makeText(getActivity(), "Failure calling remote service", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Open payment progress dialog, or null.
	 */
	private ProgressDialog mProgress = null;
	private String TAG = "VALTAFEN_PAY";
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String ret = (String) msg.obj;
				Log.e(TAG, ret);
				// Only what = 1, the payment result, is handled; other messages go to the
				// superclass.
				switch (msg.what) {
				case 1:
					closeProgress();
					BaseHelper.log(TAG, ret);

					// Example: "resultStatus={9000};memo=…" gives start just after "{" and end at
					// "};memo=", so the status is "9000".
					String tradeStatus = "resultStatus={";
					int imemoStart = ret.indexOf("resultStatus=");
					imemoStart += tradeStatus.length();
					int imemoEnd = ret.indexOf("};memo=");
					String tradeMessage;
					try {
						// Missing markers make substring throw, which is shown as a user
						// cancellation.
						tradeStatus = ret.substring(imemoStart, imemoEnd);
						if (tradeStatus.equals("9000"))
							tradeMessage = "支付成功。";
						else
							tradeMessage = "支付失败。交易状态码:" + tradeStatus;

					} catch (Exception e1) {
						e1.printStackTrace();
						tradeMessage = "用户取消支付。";
					}

					AlertDialog.Builder tDialog = new AlertDialog.Builder(getActivity());

					tDialog.setIcon(R.drawable.infoicon);
					tDialog.setTitle("提示");
					tDialog.setMessage(tradeMessage);
					tDialog.setCancelable(false);
					tDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							goOrderInfo();
						}
					});

					tDialog.show();

					break;
				}
				// Any exception, for example a non-String obj, is logged and swallowed.
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Dismiss errors are swallowed so closing a stale dialog cannot crash the payment flow.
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
	 * Posts the order id to get a trade number, then starts DallanexActivity for result.
	 */
	final class DallanexPost extends PostHandler {
		private String orderId;

		public DallanexPost() {
			super(CartFragment.this.getActivity(), R.string.dialog_wait);
		}

		@Override
		protected void onHandleData(String json) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				if (jsonObject.getInt("code") == 200) {

					Activity activity = CartFragment.this.getActivity();

					String tradeNo = jsonObject.getString("tradeNo");

					Intent intent = new Intent();
					intent.putExtra("tradeNo", tradeNo);
					// Request code 888 and payType 9 are passed on unchanged.
					intent.putExtra("payType", 9);
					intent.setClass(activity, DallanexActivity.class);
					activity.startActivityForResult(intent, 888);

				} else {
					Toast.makeText(CartFragment.this.getActivity(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e) {
				Toast.makeText(CartFragment.this.getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}

		/**
		 * With no reply the user still lands on the order screen.
		 */
		@Override
		protected void onHandleNoData() {
			goOrderInfo();
		}

		@Override
		public String excute(String orderId) {

			this.orderId = orderId;

			ArrayList<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("orderId", this.orderId));
			String doPost = null;
			try {
				doPost = HttpClientConnect.doPost("https://www.print-shop.example/order/dallanex/get_trade_no", httpParams);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return doPost;
		}
	}
}
