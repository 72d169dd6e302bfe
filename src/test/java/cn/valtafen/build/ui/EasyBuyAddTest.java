/*
 * Exercises the address form. The test presses next with fields empty or malformed and checks the
 * toast after each press. It then fixes them one by one and checks that the saved address comes
 * back in the result. The form reports the first failing field, so the fixes follow the order
 * name, area, postcode, mobile. The static helpers let other tests fill a valid address: pickArea
 * drives the three-list area dialog, and addAddress types the other fields and returns the result
 * intent.
 */
package cn.valtafen.build.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.EasyBuy;

@RunWith(RobolectricTestRunner.class)
public class EasyBuyAddTest {

	/**
	 * Builds the expected toast from a field label by dropping its full-width colon and appending
	 * the tail; a label "X：" with the tail "不能为空" gives "X不能为空".
	 */
	static String tip(Activity a, int label, String tail) {
		return a.getString(label).replace("：", "") + tail;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Picks the third province, its second city and that city's third county in the area picker. */
	static void pickArea(OrderEasyBuyAddActivity_ add) {
		add.findViewById(R.id.easy_buy_area_add).performClick();
		TestSupport.idle(100);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Each pair holds a list id and a row: rows 2, 1 and 2 are the third province, the second
		// city and the third county, clicked province first.
		for (int[] pick : new int[][] { { R.id.province, 2 }, { R.id.city, 1 }, { R.id.county, 2 } }) {
			ListView list = (ListView) dialog.findViewById(pick[0]);
			list.performItemClick(null, pick[1], 0);
		}
		// Confirming fills the area field and the postcode field, as the asserts in the test show.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
	}

	/** Fills the form with a valid address, sends it, and returns the screen's result. */
	public static Intent addAddress(OrderEasyBuyAddActivity_ add) {
		type(add, R.id.easy_buy_name_add, "张三");
		pickArea(add);
		type(add, R.id.easy_buy_address_add, "科技园路1号");
		type(add, R.id.easy_buy_mobile_add, "13800138000");
		add.findViewById(R.id.next).performClick();
		// Waits for the server request before the result is read.
		TestSupport.idle(1500);
		return shadowOf(add).getResultIntent();
	}

	@Test
	public void theFormChecksEveryFieldAndTheServerKeepsTheAddress() {
		// The form saves the address on the test server, so the server must be running;
		// PrintOrderTest.start also signs in a new anonymous user.
		TestSupport.startServer();
		PrintOrderTest.start();
		OrderEasyBuyAddActivity_ add = Robolectric.buildActivity(OrderEasyBuyAddActivity_.class).setup().get();
		add.findViewById(R.id.next).performClick();
		assertEquals(tip(add, R.string.label_easy_buy_name, "不能为空"), ShadowToast.getTextOfLatestToast());
		type(add, R.id.easy_buy_name_add, "张三");
		add.findViewById(R.id.next).performClick();
		assertEquals(tip(add, R.string.label_easy_buy_area, "不能为空"), ShadowToast.getTextOfLatestToast());

		pickArea(add);
		// The picked rows give this area and postcode 518052.
		assertEquals("广东省深圳市南山区", ((EditText) add.findViewById(R.id.easy_buy_area_add)).getText().toString());
		assertEquals("518052", ((EditText) add.findViewById(R.id.easy_buy_postcode_add)).getText().toString());
		type(add, R.id.easy_buy_address_add, "科技园路1号");
		// Five digits fail the postcode check; the six-digit code below passes.
		type(add, R.id.easy_buy_postcode_add, "51800");
		add.findViewById(R.id.next).performClick();
		assertEquals(tip(add, R.string.label_easy_buy_postcode, "格式错误"), ShadowToast.getTextOfLatestToast());
		type(add, R.id.easy_buy_postcode_add, "518000");
		// Ten digits fail the mobile check; the eleven-digit number below passes.
		type(add, R.id.easy_buy_mobile_add, "1380013800");
		add.findViewById(R.id.next).performClick();
		assertEquals(tip(add, R.string.label_easy_buy_mobile, "格式错误"), ShadowToast.getTextOfLatestToast());
		// No result is set while any check fails.
		assertNull(shadowOf(add).getResultIntent());

		type(add, R.id.easy_buy_mobile_add, "13800138000");
		add.findViewById(R.id.next).performClick();
		TestSupport.idle(1500);
		EasyBuy saved = (EasyBuy) shadowOf(add).getResultIntent().getSerializableExtra("easyBuy");
		// The full address joins the area with the typed street.
		assertEquals("广东省深圳市南山区科技园路1号", saved.getFullAddress());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
	}
}
