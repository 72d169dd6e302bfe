/*
 * Drives the product introduction screen against the local test server. Each test first calls
 * TemplateCategoryTest.freshStart. It reaches the screen through the main overlay and category
 * grid, or through a direct intent. It checks the specs shown, taps start build, and then checks
 * the next screen, its type extra and the book.xml that was written.
 */
package cn.valtafen.build.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.HashMap;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Subjects;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.service.InitTaskService;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.ui.dialog.ProductIntroduceDialog;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

/** Job: the product page of each product type, and its start button. */
@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {

	/**
	 * Reads a TextView's text by view id. If the id names another kind of view, the cast throws
	 * and the test fails.
	 */
	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** The stand-in server's count of started vertical album builds. */
	private static int builds() throws Exception {
		// Asks the server for every subject record and sums the count of each record whose keyId
		// is "012". Other records add 0. getInt also parses a numeric string, so a count sent as
		// '42' adds 42.
		JSONArray records = new JSONObject(HttpClientConnect.doGet("http://www.photobook.example/m/order/subject_record/all",
				new HashMap<String, Object>())).getJSONArray("records");
		int count = 0;
		for (int i = 0; i < records.length(); i++) {
			count += records.getJSONObject(i).getString("keyId").equals("012") ? records.getJSONObject(i).getInt("count") : 0;
		}
		return count;
	}

	@Test
	public void albumPageShowsPriceSpecsCountAndIntroThenBuildsTheEmptyBook() throws Exception {
		TemplateCategoryTest.freshStart();
		// what the app keeps from the server: the prices and the "made by" counts
		AppUtils.outputXML("subjects.xml", new Subjects(new JSONArray("[{keyId:'012',baseFee:6800,baseCount:20,fee:150}]")));
		// The page's made-by field is checked against this file's count of 42.
		AppUtils.write2File(IOUtils.createFile("/cache", "subject_record.json"),
				"{code:200,records:[{keyId:'012',groupId:1,count:'42'}]}");
		SelectCategoryActivity_ categories = TemplateCategoryTest.tap(TemplateCategoryTest.mainWithProducts(),
				R.drawable.tz_jingzhuangpingzhuangxiaofangshu);
		// Index 1 is the second grid in the category list. Item 0 is its first category.
		GridView vertical = TestSupport.views(categories.getWindow().getDecorView(), GridView.class).get(1);
		vertical.performItemClick(vertical.getChildAt(0), 0, 0);
		ProductIntroduceActivity_ page = TestSupport.next(categories);
		TestSupport.idle(300);

		assertEquals("竖版平装相册", text(page, R.id.name));
		// Worked example: baseFee 6800 divided by 100 gives 68.00 for baseCount 20 pages. Fee 150
		// gives 1.50 for each page after the 20th, as the next assertion reads.
		assertEquals("￥68.00元/20页", text(page, R.id.price));
		assertEquals("满20页后每加一页1.50元", text(page, R.id.ps));
		assertEquals("150*210mm", text(page, R.id.chicun));
		assertEquals("42", text(page, R.id.zhizuo));
		// the intro strip holds the category's intro/12/pic images; a tap shows them full screen
		LinearLayout intro = (LinearLayout) page.findViewById(R.id.intro);
		// One child means one intro image, and the dialog's pager then holds the same single page.
		assertEquals(1, intro.getChildCount());
		intro.getChildAt(0).performClick();
		ProductIntroduceDialog dialog = (ProductIntroduceDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(1, ((ViewPager) dialog.findViewById(R.id.viewpager)).getAdapter().getCount());
		dialog.dismiss();

		// Counted before the tap, so the check after it does not depend on what earlier records
		// hold.
		int builds = builds();
		page.findViewById(R.id.start_build).performClick();
		// The build writes book.xml and reports to the server only after this wait, so counting
		// before it could miss the new record.
		TestSupport.idle(1500);
		assertEquals(builds + 1, builds());
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(AlbumViewActivity_.class.getName(), next.getComponent().getClassName());
		assertEquals(12, next.getIntExtra("type", 0));
		assertTrue(page.isFinishing());
		// cover, then the minimum page count of the type cycling the category's buildSort (2, 3)
		Book book = AppUtils.readFromXML("book.xml", Book.class);
		// Compared with App.getMinSize, so the check holds whatever that minimum is. Index 3
		// repeating template 2 shows the cycle wrapping after 3.
		assertEquals(App.getMinSize(12), book.size());
		assertEquals(1, book.get(0).getTemplate());
		assertEquals(2, book.get(1).getTemplate());
		assertEquals(3, book.get(2).getTemplate());
		assertEquals(2, book.get(3).getTemplate());
		assertTrue(new File(book.getPath(), "book.xml").isFile());
	}

	@Test
	public void variantsChangeTheSpecsAndStartOpensTemplatesOrPhotos() throws Exception {
		TemplateCategoryTest.freshStart();
		MainTabActivity_ main = TemplateCategoryTest.mainWithProducts();
		// the prices come with the server's visit record
		ServiceController<InitTaskService> visits = Robolectric.buildService(InitTaskService.class).create();
		TestSupport.idle(3000);
		visits.destroy();
		ProductIntroduceActivity_ lomo = TemplateCategoryTest.tap(main, R.drawable.tz_lomoka_free);
		RadioGroup variants = (RadioGroup) lomo.findViewById(R.id.product_type_group);
		// Four radio buttons. The one with view id 15 is checked, and 15 is also the type the
		// started intent carries.
		assertEquals(4, variants.getChildCount());
		((RadioButton) variants.findViewById(15)).setChecked(true);
		TestSupport.idle(100);
		assertEquals("300g冰白纸", text(lomo, R.id.fangshi));
		// Worked example: the cart prices 35 cards at 5250, which shows as 52.50. The page and the
		// cart therefore agree on this pack.
		assertEquals("￥52.50元/35张", text(lomo, R.id.price));
		// the cart's price of the same pack
		assertEquals(5250, AppUtils.calculateSubject(AppUtils.readFromXML("subjects.xml", Subjects.class).getSubjects(), "015", 35));
		lomo.findViewById(R.id.start_build).performClick();
		Intent next = shadowOf(lomo).getNextStartedActivity();
		// Type 15 opens the template picker rather than building a book. The photo tile below
		// opens the album screen with type 50.
		assertEquals(SelectTemplateActivity_.class.getName(), next.getComponent().getClassName());
		assertEquals(15, next.getIntExtra("type", 0));

		ProductIntroduceActivity_ photos = TemplateCategoryTest.tap(main, R.drawable.tz_yinzhaopian);
		photos.findViewById(R.id.start_build).performClick();
		next = shadowOf(photos).getNextStartedActivity();
		assertEquals(AlbumActivity_.class.getName(), next.getComponent().getClassName());
		assertEquals(50, next.getIntExtra("type", 0));
	}

	@Test
	public void missingCategoryIsDownloadedBeforeTheCalendarIsBuilt() {
		TemplateCategoryTest.freshStart();
		// as a home guide opens it: a calendar category that is not on the SD card
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProductIntroduceActivity_.class);
		intent.putExtra("type", 71).putExtra("category", 713);
		ProductIntroduceActivity_ page = Robolectric.buildActivity(ProductIntroduceActivity_.class, intent).setup().get();
		// The page must download category 713 before it can show the name, so the wait has to
		// cover the download. The desc file is the test's proof of the unpacked category.
		TestSupport.idle(2000);
		assertTrue(IOUtils.getPath("build/71/713/desc").isFile());
		assertEquals("小台历·相框", text(page, R.id.name));

		page.findViewById(R.id.start_build).performClick();
		TestSupport.idle(1000);
		// Type 71 goes to the picture preview, and the saved book keeps category 713 from the
		// intent.
		assertEquals(PicPreviewActivity_.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		Book book = AppUtils.readFromXML("book.xml", Book.class);
		assertEquals(App.getMinSize(71), book.size());
		assertEquals(713, book.getCategory());
	}
}
