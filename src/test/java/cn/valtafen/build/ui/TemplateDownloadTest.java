/*
 * Walks two download screens against the test server: album categories reached from the category
 * list, and postcard templates reached from the template picker. Both tests open the screen
 * through header and create a DownloadService. They pump the service with TestSupport.deliver
 * after the list loads and again after each tap. They then check the row's button image, the
 * unpacked files, and the list screen behind it.
 */
package cn.valtafen.build.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.download.services.DownloadService;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.util.IOUtils;

/** Job: download more categories (albums) and more templates of one type, from the server's lists. */
@RunWith(RobolectricTestRunner.class)
public class TemplateDownloadTest {

	/** Taps the download header above a picker's list and opens the download screen. */
	private static <T extends Activity> T header(Activity picker) {
		// The header is the first child of the list's first row. Its click opens the download
		// screen, and the one-second wait lets that screen's list arrive from the server.
		ExpandableListView list = (ExpandableListView) picker.findViewById(R.id.list);
		((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
		T download = TestSupport.next(picker);
		TestSupport.idle(1000);
		return download;
	}

	private static int drawable(ImageView view) {
		// Reads the resource id that Robolectric recorded when the drawable was made, so a
		// button's state can be compared with a drawable id.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void albumCategoryDownloadsAndAppearsInTheCategoryList() {
		TemplateCategoryTest.freshStart();
		SelectCategoryActivity_ categories = TemplateCategoryTest.tap(TemplateCategoryTest.mainWithProducts(),
				R.drawable.tz_jingzhuangpingzhuangxiaofangshu);
		DownloadMutilTemplateActivity_ download = header(categories);
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		TestSupport.deliver(service);
		// the server lists three categories of each album type; the bundled 20/2 (same ver) shows as downloaded
		View root = download.getWindow().getDecorView();
		assertTrue(TemplateCategoryTest.texts(download).contains("小方书·简约"));
		// Album rows are tagged type:category. No view tagged 20:2 means that category got no
		// download button.
		assertEquals(null, root.findViewWithTag("20:2"));
		ImageView button = (ImageView) root.findViewWithTag("12:123");
		// its progress shows in its own row: the download's file name is unique in the list
		View bar = root.findViewWithTag("123.zip");
		// The bar's grandparent is a row, and its third child must be this same button view. This
		// ties the progress bar and the button to one row.
		assertSame(button, ((ViewGroup) bar.getParent().getParent()).getChildAt(2));
		button.performClick();
		TestSupport.deliver(service);
		TestSupport.idle(1500);

		boolean progress = false;
		for (Intent status : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// True if any broadcast reported progress 100. Earlier partial values do not matter.
			progress |= status.getIntExtra("process_progress", 0) == 100;
		}
		assertTrue(progress);
		assertEquals(R.drawable.tz_btn_download_ed, drawable(button));
		assertTrue(IOUtils.getPath("build/12/123/desc").isFile());
		// the category list reloaded on the download-complete broadcast, the category with its own cover
		TextView name = null;
		for (TextView text : TestSupport.views(categories.getWindow().getDecorView(), TextView.class)) {
			// Keeps the last TextView with this text. If none matches, name stays null and the
			// next line fails with a NullPointerException.
			name = text.getText().toString().equals("竖款相册·相框") ? text : name;
		}
		ImageView cover = (ImageView) ((ViewGroup) name.getParent()).getChildAt(0);
		// The cover's tag holds the path of the image it loads, here taken from the unpacked
		// category folder.
		assertTrue(cover.getTag().toString().endsWith("build/12/123/preview/cover/cover.png"));
		assertNotNull(cover.getDrawable());

		// a category's thumbnail shows its intro images from the server
		GridView grid = TestSupport.views(root, GridView.class).get(0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		IntroduceTemplateActivity_ intro = TestSupport.next(download);
		TestSupport.idle(1000);
		assertNotNull(((ImageView) ((ListView) intro.findViewById(R.id.list)).getChildAt(0)).getDrawable());
	}

	@Test
	public void postcardTemplatesDownloadAndAppearInTheTemplatePicker() {
		TemplateCategoryTest.freshStart();
		MainTabActivity_ main = TemplateCategoryTest.mainWithProducts();
		ProductIntroduceActivity_ page = TemplateCategoryTest.tap(main, R.drawable.tz_mingxinpian);
		page.findViewById(R.id.start_build).performClick();
		SelectTemplateActivity_ picker = TestSupport.next(page);
		TestSupport.idle(300);
		// One grid before the download and two after it. The downloaded category adds its own
		// group once the download screen is finished.
		assertEquals(1, TestSupport.views(picker.getWindow().getDecorView(), GridView.class).size());
		DownloadTemplateListActivity_ download = header(picker);
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		TestSupport.deliver(service);
		View root = download.getWindow().getDecorView();
		assertTrue(TemplateCategoryTest.texts(download).contains("明信片·留白"));
		// the bundled category 1 has the server's ver: downloaded
		assertEquals(R.drawable.btn_download_ed, drawable((ImageView) root.findViewWithTag(-1)));
		// Postcard rows are tagged with plain integers, unlike the type:category strings of the
		// album screen.
		ImageView button = (ImageView) root.findViewWithTag(22);
		button.performClick();
		TestSupport.deliver(service);
		TestSupport.idle(1500);

		assertEquals(R.drawable.btn_download_ed, drawable(button));
		assertEquals(View.VISIBLE, button.getVisibility());
		download.finish();
		TestSupport.idle(300);
		assertEquals(2, TestSupport.views(picker.getWindow().getDecorView(), GridView.class).size());
		assertTrue(TemplateCategoryTest.texts(picker).contains("留白"));
	}
}
