/*
 * Checks product rules on the build entities that need no screen: the template folder type each
 * product variant uses, the page limits per product, the price key a book derives from its type
 * and page count, and the landscape template drawn from album category 1.
 */
package cn.valtafen.build.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valtafen.App;

@RunWith(RobolectricTestRunner.class)
public class BookRulesTest {

	@Test
	public void variantsMapOntoTheTemplateFolderType() {
		assertEquals(10, Templates.fixType(Templates.TYPE_ALBUM_SQUARE_FINE));
		assertEquals(50, Templates.fixType(Templates.TYPE_PIC_OLD));
		assertEquals(8, Templates.fixType(Templates.TYPE_LOMO_35));
		assertEquals(3, Templates.fixType(Templates.TYPE_YEAR_CALENDAR));
	}

	@Test
	public void pageLimitsDependOnTheProduct() {
		assertEquals(31, App.getMinSize(Templates.TYPE_ALBUM));
		assertEquals(37, App.getMinSize(Templates.TYPE_ALBUM_140x140));
		assertEquals(16, App.getMinSize(Templates.TYPE_LOMO));
		assertEquals(49, App.getMaxSize(Templates.TYPE_ALBUM_SQUARE_SIMPLE));
		assertEquals(13, App.getMaxSize(Templates.TYPE_CALENDAR));
		assertEquals(35, App.getMaxSize(Templates.TYPE_LOMO));
	}

	@Test
	public void lomoPriceKeySwitchesAboveTheMinimumPageCount() {
		Book book = new Book();
		book.setType(Templates.TYPE_LOMO);
		for (int i = 0; i < 16; i++) {
			book.add(new Pager());
		}
		// Sixteen pages, TYPE_LOMO's minimum, give key 008, and a seventeenth gives 009. That page
		// is numbered 17 at index 16, so page numbers run one ahead of the index. PIC_OLD gives
		// 050, three digits of the 50 that fixType returns for it.
		assertEquals("008", book.keyId());
		book.add(new Pager());
		assertEquals("009", book.keyId());
		assertEquals(17, book.get(16).getPage());
		book.setType(Templates.TYPE_PIC_OLD);
		assertEquals("050", book.keyId());
	}

	@Test
	public void aLandscapeDrawFindsTheAlbumsLandscapeTemplate() {
		Templates.clear();
		App.getInstance().scale = 1;
		// category 1: cover 1, landscape 2, portrait 3
		assertEquals(2, Templates.get(Templates.TYPE_ALBUM, 1).randomTemplate(true).id);
	}
}
