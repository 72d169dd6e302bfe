/*
 * Drives the main tab screen under Robolectric against the test server that setUp starts, with a
 * freshly built activity in tabs for each test. Tab clicks swap the fragment shown in
 * content_fragment, and the centre button shows a product overlay whose six tiles start screens
 * with a type extra. A visit record drives the unread badge and an update dialog, and two back
 * presses finish the activity. The update test also builds extra main screens through
 * updateDialog, which keeps the last one in offering so the test can tear it down.
 */
package cn.valtafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.ui.ProductIntroduceActivity_;
import cn.valtafen.build.ui.SelectCategoryActivity_;
import cn.valtafen.entity.AddVisitRecord;
import cn.valtafen.service.InitTaskService;
import cn.valtafen.ui.fragment.AdSplashFragment_;
import cn.valtafen.ui.fragment.CartFragment_;
import cn.valtafen.ui.fragment.MyValtafenFragment_;
import cn.valtafen.ui.fragment.MyZuopinFragment_;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

	/**
	 * Activity rebuilt before each test; shown() reads its fragment container and the tests click
	 * its views directly.
	 */
	private MainTabActivity_ tabs;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// setup() runs the activity through create, start, resume and visible, so findViewById and
		// performClick work straight after.
		tabs = Robolectric.buildActivity(MainTabActivity_.class).setup().get();
		TestSupport.idle(200);
	}

	/**
	 * Whichever fragment currently occupies content_fragment, or null when none was added there.
	 */
	private Fragment shown() {
		return tabs.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
	}

	@Test
	public void theFourTabsSwitchTheFragment() {
		// Home is the fragment shown right after start, before any tab is clicked.
		assertTrue(shown() instanceof AdSplashFragment_);
		// ids and fragments are parallel arrays, so clicking ids[i] must show fragments[i]; the
		// last pair returns to home, so the loop also proves a switch back from another tab.
		int[] ids = { R.id.tab_wodezuopin, R.id.tab_gouwuche, R.id.tab_wodeyinba, R.id.tab_wodeshouye };
		Class<?>[] fragments = { MyZuopinFragment_.class, CartFragment_.class, MyValtafenFragment_.class, AdSplashFragment_.class };
		for (int i = 0; i < ids.length; i++) {
			tabs.findViewById(ids[i]).performClick();
			TestSupport.idle(300);
			assertEquals(fragments[i], shown().getClass());
			for (int id : ids) {
				// Only the clicked radio button may be checked; for example, at i = 1 only
				// tab_gouwuche is true and the other three are false.
				assertEquals(id == ids[i], ((RadioButton) tabs.findViewById(id)).isChecked());
			}
		}
	}

	@Test
	public void theCentreButtonOpensAndClosesTheProductOverlay() {
		tabs.findViewById(R.id.open_product).performClick();
		TestSupport.idle(1200);
		View overlay = tabs.findViewById(R.id.product_layout);
		ViewGroup tiles = (ViewGroup) tabs.findViewById(R.id.product_container);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// Exactly six tiles; screens and types below are indexed by tile position, so their order
		// must match the overlay's child order.
		assertEquals(6, tiles.getChildCount());
		String[] screens = { SelectCategoryActivity_.class.getName(), ProductIntroduceActivity_.class.getName(), ProductIntroduceActivity_.class.getName(),
				ProductIntroduceActivity_.class.getName(), ProductIntroduceActivity_.class.getName(), SelectCategoryActivity_.class.getName() };
		int[] types = { 1, 8, 2, 3, 50, 7 };
		for (int i = 0; i < 6; i++) {
			tiles.getChildAt(i).performClick();
			// getNextStartedActivity removes the intent it returns, so each iteration sees only
			// the activity its own tile started.
			Intent started = shadowOf(tabs).getNextStartedActivity();
			assertEquals(screens[i], started.getComponent().getClassName());
			// A missing extra reads as 0, which no expected type equals, so a tile that sets no
			// type fails here.
			assertEquals(types[i], started.getIntExtra("type", 0));
		}
		tabs.findViewById(R.id.close_product).performClick();
		TestSupport.idle(1000);
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void theVisitRecordUpdatesTheUnreadBadgeAndOffersANewerReleaseThatDecliningPostponesADay() throws Exception {
		// A reply with code 200 and three unread items, which the badge must show as 3.
		AddVisitRecord record = new AddVisitRecord("{\"code\":200,\"unreadCount\":{\"all\":3}}");
		App.getInstance().record = record;
		tabs.refreshTabViews();
		TextView badge = (TextView) tabs.findViewById(R.id.valtafen_num);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		File release = new File("target/server/release");
		// The only setup before the service runs; the dialog title checked below ends with this
		// file's 2.0.1, and the finally block deletes the file.
		Files.write(release.toPath(), "201 2.0.1".getBytes());
		ServiceController<InitTaskService> service = null;
		ServiceController<InitTaskService> next = null;
		try {
			service = Robolectric.buildService(InitTaskService.class).create();
			TestSupport.idle(4000);
			// Identity check: the service must have replaced the record object, and after that the
			// badge is hidden.
			assertTrue(App.getInstance().record != record);
			assertEquals(View.GONE, badge.getVisibility());

			// the main screen offers it when it starts; declining puts it off for a day, also over the next visit
			AlertDialog offer = updateDialog();
			assertEquals("发现新版本 2.0.1", shadowOf(offer).getTitle());
			// a main screen that closes takes its offer with it
			offering.pause().stop().destroy();
			// offering is the controller of the screen updateDialog just built, so destroying it
			// must also dismiss its dialog.
			assertFalse(offer.isShowing());
			offer = updateDialog();
			offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			TestSupport.idle(100);
			// The postponed offer time must lie at least 23 hours ahead, which a delay of a day
			// from the earlier click still satisfies.
			long later = System.currentTimeMillis() + 23 * 3600 * 1000L;
			assertTrue(App.getInstance().record.getVersionInfo().getTime() > later);
			next = Robolectric.buildService(InitTaskService.class).create();
			TestSupport.idle(4000);
			// A second service run must keep the postponed time, and a new main screen must then
			// show no dialog.
			assertTrue(App.getInstance().record.getVersionInfo().getTime() > later);
			assertNull(updateDialog());
		} finally {
			// Deleted even when an assertion fails, so later tests find no release file.
			release.delete();
			// their visit records run every 40 s: not into later tests
			if (service != null) service.destroy();
			// Each controller is destroyed only if its create was reached.
			if (next != null) next.destroy();
		}
	}

	/**
	 * Controller of the main screen that updateDialog built last; each call replaces it.
	 */
	private ActivityController<MainTabActivity_> offering;

	/** The dialog a newly started main screen shows, or null. */
	private AlertDialog updateDialog() {
		// Clearing the recorded dialogs first makes getLatestDialog return null unless this new
		// screen shows one.
		ShadowDialog.reset();
		offering = Robolectric.buildActivity(MainTabActivity_.class).setup();
		TestSupport.idle(600);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		// The first press only warns with a toast and leaves the activity running.
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(tabs.isFinishing());
		assertEquals("再按一次退出印吧", ShadowToast.getTextOfLatestToast());
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The second press finishes the screen, clears App.running, stops InitTaskService and
		// starts a home intent.
		assertTrue(tabs.isFinishing());
		assertFalse(App.running);
		assertEquals(InitTaskService.class.getName(), shadowOf(tabs).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(tabs).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
