/*
 * Drives PicPreviewActivity_ over a one-page card book. It adds three photos from a multi-photo
 * result, adds a page through the template chooser, deletes until only one page is left, opens the
 * large preview and goes back to the main tab screen. Results are handed back by calling
 * onActivityResult directly, and after each step the stored book is read back with Photos.saved.
 */
package cn.valtafen.build.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.MediaImage;
import cn.valtafen.build.entity.SelectedTemplates;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.ui.MainTabActivity_;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookPreviewTest {

	@Test
	public void cardsGetPhotosTemplatesAndDeletionsAndBackSaves() throws Exception {
		File trip = new File(Photos.index(), "Trip");
		Book book = Photos.templateBook(Templates.TYPE_CARD, 0, 1);
		PicPreviewActivity_ preview = Robolectric.buildActivity(PicPreviewActivity_.class).setup().get();
		TestSupport.idle(500);
		assertTrue(new File(book.getPath(), "cover").isFile());
		// Content rows are the adapter count minus header and footer views; at the start there is
		// one.
		assertEquals(1, preview.list.getAdapter().getCount() - preview.list.getHeaderViewsCount() - preview.list.getFooterViewsCount());

		preview.findViewById(R.id.add_pic).performClick();
		Intent pick = shadowOf(preview).getNextStartedActivityForResult().intent;
		assertEquals("action_m", pick.getStringExtra("action"));
		ArrayList<MediaImage> photos = new ArrayList<MediaImage>();
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			MediaImage image = new MediaImage();
			image.setData(Photos.photo(trip, name).getAbsolutePath());
			photos.add(image);
		}
		// One page plus three photos gives three pages, not four, each with its image file, after
		// 3 s of looper time.
		preview.onActivityResult(42, Activity.RESULT_OK, new Intent().putExtra("selectedImages", photos));
		TestSupport.idle(3000);
		Book saved = Photos.saved(book);
		assertEquals(3, saved.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(new File(saved.get(i).getImage()).isFile());
		}

		ListAdapter rows = preview.list.getAdapter();
		((ViewGroup) rows.getView(rows.getCount() - 1, null, preview.list)).getChildAt(0).performClick();
		assertEquals(SelectTemplateActivity_.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
		// The chooser itself is not run. Its choice is put into SelectedTemplates by hand, and an
		// empty result under request code 23 makes the preview add one page, from 3 to 4.
		SelectedTemplates.add(Templates.get(Templates.TYPE_CARD, 0).getTemplate(2));
		preview.onActivityResult(23, Activity.RESULT_OK, new Intent());
		assertEquals(4, Photos.saved(book).size());

		preview.findViewById(R.id.del_pic).performClick();
		// Each pass rebuilds the first content row, taps the delete view tagged 0 inside its cell
		// tagged 0, and confirms the dialog; four passes over four pages leave one.
		for (int left = 4; left > 0; left--) {
			View row = rows.getView(preview.list.getHeaderViewsCount(), null, preview.list);
			ViewGroup cell = (ViewGroup) row.findViewWithTag(Integer.valueOf(0));
			((ViewGroup) cell.getChildAt(0)).findViewWithTag(Integer.valueOf(0)).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.idle(100);
		}
		// the last page stays
		assertEquals(1, Photos.saved(book).size());

		preview.findViewById(R.id.view_mode).performClick();
		PicBigPreviewActivity_ big = TestSupport.next(preview);
		TestSupport.idle(300);
		// The large preview opened by view_mode has one pager item, matching the single stored
		// page.
		assertEquals(1, big.viewPager.getAdapter().getCount());

		preview.findViewById(R.id.back).performClick();
		TestSupport.idle(300);
		// Back starts the main tab screen with an intent_tag extra.
		Intent tab = shadowOf(preview).getNextStartedActivity();
		assertEquals(MainTabActivity_.class.getName(), tab.getComponent().getClassName());
		assertNotNull(tab.getStringExtra("intent_tag"));
	}
}
