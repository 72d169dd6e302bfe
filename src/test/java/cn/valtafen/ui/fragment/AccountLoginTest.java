/*
 * Exercises logins from the account tab against the test server: three SDK buttons, and the web
 * login page that login_qq opens when no package com.tencent.mobileqq is installed. It also covers
 * logout to an anonymous user, a refused repeat of the web login, and the expiry of a stored user.
 * accountTab() builds a main screen on the account tab for the other account tests too. login()
 * clicks one button, then checks that the app's user, the logout label, the nick and the stored
 * userId all agree.
 */
package cn.valtafen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.my.entity.User;
import cn.valtafen.my.ui.SyncLoginActivity;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.util.IOUtils;

/** Logins from the account tab: the three SDKs, the web login page, logout, failure and expiry. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/**
	 * Package-visible so the other account test classes here can start from the same tab.
	 */
	static MainTabActivity_ accountTab() {
		MainTabActivity_ main = Robolectric.buildActivity(MainTabActivity_.class).setup().get();
		TestSupport.idle(300);
		main.findViewById(R.id.tab_wodeyinba).performClick();
		TestSupport.idle(1000);
		return main;
	}

	private static void login(MainTabActivity_ main, int button, String bind) {
		main.findViewById(button).performClick();
		TestSupport.idle(1500);
		User user = App.getInstance().getUser_2();
		// bind() is the label of the bound account, and the logout button repeats it in
		// parentheses.
		assertEquals(bind, user.bind());
		assertEquals("退出登录(" + bind + ")", ((Button) main.findViewById(R.id.logout)).getText().toString());
		assertEquals(user.getNick(), ((TextView) main.findViewById(R.id.login_name)).getText().toString());
		// The id must also be saved under userId in the preferences named user.
		assertEquals(user.getUserId(), main.getSharedPreferences("user", 0).getString("userId", null));
	}

	@Test
	public void sdkLoginsAndLogout() {
		MainTabActivity_ main = accountTab();
		login(main, R.id.login_sina, "新浪微博帐号");
		// The user is removed between logins, so each button starts from no user.
		App.getInstance().removeUser();
		login(main, R.id.login_qqweibo, "腾讯微博帐号");
		App.getInstance().removeUser();
		// Registering a package with this name makes login_qq take its SDK path; without it the
		// button opens the web page, as the next test relies on.
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		qq.versionName = "4.1.0";
		shadowOf(main.getPackageManager()).installPackage(qq);
		login(main, R.id.login_qq, "QQ帐号");
		assertEquals(main.getString(R.string.login_succ), ShadowToast.getTextOfLatestToast());

		// Logout asks for confirmation, and the positive button of the latest dialog confirms.
		main.findViewById(R.id.logout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(1000);
		User anonymous = App.getInstance().getUser_2();
		assertFalse(anonymous.hasBind());
		// Logout leaves an anonymous user that has an id but no binding, and the login buttons
		// show again.
		assertNotNull(anonymous.getUserId());
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_layout).getVisibility());
	}

	@Test
	public void webLoginThroughThePageAndAFailedOne() throws Exception {
		MainTabActivity_ main = accountTab();
		main.findViewById(R.id.login_qq).performClick(); // no QQ app: the web login page
		// Peeked, not removed, so TestSupport.next can still take it; started is kept to return
		// the page's result to this same request.
		Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
		SyncLoginActivity page = TestSupport.next(main);
		TestSupport.idle(300);
		WebView web = (WebView) page.findViewById(R.id.webView);
		String url = shadowOf(web).getLastLoadedUrl();
		// The login url carries the app's uuid, the key that the later result and the repeat both
		// use.
		assertEquals("https://www.shop.example/m/qq/login?uuid=" + App.getInstance().getUuid(), url);
		// the user agrees on the page, whose script then calls javascriptCallback.close()
		IOUtils.copy(new URL(url + "&account=webtester").openStream(), new java.io.ByteArrayOutputStream());
		// Fetching the url with an account parameter plays the user's agreement on the server, and
		// the reply body is discarded.
		Object callback = shadowOf(web).getJavascriptInterface("javascriptCallback");
		// Reached by reflection, as page script would reach it, since the shadow returns the
		// interface only as an Object.
		Method close = callback.getClass().getMethod("close");
		// page script reaches it: the app targets below 17, or the method is annotated
		assertTrue(page.getApplicationInfo().targetSdkVersion < 17 || close.isAnnotationPresent(JavascriptInterface.class));
		// Lets the call succeed even when the interface class itself is not public.
		close.setAccessible(true);
		close.invoke(callback);
		assertTrue(page.isFinishing());
		shadowOf(main).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		TestSupport.idle(1500);
		assertEquals("QQ帐号", App.getInstance().getUser_2().bind());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

		// the same uuid again: the server refuses and its message is shown
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent());
		// A second OK for the same request makes the app ask again with the already used uuid.
		TestSupport.idle(1500);
		assertEquals("授权未完成，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anExpiredUserIsToldOnceAndDropped() {
		// A bound user whose lostTime lies one second in the past counts as expired.
		User user = new User();
		user.setUserId("1");
		user.setAuthorizedCode("x");
		user.setSinaBind(1);
		user.setLostTime(System.currentTimeMillis() - 1000);
		App.getInstance().setUser(user);
		assertFalse(App.getInstance().getUser_2().hasBind());
		// The first getUser_2 drops the user; this second call must not add another toast, so the
		// count stays 1.
		App.getInstance().getUser_2();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(App.getInstance().getString(R.string.user_expired), ShadowToast.getTextOfLatestToast());
	}
}
