/*
 * Covers the cart tab and ordering. toCart prints a poster through PrintOrderTest, runs its upload
 * and follows the preview to the cart; order then sets the count, adds an address, picks a payment
 * type and submits. ask posts to the server as the signed-in user, so the tests check the order
 * the server stored and not only the screen. The helpers are public static for other test classes,
 * and they click whichever dialog ShadowDialog recorded last.
 */
package cn.valtafen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.ui.EasyBuyAddTest;
import cn.valtafen.build.ui.OrderEasyBuyAddActivity_;
import cn.valtafen.build.ui.PrintOrderTest;
import cn.valtafen.my.entity.User;
import cn.valtafen.my.ui.OrderInfoActivity_;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.uploader.services.UploadService;

import com.dallanex.creditcard.android.DallanexActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartOrderTest {

	/**
	 * Text of the TextView with this id below parent.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a button of the latest dialog, whichever screen showed it.
	 */
	static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		TestSupport.idle(100);
	}

	/** The total stands once, beside the given button, and the widest label of the totals apart from its amount. */
	public static void totalBeside(View view, int button) {
		// Sharing a parent places the total in the same row as the button.
		assertEquals(view.findViewById(button).getParent(), view.findViewById(R.id.order_pay_price_total).getParent());
		// The free shipping label must end left of its amount, so the two do not overlap.
		assertTrue(view.findViewById(R.id.free_shipping_label).getRight() < view.findViewById(R.id.free_shipping_content).getLeft());
	}

	/** A reply of the server to the signed-in user. */
	public static JSONObject ask(String path, String... params) throws Exception {
		User user = App.getInstance().getUser_2();
		// userId and upwd carry the credentials; params are name and value pairs, e.g. ("orderId",
		// id) adds orderId=id, and a trailing name without a value indexes past the end and
		// throws.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userId", user.getUserId());
		map.put("upwd", user.getAuthorizedCode());
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		// The reply is parsed as one JSON object, and a reply that is not JSON throws
		// JSONException.
		return new JSONObject(HttpClientConnect.doPost("http://www.photobook.example" + path, map));
	}

	/** Prints a poster and goes to the cart tab ("去结算"); returns the cart. */
	public static CartFragment toCart(ActivityController<MainTabActivity_> main) throws Exception {
		Activity preview = PrintOrderTest.printBook();
		// the upload the print asked for runs
		Robolectric.buildService(UploadService.class, PrintOrderTest.uploadStarted()).create().startCommand(0, 1);
		// startCommand(0, 1) above means no flags and start id 1; the negative button of the print
		// dialog then makes the preview start the main screen.
		click(AlertDialog.BUTTON_NEGATIVE);
		// The preview's intent is delivered to the existing main screen through newIntent.
		main.newIntent(shadowOf(preview).getNextStartedActivity());
		TestSupport.idle(1500);
		// The cart fragment is found by its tag, the canonical class name of CartFragment_.
		return (CartFragment) main.get().getSupportFragmentManager().findFragmentByTag(CartFragment_.class.getCanonicalName());
	}

	/** Orders 4 posters to a new address with the given payment type; returns the order's id. */
	public static String order(ActivityController<MainTabActivity_> main, int payType) throws Exception {
		CartFragment cart = toCart(main);
		View view = cart.getView();
		ExpandableListView list = (ExpandableListView) view.findViewById(R.id.book_list);
		View item = list.getExpandableListAdapter().getGroupView(0, true, null, list);
		// One set at 29.00 gives 39.00 to pay, so 10.00 is added for shipping.
		assertEquals("1套", text(item, R.id.single_count));
		assertEquals("29.00元", text(item, R.id.single_price));
		assertEquals("39.00元", text(view, R.id.order_pay_price));

		list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.update).performClick();
		TestSupport.idle(300);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.num)).setText("4");
		// The neutral button confirms the count typed into the dialog.
		click(AlertDialog.BUTTON_NEUTRAL);
		item = list.getExpandableListAdapter().getGroupView(0, true, null, list);
		assertEquals("4套", text(item, R.id.single_count));
		// 4 × 29.00 = 116.00 passes the 99.00 threshold, so the 10.00 shipping is taken off and
		// 116.00 is left to pay.
		assertEquals("116.00元", text(item, R.id.single_total));
		assertEquals("满99元包邮", text(view, R.id.free_shipping_label));
		assertEquals("- 10.00元", text(view, R.id.free_shipping_content));
		assertEquals("116.00元", text(view, R.id.order_pay_price));
		totalBeside(view, R.id.order_submit);

		view.findViewById(R.id.add_easy_buy).performClick();
		Intent add = shadowOf(main.get()).getNextStartedActivity();
		// The address screen is built from the intent the cart started and filled by
		// EasyBuyAddTest, and its result is returned as the system would.
		Intent address = EasyBuyAddTest.addAddress(Robolectric.buildActivity(OrderEasyBuyAddActivity_.class, add).setup().get());
		shadowOf(main.get()).receiveResult(add, Activity.RESULT_OK, address);
		assertEquals("张三", text(view, R.id.easy_buy_name));

		view.findViewById(payType).performClick();
		view.findViewById(R.id.order_submit).performClick();
		TestSupport.idle(1500);
		// The latest toast is the failure message, so a failed submit reports why; an empty cart
		// proves the order went through.
		assertEquals(ShadowToast.getTextOfLatestToast(), 0, App.getInstance().getCart().getItemsSize());
		// The newest order is expected first in the server's list.
		return ask("/m/order/v2/user/view").getJSONArray("orders").getJSONObject(0).getString("id");
	}

	@Test
	public void theCartSumsItsBooksAndOrdersThemToANewAddressAndTheCardAnswersUnpaid() throws Exception {
		ActivityController<MainTabActivity_> main = PrintOrderTest.start();
		String orderId = order(main, R.id.pay_type_ump);
		JSONObject order = ask("/m/order/v2/detail", "orderId", orderId).getJSONObject("order");
		// payables is in cents: 116.00 becomes 11600.
		assertEquals(11600, order.getInt("payables"));
		assertEquals(4, order.getJSONArray("items").getJSONObject(0).getInt("count"));

		Intent card = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(DallanexActivity.class.getName(), card.getComponent().getClassName());
		// The card screen's result, given no input, is fed back to the main screen, which must
		// then open this order's info screen.
		Activity pay = Robolectric.buildActivity(DallanexActivity.class, card).setup().get();
		shadowOf(main.get()).receiveResult(card, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		Intent info = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(OrderInfoActivity_.class.getName(), info.getComponent().getClassName());
		assertEquals(orderId, info.getStringExtra("orderId"));
		// The server keeps status 1 for the order after that answer.
		assertEquals(1, ask("/m/order/v2/detail", "orderId", orderId).getJSONObject("order").getInt("status"));
	}

	@Test
	public void removingTheOnlyBookEmptiesTheCartAndDropsItsUpload() throws Exception {
		ActivityController<MainTabActivity_> main = PrintOrderTest.start();
		View view = toCart(main).getView();
		ExpandableListView list = (ExpandableListView) view.findViewById(R.id.book_list);
		// Deletes the only item, then confirms with the positive button.
		list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.del).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, App.getInstance().getCart().getItemsSize());
		assertEquals(View.VISIBLE, view.findViewById(R.id.cart_no_item).getVisibility());
		// The upload intent that PrintOrderTest records now carries type 4.
		assertEquals(4, PrintOrderTest.uploadStarted().getIntExtra("type", 0));
		assertTrue(view.findViewById(R.id.cart_info).getVisibility() != View.VISIBLE);
	}
}
