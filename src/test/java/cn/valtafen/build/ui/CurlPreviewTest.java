/*
 * Checks the two page-curl previews, waiting after each button so the curl animation ends before
 * labels or indexes are read. The album test builds an album book through the product page and
 * follows the album view's preview intent into CurlActivity. It then steps forward twice and back
 * once, reading the page labels: cover, then the title page, then pages 1 and 2 on one spread. The
 * calendar test starts from the picture preview, checks the orientation extra it sends, and moves
 * curIndex from 0 to 2 and back to 1.
 */
package cn.valtafen.build.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.Templates;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurlPreviewTest {

	@Test
	@Config(qualifiers = "land")
	public void albumPagesCurlForwardAndBackWithTheirLabels() {
		Photos.index();
		Photos.productBook(Templates.TYPE_ALBUM_VERTICAL_SIMPLE, 1);
		AlbumViewActivity_ album = Robolectric.buildActivity(AlbumViewActivity_.class).setup().get();
		TestSupport.idle(1500);
		album.findViewById(R.id.pre_mode).performClick();
		Intent intent = shadowOf(album).getNextStartedActivity();
		// The album view's intent is passed on unchanged, so CurlActivity gets the extras the
		// album view set.
		CurlActivity curl = Robolectric.buildActivity(CurlActivity.class, intent).setup().get();
		TestSupport.idle(300);
		assertEquals("封面", label(curl, R.id.right_page_num));
		curl.findViewById(R.id.btn_next).performClick();
		TestSupport.idle(1500);
		assertEquals("扉页", label(curl, R.id.right_page_num));
		curl.findViewById(R.id.btn_next).performClick();
		TestSupport.idle(1500);
		// After the cover and the title page, the third view is a spread with page 1 on the left
		// and 2 on the right.
		assertEquals("1", label(curl, R.id.left_page_num));
		assertEquals("2", label(curl, R.id.right_page_num));
		curl.findViewById(R.id.btn_previous).performClick();
		TestSupport.idle(1500);
		// One step back goes from the spread to the title page, not to the cover.
		assertEquals("扉页", label(curl, R.id.right_page_num));
	}

	@Test
	public void calendarMonthsFlipFromThePreview() {
		Photos.index();
		Photos.productBook(Templates.TYPE_CALENDAR_2014_SMALL, 1);
		PicPreviewActivity_ preview = Robolectric.buildActivity(PicPreviewActivity_.class).setup().get();
		TestSupport.idle(500);
		preview.findViewById(R.id.view_mode).performClick();
		Intent intent = shadowOf(preview).getNextStartedActivity();
		// The preview asks for orientation 1; the same intent then starts the calendar.
		assertEquals(1, intent.getIntExtra("orientation", -1));
		CurlCalendarActivity_ calendar = Robolectric.buildActivity(CurlCalendarActivity_.class, intent).setup().get();
		TestSupport.idle(500);
		// the page view is as wide as its page, centred on its frame
		assertEquals(calendar.pageView.getChildAt(0).getWidth(), calendar.pageView.getWidth());
		calendar.findViewById(R.id.btn_next).performClick();
		TestSupport.idle(800);
		calendar.findViewById(R.id.btn_next).performClick();
		TestSupport.idle(800);
		// Two nexts from index 0 land on 2 and one previous returns to 1, so each button moves one
		// month.
		assertEquals(2, calendar.curIndex);
		calendar.findViewById(R.id.btn_previous).performClick();
		TestSupport.idle(800);
		assertEquals(1, calendar.curIndex);
	}

	private static String label(CurlActivity curl, int id) {
		return ((TextView) curl.findViewById(id)).getText().toString();
	}
}
