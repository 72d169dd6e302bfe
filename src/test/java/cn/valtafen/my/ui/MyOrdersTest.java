package cn.valtafen.my.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.ui.PrintOrderTest;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.ui.fragment.CartOrderTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyOrdersTest {

	static String unpaidMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void ordersListTheirDetailPayUnpaidThroughAlipayAndCancel() throws Exception {
		ActivityController<MainTabActivity_> main = PrintOrderTest.start();
		String orderId = CartOrderTest.order(main, R.id.pay_type_alipay_service);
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

		info.findViewById(R.id.pay_type_alipay_service).performClick();
		info.findViewById(R.id.order_repay).performClick();
		TestSupport.idle(1000);
		assertEquals("支付失败。交易状态码:6001", unpaidMessage());
		assertEquals(1, CartOrderTest.ask("/m/order/v2/detail", "orderId", orderId).getJSONObject("order").getInt("status"));

		info.findViewById(R.id.next).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(1000);
		assertEquals(8, CartOrderTest.ask("/m/order/v2/detail", "orderId", orderId).getJSONObject("order").getInt("status"));
	}
}
