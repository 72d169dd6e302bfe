/*
 * Checks the order screens against the test server. The cases are an unpaid web order, a
 * score-paid free order followed through shipping, messages and deletion, and an Alipay order
 * whose repayment fails before it is cancelled. Orders come from CartOrderTest.order, and server
 * state is read back through CartOrderTest.ask. Where the client cannot make the server act,
 * reflection reaches the server's classes or OrderInfoActivity's private result handler.
 */
package cn.valtafen.my.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.ui.PrintOrderTest;
import cn.valtafen.my.entity.Order;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.ui.fragment.AccountDataTest;
import cn.valtafen.ui.fragment.CartOrderTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyOrdersTest {

	/**
	 * Message of the newest dialog. The test fails by exception if that dialog is missing or is
	 * not an AlertDialog.
	 */
	static String unpaidMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** Gives the signed-in user score through the stand-in server's own Users.score, in the class loader that serves. */
	static void giveScore(int score) throws Exception {
		// The server classes come from the class loader kept in the system properties under
		// server.loader, so they are named by string and called by reflection. The same class
		// loaded through the test's own loader would hold separate static state.
		Class<?> users = Class.forName("server.Users", true, (ClassLoader) System.getProperties().get("server.loader"));
		Field all = users.getDeclaredField("USERS");
		all.setAccessible(true);
		// USERS is a static map keyed by user id. The signed-in user's entry is passed to the
		// static score method with the amount and a reason text.
		Object user = ((Map<?, ?>) all.get(null)).get(App.getInstance().getUser_2().getUserId());
		Method add = users.getDeclaredMethod("score", user.getClass(), int.class, String.class);
		add.setAccessible(true);
		add.invoke(null, user, score, "赠送");
	}

	private static int unread() throws Exception {
		// The server's visit-record reply carries the total unread count under unreadCount.all.
		return CartOrderTest.ask("/m/user/v2/visit/record/add").getJSONObject("unreadCount").getInt("all");
	}

	static String text(OrderInfoActivity_ info, int id) {
		return ((TextView) info.findViewById(id)).getText().toString();
	}

	@Test
	public void webPayShowsUnpaidAndAFreeOrderIsShippedWithItsLogisticsPageAndDeletedOnceSignedFor() throws Exception {
		ActivityController<MainTabActivity_> main = PrintOrderTest.start();
		String unpaid = CartOrderTest.order(main, R.id.pay_type_alipay);
		assertTrue(AccountDataTest.page(main.get(), "http://www.photobook.example/w/trade/order/pay?oid=" + unpaid).contains("状态：待付款"));

		// the same book again, paid in full with score: a free order starts paid and goes to the print shop
		giveScore(11600);
		// The fpdId of the unpaid order's first item lets the new order reuse the same book.
		String fpdId = CartOrderTest.ask("/m/order/v2/detail", "orderId", unpaid).getJSONObject("order").getJSONArray("items").getJSONObject(0).getString("fpdId");
		JSONObject added = CartOrderTest.ask("/m/order/v2/add", "keyId", "003", "count", "4", "pageCount", "1", "deliveryId", "1",
				"fpdId", fpdId, "name", "张三", "a.province", "北京市", "address", "长安街1号", "mobileNo", "13800000000", "score", "11600", "totalFee", "0");
		// The order carries score 11600 and totalFee 0, matching the score granted above.
		assertEquals(0, added.getInt("skip"));
		String orderId = added.getString("orderId");
		// Polls the status of the first listed order up to 60 times at 250 ms, about 15 seconds,
		// until it reaches 6. The loop ends either way, and the later assertions catch a timeout.
		for (int i = 0; i < 60 && CartOrderTest.ask("/m/order/v2/user/view").getJSONArray("orders").getJSONObject(0).getInt("status") != 6; i++) {
			TestSupport.idle(250);
		}
		// the account tab's messages show its events, which then stay read over the next visit record
		assertTrue(unread() > 0);
		main.get().findViewById(R.id.tab_wodeyinba).performClick();
		TestSupport.idle(1000);
		main.get().findViewById(R.id.message).performClick();
		assertTrue(AccountDataTest.page(main.get(), "https://www.shop.example/w/event/user/view?userId=").contains("（未读）"));
		// Opening the messages page marks the events read, so the visit record then reports none.
		assertEquals(0, unread());

		MyOrderActivity_ orders = Robolectric.buildActivity(MyOrderActivity_.class).setup().get();
		TestSupport.idle(1000);
		((ListView) orders.findViewById(R.id.list)).performItemClick(null, 1, 0);
		OrderInfoActivity_ info = TestSupport.next(orders);
		TestSupport.idle(1000);
		// Position 1 in the list opens the free order, as the id check proves.
		assertEquals(orderId, info.getIntent().getStringExtra("orderId"));
		assertEquals("已签收", text(info, R.id.status));
		assertEquals("圆通速递", text(info, R.id.delivery_company));
		info.findViewById(R.id.delivery_detail).performClick();
		// The logistics page must show the same waybill number as the detail screen.
		assertTrue(AccountDataTest.page(info, "https://www.photobook.example/w/trade/order/logistic_view?oid=" + orderId).contains("运单号 " + text(info, R.id.delivery_no)));

		info.findViewById(R.id.next).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(1000);
		// Confirming the dialog closes the detail screen, and the server then lists only the
		// unpaid order.
		assertTrue(info.isFinishing());
		JSONArray left = CartOrderTest.ask("/m/order/v2/user/view").getJSONArray("orders");
		assertEquals(1, left.length());
		assertEquals(unpaid, left.getJSONObject(0).getString("id"));
	}

	@Test
	public void ordersListTheirDetailPayUnpaidThroughAlipayAndCancel() throws Exception {
		ActivityController<MainTabActivity_> main = PrintOrderTest.start();
		String orderId = CartOrderTest.order(main, R.id.pay_type_alipay_service);
		// This payment route ends with code 6001, which the client shows as a failure while
		// leaving the order unpaid.
		assertEquals("支付失败。交易状态码:6001", unpaidMessage());

		MyOrderActivity_ orders = Robolectric.buildActivity(MyOrderActivity_.class).setup().get();
		TestSupport.idle(1000);
		ListView list = (ListView) orders.findViewById(R.id.list);
		list.performItemClick(null, 1, 0);
		OrderInfoActivity_ info = TestSupport.next(orders);
		TestSupport.idle(1000);
		assertEquals(orderId, info.getIntent().getStringExtra("orderId"));
		assertEquals(1, ((ListView) info.findViewById(R.id.book_list)).getAdapter().getCount());
		assertEquals("待支付", ((TextView) info.findViewById(R.id.status)).getText().toString());
		CartOrderTest.totalBeside(info.findViewById(R.id.scroll_view), R.id.order_repay);

		info.findViewById(R.id.pay_type_alipay_service).performClick();
		info.findViewById(R.id.order_repay).performClick();
		TestSupport.idle(1000);
		assertEquals("支付失败。交易状态码:6001", unpaidMessage());
		// A failed repayment leaves status 1 unchanged. The cancellation below turns it into 8.
		assertEquals(1, CartOrderTest.ask("/m/order/v2/detail", "orderId", orderId).getJSONObject("order").getInt("status"));

		info.findViewById(R.id.next).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(1000);
		JSONObject cancelled = CartOrderTest.ask("/m/order/v2/detail", "orderId", orderId).getJSONObject("order");
		assertEquals(8, cancelled.getInt("status"));
		// the stand-in grants no free photos: its reply with two, as the server sends for such an order
		Order order = new Order();
		order.setJson(cancelled.put("freePhotoCount", 2).toString());
		// onComplate is the private handler for a loaded order. Calling it with the edited reply
		// shows how the screen draws free photos without another request.
		Method show = OrderInfoActivity.class.getDeclaredMethod("onComplate", Order.class);
		show.setAccessible(true);
		show.invoke(info, order);
		assertEquals("免费照片：", info.freeLabel.getText().toString());
		assertEquals(View.VISIBLE, info.freeRow.getVisibility());
	}
}
