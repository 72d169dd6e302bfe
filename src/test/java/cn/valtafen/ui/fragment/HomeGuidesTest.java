/*
 * Checks that the main screen downloads the home guides: the guides description on disk has keyId
 * 2 and its first picture exists, the pager shows one page per guide, page 0 starts the category
 * screen with its subject's fixed type, and page 2 starts the web screen with its url.
 */
package cn.valtafen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.ui.SelectCategoryActivity_;
import cn.valtafen.entity.Guides;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.ui.WebActivity_;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

@RunWith(RobolectricTestRunner.class)
public class HomeGuidesTest {

	@Test
	public void theLatestGuidesAreDownloadedShownAndOpenTheirScreens() {
		TestSupport.startServer();
		MainTabActivity_ tabs = Robolectric.buildActivity(MainTabActivity_.class).setup().get();
		TestSupport.idle(3000);
		Guides guides = new Guides();
		guides.setJson(AppUtils.readFile2json(IOUtils.getPath("guides/description.js")));
		assertEquals(2, guides.getKeyId());
		assertTrue(IOUtils.getPath("guides/" + guides.get(0).getPic()).isFile());

		// Leaving home and coming back shows the pager again after the download.
		tabs.findViewById(R.id.tab_gouwuche).performClick();
		TestSupport.idle(300);
		tabs.findViewById(R.id.tab_wodeshouye).performClick();
		TestSupport.idle(300);
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.viewpager);
		assertEquals(guides.size(), pager.getAdapter().getCount());

		// Pages are found by their position, used as the view tag.
		pager.findViewWithTag(0).performClick();
		Intent product = shadowOf(tabs).getNextStartedActivity();
		assertEquals(SelectCategoryActivity_.class.getName(), product.getComponent().getClassName());
		// The expected type is the guide's subject id passed through Templates.fixType.
		assertEquals(Templates.fixType(Integer.parseInt(guides.get(0).getSubjectKeyId())), product.getIntExtra("type", 0));

		// With ViewPager's default offscreen limit of one, page 2 only exists once it or a
		// neighbour is current.
		pager.setCurrentItem(2);
		TestSupport.idle(300);
		pager.findViewWithTag(2).performClick();
		Intent page = shadowOf(tabs).getNextStartedActivity();
		assertEquals(WebActivity_.class.getName(), page.getComponent().getClassName());
		assertEquals(guides.get(2).getUrl(), page.getStringExtra("url"));
	}
}
