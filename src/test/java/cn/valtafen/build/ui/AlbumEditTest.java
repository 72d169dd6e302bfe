/*
 * Drives AlbumViewActivity_, the page list of an album book, under Robolectric. The tests cover
 * picking and editing a photo for an empty page, dragging pages to reorder them, deleting and
 * adding pages, saving on back, recovering from an unreadable local template description, and
 * adding pages from the footer or from a multi-photo result. Books and photos come from the Photos
 * helpers. Results are handed back by calling onActivityResult with the intents the started
 * screens produced, and after each step the stored book is read back through Photos.saved. open,
 * touch and column find and drive the list rows by their Integer page tags, where index 0 is the
 * cover.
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
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.MediaImage;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;
import cn.valtafen.ui.MainTabActivity_;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumEditTest {

	@Test
	public void anEmptyPageGetsAPickedPhotoThroughTheEditor() throws Exception {
		File photo = Photos.photo(new File(Photos.index(), "Trip"), "a.jpg");
		Book book = Photos.productBook(Templates.TYPE_ALBUM_VERTICAL_SIMPLE, 1);
		AlbumViewActivity_ album = open();
		assertTrue(new File(book.getPath(), "cover").isFile());
		assertTrue(new File(book.getPath(), "thumbnail.png").isFile());
		// The thumbnail folder holds one entry per page, so a 33-page book has 33 entries.
		assertEquals(book.size(), new File(book.getPath(), "thumbnail").list().length);

		// Page 1 has no photo yet, so tapping it starts the picker for a result, with action
		// action_S.
		column(album, 1).performClick();
		Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
		assertEquals("action_S", pick.getStringExtra("action"));
		// The picker is built from the very intent the album sent, so it gets the same extras.
		AlbumActivity_ albums = Robolectric.buildActivity(AlbumActivity_.class, pick).setup().get();
		TestSupport.idle(500);
		ListView folders = (ListView) albums.findViewById(R.id.list);
		folders.performItemClick(null, 0, 0);
		SingleSelectActivity_ single = TestSupport.next(albums);
		TestSupport.idle(500);
		PhotoPickTest.cells(single.findViewById(R.id.list_view)).get(0).performClick();
		Intent picked = shadowOf(single).getResultIntent();
		assertEquals(photo.getAbsolutePath(), picked.getStringExtra("path"));
		// Handing the single pick to AlbumActivity_ finishes it, and its own result then goes to
		// the album.
		albums.onActivityResult(1, Activity.RESULT_OK, picked);
		assertTrue(albums.isFinishing());

		// With a picked path, the album opens the editor. The editor's result, sent back under
		// request code 3, is what sets src and the page image.
		album.onActivityResult(41, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
		EditImageActivity_ editor = TestSupport.next(album);
		TestSupport.idle(500);
		editor.findViewById(R.id.next).performClick();
		TestSupport.idle(1500);
		Intent edited = shadowOf(editor).getResultIntent();
		album.onActivityResult(3, Activity.RESULT_OK, edited);
		Pager page = Photos.saved(book).get(1);
		assertEquals(photo.getAbsolutePath(), page.getSrc());
		assertTrue(new File(page.getImage()).isFile());

		// Now that the page has a photo, the same tap opens the editor directly instead of the
		// picker.
		column(album, 1).performClick();
		assertEquals(EditImageActivity_.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "h800dp") // pages 1 to 4 on the screen
	public void pagesAreMovedAddedAndRemovedAndBackSavesTheBook() throws Exception {
		Photos.index();
		Book book = Photos.productBook(Templates.TYPE_ALBUM_VERTICAL_SIMPLE, 1);
		AlbumViewActivity_ album = open();
		String first = book.get(1).getUuid();
		// a finger through the window: held on page 1, it moves over pages 2 and 3 (the list re-binds
		// its rows at each) and lifts on page 4
		long down = SystemClock.uptimeMillis();
		// All events share one down time, so they form one gesture; the one-second wait after
		// ACTION_DOWN is the hold before the finger moves.
		touch(album, down, MotionEvent.ACTION_DOWN, 1);
		TestSupport.idle(1000);
		for (int page = 2; page <= 4; page++) {
			touch(album, down, MotionEvent.ACTION_MOVE, page);
		}
		touch(album, down, MotionEvent.ACTION_UP, 4);
		// Worked order: before the drag the book is [cover, p1, p2, p3, p4], and after it [cover,
		// p2, p3, p4, p1]. The former page 1 now sits at index 4 with page number 5, and the
		// former page 2 at index 1.
		Book saved = Photos.saved(book);
		assertEquals(first, saved.get(4).getUuid());
		assertEquals(book.get(2).getUuid(), saved.get(1).getUuid());
		assertEquals(5, saved.get(4).getPage());

		album.findViewById(R.id.del_pic).performClick();
		TestSupport.idle(100);
		// del:2 is the delete button at index 2, which holds p3 after the move. Confirming it
		// leaves [cover, p2, p4, p1, ...], so index 2 holds the original page 4 and the book drops
		// from 33 to 32 pages.
		View del = album.list.findViewWithTag("del:2");
		del.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
		saved = Photos.saved(book);
		assertEquals(32, saved.size());
		assertEquals(book.get(4).getUuid(), saved.get(2).getUuid());

		// the footer "+" completes the last spread
		album.findViewById(R.id.del_pic).performClick();
		android.widget.ListAdapter rows = album.list.getAdapter();
		// getView on the last adapter position builds the footer row afresh; the one page it adds
		// brings the count back to 33.
		View plus = rows.getView(rows.getCount() - 1, null, album.list);
		((android.view.ViewGroup) plus).getChildAt(0).performClick();
		assertEquals(33, Photos.saved(book).size());

		album.findViewById(R.id.back).performClick();
		TestSupport.idle(300);
		Intent tab = shadowOf(album).getNextStartedActivity();
		assertEquals(MainTabActivity_.class.getName(), tab.getComponent().getClassName());
		assertNotNull(tab.getStringExtra("intent_tag"));
		// The count is read again after back to show that saving kept every page.
		assertEquals(33, Photos.saved(book).size());
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void aDragThatMovesNoPageLeavesTheListAsTheBook() throws Exception {
		Photos.index();
		Book book = Photos.productBook(Templates.TYPE_ALBUM_VERTICAL_SIMPLE, 1);
		AlbumViewActivity_ album = open();
		// held on page 3, over page 1, lifted on the title bar
		long down = SystemClock.uptimeMillis();
		touch(album, down, MotionEvent.ACTION_DOWN, 3);
		TestSupport.idle(1000);
		touch(album, down, MotionEvent.ACTION_MOVE, 1);
		// Lifting over the back button, outside the list, must leave the order untouched.
		touch(album, down, MotionEvent.ACTION_UP, album.findViewById(R.id.back));
		assertListIsTheBook(album, book);
		// held on page 1, over page 2 and back, lifted on page 1
		down = SystemClock.uptimeMillis();
		touch(album, down, MotionEvent.ACTION_DOWN, 1);
		TestSupport.idle(1000);
		touch(album, down, MotionEvent.ACTION_MOVE, 2);
		touch(album, down, MotionEvent.ACTION_MOVE, 1);
		touch(album, down, MotionEvent.ACTION_UP, 1);
		assertListIsTheBook(album, book);
	}

	/**
	 * Compares both the stored book and the rows on screen with the original order. Page 1's uuid
	 * must be unchanged, and for pages 1 to 4 the row tagged with the page number must show its
	 * image, tagged with a value that ends in that page's uuid.
	 */
	private static void assertListIsTheBook(AlbumViewActivity_ album, Book book) {
		assertEquals(book.get(1).getUuid(), Photos.saved(book).get(1).getUuid());
		for (int page = 1; page <= 4; page++) {
			View image = ((android.view.ViewGroup) album.list.findViewWithTag(Integer.valueOf(page))).getChildAt(0);
			assertTrue(page + "", image.isShown() && image.getTag().toString().endsWith(book.get(page).getUuid()));
		}
	}

	@Test
	public void aBookWhoseTemplatesFailToLoadGetsThemFromTheServerAndItsPagesStillEdit() throws Exception {
		TemplateCategoryTest.freshStart();
		File photo = Photos.photo(new File(Photos.index(), "Trip"), "a.jpg");
		Book book = Photos.productBook(Templates.TYPE_ALBUM_VERTICAL_SIMPLE, 1);
		// An unterminated JSON array is written as the build/12/1 description, and Templates.clear
		// follows, so the book's templates can't be read locally when the album opens.
		AppUtils.write2File(IOUtils.getPath("build/12/1/desc"), "[{");
		Templates.clear();
		AlbumViewActivity_ album = open();
		// the local category keeps its page size
		assertTrue(column(album, 1).getHeight() > 0);
		// The pick result is built by hand: the photo path plus the Pager for page 1, under
		// request code 41.
		album.onActivityResult(41, Activity.RESULT_OK, new Intent().putExtra("path", photo.getAbsolutePath()).putExtra("pager", book.get(1)));
		EditImageActivity_ editor = TestSupport.next(album);
		TestSupport.idle(500);
		editor.findViewById(R.id.next).performClick();
		TestSupport.idle(1500);
		// the page has its photo slot: the server's copy of the bundled category has the same templates
		assertEquals(1200, BitmapFactory.decodeFile(shadowOf(editor).getResultIntent().getStringExtra("outputPath")).getWidth());
	}

	@Test
	public void theFooterPlusGivesABookLeftWithItsCoverAloneNewPages() throws Exception {
		File trip = new File(Photos.index(), "Trip");
		Book book = Photos.productBook(Templates.TYPE_ALBUM_VERTICAL_SIMPLE, 1);
		// a category without its optional build order
		File category = IOUtils.getPath("build/12/category");
		// The JSON is edited as text, so the file must contain exactly this fragment for the
		// buildSort entry to be removed.
		AppUtils.write2File(category, AppUtils.readFile2json(category).replace(", \"buildSort\": [2, 3]", ""));
		AlbumViewActivity_ album = open();
		// Removing pages from album.book, the activity's own book, leaves only the cover at index
		// 0 before the footer is used.
		while (album.book.size() > 1) {
			album.book.remove(1);
		}
		android.widget.ListAdapter rows = album.list.getAdapter();
		((android.view.ViewGroup) rows.getView(rows.getCount() - 1, null, album.list)).getChildAt(0).performClick();
		// Reading index 2 shows that the footer added at least two pages to the lone cover;
		// without buildSort, the page at index 2 gets template 3.
		assertEquals(3, Photos.saved(book).get(2).getTemplate());
		// two photos added at once to the cover alone: the first fills the cover, the second a new page
		while (album.book.size() > 1) {
			album.book.remove(1);
		}
		ArrayList<MediaImage> photos = new ArrayList<MediaImage>();
		for (String name : new String[] { "a.jpg", "b.jpg" }) {
			MediaImage image = new MediaImage();
			image.setData(Photos.photo(trip, name).getAbsolutePath());
			photos.add(image);
		}
		// Request code 42 with a selectedImages list is the multi-photo result; the 3 s of looper
		// time let the photos be placed before page 1 is read.
		album.onActivityResult(42, Activity.RESULT_OK, new Intent().putExtra("selectedImages", photos));
		TestSupport.idle(3000);
		Pager page = Photos.saved(book).get(1);
		assertTrue(new File(page.getImage()).isFile());
		// The template that page 1 ended up with must exist in category 1 of this album type.
		assertNotNull(Templates.get(Templates.TYPE_ALBUM_VERTICAL_SIMPLE, 1).getTemplate(page.getTemplate()));
	}

	private static AlbumViewActivity_ open() {
		// setup runs create, start and resume; the 1.5 s idle lets work posted during setup run
		// before the list is inspected.
		AlbumViewActivity_ album = Robolectric.buildActivity(AlbumViewActivity_.class).setup().get();
		TestSupport.idle(1500);
		return album;
	}

	/** A touch at the middle of the page column of the given book index (or of a view), then the looper runs on. */
	private static void touch(AlbumViewActivity_ album, long down, int action, int index) {
		// The Integer tag of a column is its book index.
		touch(album, down, action, album.list.findViewWithTag(Integer.valueOf(index)));
	}

	private static void touch(AlbumViewActivity_ album, long down, int action, View column) {
		int[] at = new int[2];
		// Window coordinates are needed because the event goes through the activity's window, as a
		// real finger's would, and not straight to the row.
		column.getLocationInWindow(at);
		// The touch aims at the column's centre: a column at x 0, y 200, sized 240x300, is touched
		// at 120, 350.
		album.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + column.getWidth() / 2f,
				at[1] + column.getHeight() / 2f, 0));
		// After each event, 100 ms of looper time let the row re-binding and the posted drag work
		// run before the next event.
		TestSupport.idle(100);
	}

	private static View column(AlbumViewActivity_ album, int index) {
		// Measuring and laying out the list at exactly 480x4000 pixels makes it build rows before
		// the lookup, so findViewWithTag can find the column and the column has a height.
		album.list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		album.list.layout(0, 0, 480, 4000);
		return album.list.findViewWithTag(Integer.valueOf(index));
	}
}
