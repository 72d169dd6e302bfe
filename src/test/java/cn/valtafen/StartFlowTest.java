/*
 * Checks the launch flow from Main against the server that TestSupport starts. The VersionCode
 * stored in the "appstart" preferences decides whether the intro (Appstart) or the main tab screen
 * follows, what setup a first run does, and which old folders an upgrade clears. launch writes the
 * version before it builds Main from the launcher intent, and TestSupport.idle gives background
 * work time to post its results before the assertions run.
 */
package cn.valtafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.valtafen.service.InitTaskService;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.util.IOUtils;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	private static Activity launch(int storedVersion) {
		// commit writes synchronously, so Main already sees the value when it is created.
		RuntimeEnvironment.getApplication().getSharedPreferences("appstart", Context.MODE_PRIVATE).edit().putInt("VersionCode", storedVersion).commit();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.valtafen");
		return Robolectric.buildActivity(Main.class, launcher).setup().get();
	}

	private static int storedVersion() {
		// This returns 0 when nothing is stored, the same value a first run passes to launch.
		return RuntimeEnvironment.getApplication().getSharedPreferences("appstart", Context.MODE_PRIVATE).getInt("VersionCode", 0);
	}

	@Test
	public void firstRunLogsInFetchesStartsTheServiceCopiesAssetsAndOpensTheIntro() {
		Activity main = launch(0);
		assertEquals(main.getResources().getDisplayMetrics().widthPixels, App.getInstance().screenWidth);
		assertTrue(App.getInstance().scale > 0);
		// getNextStartedService takes the first recorded service start, so InitTaskService must be
		// the first service requested.
		assertEquals(InitTaskService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		TestSupport.idle(2500);
		assertTrue(App.getInstance().getUser_2().isLogin());
		assertTrue(IOUtils.getPath("cache/subject_record.json").exists());
		assertTrue(IOUtils.getPath("guides/description.js").exists());
		assertTrue(main.isFinishing());
		assertNotNull(TestSupport.<Appstart>next(main));
		// The version is still 0 at this point: opening the intro doesn't store it, and reaching
		// its last page does, as the next test shows.
		assertEquals(0, storedVersion());
		TestSupport.idle(1500);
		// The build/1 checks need the further 1.5 s wait; category has to be a file, not a folder.
		assertTrue(IOUtils.getPath("build/1/1/mode/2.png").exists());
		assertTrue(IOUtils.getPath("build/1/category").isFile());
	}

	@Test
	public void introPagesStoreTheVersionAndOpenTheMainScreen() {
		Appstart swiped = Robolectric.buildActivity(Appstart.class).setup().get();
		ViewPager pager = (ViewPager) swiped.findViewById(R.id.viewpager);
		// There are five pages, indexes 0 to 4. Reaching index 3 leaves the screen open, and
		// reaching index 4 stores 200 and finishes it.
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		assertFalse(swiped.isFinishing());
		pager.setCurrentItem(4);
		assertEquals(200, storedVersion());
		assertTrue(swiped.isFinishing());
		assertEquals(MainTabActivity_.class.getName(), shadowOf(swiped).getNextStartedActivity().getComponent().getClassName());

		// Clearing the preferences makes storedVersion fall back to 0, so the 200 asserted next
		// can only come from the tap.
		RuntimeEnvironment.getApplication().getSharedPreferences("appstart", Context.MODE_PRIVATE).edit().clear().commit();
		Appstart tapped = Robolectric.buildActivity(Appstart.class).setup().get();
		pager = (ViewPager) tapped.findViewById(R.id.viewpager);
		pager.setCurrentItem(3);
		TestSupport.idle(500);
		// Here the screen stays on page index 3 and the pager's last child view is tapped instead
		// of swiping to the end; this also stores the version and opens the main screen.
		pager.getChildAt(pager.getChildCount() - 1).performClick();
		assertEquals(200, storedVersion());
		assertEquals(MainTabActivity_.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterRunOpensTheMainScreenAndGetsTheFreeOffer() {
		// A first launch at 200 and its idle time run that launch's background work. Clearing the
		// recorded activity starts keeps that launch's screen out of the checks on the second
		// launch.
		launch(200);
		TestSupport.idle(2500);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Activity main = launch(200);
		// the user leaves the splash and comes back within its delay
		new Instrumentation().callActivityOnStop(main);
		new Instrumentation().callActivityOnStart(main);
		TestSupport.idle(2500);
		assertNotNull(App.getInstance().getFirstFreeSubject());
		// next consumes the one MainTabActivity_ start, and the null that follows shows that the
		// stop and restart did not start a second one.
		assertNotNull(TestSupport.<MainTabActivity_>next(main));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(200, storedVersion());
	}

	@Test
	public void upgradeStepsKeyOnTheStoredVersion() throws Exception {
		// The files go in build/1, build/8/0 and build/12; getFolder ignores the leading slash.
		File kept = IOUtils.createFile("/build/1", "mine");
		File old8 = IOUtils.createFile("/build/8/0", "old");
		File old12 = IOUtils.createFile("/build/12", "old");
		assertTrue(kept.createNewFile() && old8.createNewFile() && old12.createNewFile());
		Activity main = launch(140);
		TestSupport.idle(2500);
		// With a stored version of 140, the build/8 and build/12 files are removed and the build/1
		// file is kept.
		assertTrue(kept.exists());
		assertFalse(old8.exists());
		assertFalse(old12.exists());
		assertNotNull(TestSupport.<Appstart>next(main));

		File book = IOUtils.createFile("/book/b1", "book.xml");
		assertTrue(book.createNewFile());
		// A stored version of 171 still clears a file under the book folder.
		launch(171);
		TestSupport.idle(2500);
		assertFalse(book.exists());
	}
}
