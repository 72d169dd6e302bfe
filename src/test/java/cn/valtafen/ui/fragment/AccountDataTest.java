/*
 * Checks the account tab after a login: the order and gold counts, and the pages that the gold,
 * message and order rows open. It also follows the head picture from picking a photo, through the
 * page editor, to the server's upload folder. page() is the shared helper that reads a started web
 * screen's loaded url and fetches that url's text from the test server.
 */
package cn.valtafen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.my.entity.User;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.util.IOUtils;

/** The account tab's counts, head picture change and web pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountDataTest {

	/**
	 * Started once for the class, before any test builds a screen.
	 */
	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/** Opens the web page the screen started and returns the page text the server gives for its url. */
	public static String page(Activity from, String urlStart) throws Exception {
		// The web screen is expected to hold its WebView as the first child of webview_contrainer.
		Activity web = TestSupport.next(from);
		TestSupport.idle(300);
		String url = shadowOf((WebView) ((LinearLayout) web.findViewById(R.id.webview_contrainer)).getChildAt(0)).getLastLoadedUrl();
		// The url itself is the failure message, so a wrong page reports what it loaded.
		assertTrue(url, url.startsWith(urlStart));
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// The text is fetched again from the url rather than read from the web view, so the check
		// is on what the server returns for the query the app built.
		IOUtils.copy(new URL(url).openStream(), text);
		return text.toString("UTF-8");
	}

	@Test
	public void countsPagesAndHeadPicture() throws Exception {
		MainTabActivity_ main = AccountLoginTest.accountTab();
		main.findViewById(R.id.login_sina).performClick();
		TestSupport.idle(2000);
		// Both counts start at zero right after login and are shown in parentheses.
		assertEquals("(0)", ((TextView) main.findViewById(R.id.order_num)).getText().toString());
		assertEquals("(0)", ((TextView) main.findViewById(R.id.gold_num)).getText().toString());
		// the count shows inside its row
		View order = main.findViewById(R.id.order);
		// The count's right edge must stay within the row's width less its right padding.
		assertTrue(main.findViewById(R.id.order_num).getRight() <= order.getWidth() - order.getPaddingRight());

		main.findViewById(R.id.gold).performClick();
		assertTrue(page(main, "https://www.shop.example/w/user/score/view?userId=").contains("当前印豆：0"));
		main.findViewById(R.id.message).performClick();
		assertTrue(page(main, "https://www.shop.example/w/event/user/view?userId=").contains("您的邀请码"));
		main.findViewById(R.id.order).performClick();
		Activity orders = TestSupport.next(main);
		TestSupport.idle(1000);
		orders.findViewById(R.id.next).performClick();
		assertTrue(page(orders, "https://www.valtafen.example/w/talks/user_view?userId=").contains("还没有吐槽"));

		// head picture: pick a photo, crop it in the page editor, upload it. The editor's head template
		// as the start copies it from the assets (CopyAssert can't: Robolectric lists asset folders recursively)
		for (String name : new String[] { "category", "0/desc" }) {
			// Copies category and 0/desc from the assets into /build/0, giving the editor a head
			// template to start from.
			IOUtils.copy(main.getAssets().open("build/0/" + name), new FileOutputStream(IOUtils.createFile("/build/0", name)));
		}
		File photo = new File(IOUtils.getFolder("/temp"), "head.jpg");
		// A 300 by 300 JPEG stands as the photo the picker returns.
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
		main.findViewById(R.id.head_view).performClick();
		Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Removes the pick intent from the queue, so the next peek returns the editor that the
		// picked result starts.
		shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent edit = shadowOf(main).peekNextStartedActivityForResult().intent;
		Activity editor = TestSupport.next(main);
		TestSupport.idle(1000);
		editor.findViewById(R.id.next).performClick();
		TestSupport.idle(2000);
		// The editor's result code and intent are handed back to the main screen for the edit
		// request, as the system would on finishing.
		shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		TestSupport.idle(2000);
		User user = App.getInstance().getUser_2();
		assertNotNull(user.getHead());
		// The upload is checked on the server side, in a file named after the user's id.
		assertTrue(new File("target/server/upload/head/" + user.getUserId() + ".jpg").isFile());
	}
}
