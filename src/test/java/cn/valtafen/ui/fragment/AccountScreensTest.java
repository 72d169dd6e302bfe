/*
 * Opens three screens reached from the account tab, each through AccountLoginTest.accountTab and
 * TestSupport.next. Feedback must refuse empty text, then send text that the server writes to its
 * feedback log. The home banner's invitation screen must show the user's code and refuse a wrong
 * one, and the about screen must show the installed version name.
 */
package cn.valtafen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.ui.MainTabActivity_;

/** Feedback, the invitation code and the about page, each from the screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void feedbackRefusesAnEmptyTextAndSendsOne() throws Exception {
		MainTabActivity_ main = AccountLoginTest.accountTab();
		main.findViewById(R.id.feedback).performClick();
		Activity feedback = TestSupport.next(main);
		// Sending with no text must show the edit_null toast instead.
		feedback.findViewById(R.id.next).performClick();
		assertEquals(feedback.getString(R.string.edit_null), ShadowToast.getTextOfLatestToast());

		// nanoTime makes the text unique, so finding it in the log proves this run sent it.
		String text = "封面颜色偏暗 " + System.nanoTime();
		((EditText) feedback.findViewById(R.id.content_edit)).setText(text);
		feedback.findViewById(R.id.next).performClick();
		TestSupport.idle(1500);
		AlertDialog sent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button of the sent dialog closes the feedback screen.
		sent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle(100);
		assertTrue(feedback.isFinishing());
		assertTrue(new String(Files.readAllBytes(new File("target/server/feedback.log").toPath()), "UTF-8").contains(text));
	}

	@Test
	public void invitationCodeFromTheHomeBanner() {
		MainTabActivity_ main = AccountLoginTest.accountTab();
		// The banner is checked only after a login, made before returning to home.
		main.findViewById(R.id.login_sina).performClick();
		TestSupport.idle(1500);
		main.findViewById(R.id.tab_wodeshouye).performClick();
		TestSupport.idle(1000);
		View banner = main.findViewById(R.id.invitation_layout);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		Activity invite = TestSupport.next(main);
		TestSupport.idle(1500);
		assertTrue(((TextView) invite.findViewById(R.id.tips)).getText().toString().startsWith("您的邀请码："));
		((EditText) invite.findViewById(R.id.invitation_code)).setText("ZZZZZZ");
		// A code the test expects the server to refuse, with a toast.
		invite.findViewById(R.id.next).performClick();
		TestSupport.idle(1500);
		assertEquals("邀请码不正确", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		MainTabActivity_ main = AccountLoginTest.accountTab();
		main.findViewById(R.id.about).performClick();
		Activity about = TestSupport.next(main);
		String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
		// The expected label is the versionLabel format filled with the package's versionName, so
		// the test follows whatever version the build sets.
		assertEquals(main.getString(R.string.versionLabel, version), ((TextView) about.findViewById(R.id.version)).getText().toString());
	}
}
