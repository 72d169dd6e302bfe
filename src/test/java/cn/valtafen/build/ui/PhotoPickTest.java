/*
 * Walks the photo pickers over JPEGs written into the DCIM folder that Photos.index serves through
 * the photo index. The album list groups the photos by folder, and the multi-select grid adds taps
 * to a strip and to SelectedImages. The full-screen viewer toggles a pick, and the album screen
 * builds a book from the returned list. Other tests check the append limit set by selectedNums,
 * the mark for photos that selectPaths says are already in the book, and the title of a calendar
 * whose templates must first be copied. cells finds photo cells by walking the view tree.
 */
package cn.valtafen.build.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.AlbumDir;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.SelectedImages;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickTest {

	@Test
	public void printsArePickedByFolderAndBuildABook() throws Exception {
		File dcim = Photos.index();
		Photos.photo(new File(dcim, "Trip"), "a.jpg");
		Photos.photo(new File(dcim, "Trip"), "b.jpg");
		File home = Photos.photo(new File(dcim, "Home"), "c.jpg");
		AlbumActivity_ albums = Robolectric.buildActivity(AlbumActivity_.class,
				new Intent().putExtra("type", 50)).setup().get();
		TestSupport.idle(500);
		ListView list = (ListView) albums.findViewById(R.id.list);
		// Two folders; Home comes first and its first picture is c.jpg.
		assertEquals(2, list.getAdapter().getCount());
		AlbumDir first = (AlbumDir) list.getAdapter().getItem(0);
		assertEquals("Home", first.folderName);
		assertEquals(home.getAbsolutePath(), first.firstPic);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Trip", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// The count in Trip's row includes its two photos.
		assertTrue(((TextView) row.findViewById(R.id.nums)).getText().toString().contains("2"));

		// Opening row 1, Trip, starts the multi-select screen.
		list.performItemClick(row, 1, 1);
		MultiSelectActivity_ multi = TestSupport.next(albums);
		TestSupport.idle(500);
		List<View> cells = cells(multi.findViewById(R.id.list_view));
		assertEquals(2, cells.size());
		cells.get(0).performClick();
		Thread.sleep(600);
		cells.get(1).performClick();
		LinearLayout strip = multi.selected;
		assertEquals(2, strip.getChildCount());
		// The tip shows the limit for type 50, 72, and the 2 picked so far.
		assertEquals("最多能选72张，已选2张", ((TextView) multi.findViewById(R.id.nums_tips)).getText().toString());

		// the full-screen viewer over the strip toggles the photo out of the pick
		strip.getChildAt(0).findViewById(R.id.image).performClick();
		SelectImageActivity_ viewer = TestSupport.next(multi);
		TestSupport.idle(300);
		assertTrue(((CheckBox) viewer.findViewById(R.id.btn_handle)).isChecked());
		// Unchecking drops the photo from SelectedImages and checking adds it back, so the count
		// goes 2, 1, 2.
		viewer.findViewById(R.id.btn_handle).performClick();
		assertEquals(1, SelectedImages.size());
		viewer.findViewById(R.id.btn_handle).performClick();
		assertEquals(2, SelectedImages.size());

		multi.findViewById(R.id.next).performClick();
		assertTrue(multi.isFinishing());
		Intent picked = shadowOf(multi).getResultIntent();
		assertEquals(2, ((List<?>) picked.getSerializableExtra("selectedImages")).size());
		// Handing the picked list back as request 1 makes the album screen build the book and
		// start the preview.
		albums.onActivityResult(1, Activity.RESULT_OK, picked);
		TestSupport.idle(2000);
		Intent preview = shadowOf(albums).getNextStartedActivity();
		assertEquals(PicPreviewActivity_.class.getName(), preview.getComponent().getClassName());
		Book book = Photos.current();
		assertEquals(2, book.size());
		for (int i = 0; i < 2; i++) {
			assertTrue(new File(book.get(i).getImage()).isFile());
		}
		// The book is also saved as book.xml in its own folder.
		assertTrue(new File(book.getPath(), "book.xml").isFile());
	}

	@Test
	public void appendingPicksOnlyWhatTheProductHasRoomFor() throws Exception {
		File trip = new File(Photos.index(), "Trip");
		Photos.photo(trip, "a.jpg");
		Photos.photo(trip, "b.jpg");
		// a poster takes 8 photos; the book already holds 7
		Intent intent = new Intent().putExtra("action", "action_m").putExtra("type", 3).putExtra("selectedNums", 7).putExtra("append", true);
		AlbumActivity_ albums = Robolectric.buildActivity(AlbumActivity_.class, intent).setup().get();
		TestSupport.idle(500);
		((ListView) albums.findViewById(R.id.list)).performItemClick(null, 0, 0);
		MultiSelectActivity_ multi = TestSupport.next(albums);
		TestSupport.idle(500);
		List<View> cells = cells(multi.findViewById(R.id.list_view));
		cells.get(0).performClick();
		Thread.sleep(600);
		cells.get(1).performClick();
		// With 7 of 8 places used, the first tap is kept, the second refused, and the tip shows a
		// limit of 1.
		assertEquals(1, SelectedImages.size());
		assertEquals("最多能选1张，已选1张", ((TextView) multi.findViewById(R.id.nums_tips)).getText().toString());
		// SelectedImages is static, so clearing it keeps this pick out of later tests.
		SelectedImages.clear();
	}

	@Test
	public void theViewerMarksAFirstPhotoThatTheBookHoldsAlready() throws Exception {
		File trip = new File(Photos.index(), "Trip");
		ArrayList<String> inBook = new ArrayList<String>();
		inBook.add(Photos.photo(trip, "a.jpg").getAbsolutePath());
		inBook.add(Photos.photo(trip, "b.jpg").getAbsolutePath());
		// selectPaths lists the photos already in the book, which the viewer then marks.
		AlbumActivity_ albums = Robolectric.buildActivity(AlbumActivity_.class,
				new Intent().putExtra("type", 50).putExtra("selectPaths", inBook)).setup().get();
		TestSupport.idle(500);
		((ListView) albums.findViewById(R.id.list)).performItemClick(null, 0, 0);
		MultiSelectActivity_ multi = TestSupport.next(albums);
		TestSupport.idle(500);
		// Tapping big_view opens the viewer on that photo.
		cells(multi.findViewById(R.id.list_view)).get(0).findViewById(R.id.big_view).performClick();
		SelectImageActivity_ viewer = TestSupport.next(multi);
		TestSupport.idle(300);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.already).getVisibility());
	}

	@Test
	public void aCalendarWhoseTemplatesAreCopiedOnOpeningAsksForOnePhotoAPage() throws Exception {
		Photos.index();
		AppUtils.readCategories(Templates.TYPE_CALENDAR);
		// the style's category file stands, its category folder does not
		IOUtils.deleteFolder(IOUtils.getFolder("build", "7/1"));
		Templates.get(Templates.TYPE_CALENDAR, 0);
		Intent intent = new Intent().putExtra("type", Templates.TYPE_CALENDAR).putExtra("category", 1);
		// The first screen opens while the category folder must still be copied; the second opens
		// after that wait. Both titles must ask for 13 photos.
		AlbumActivity_ copying = Robolectric.buildActivity(AlbumActivity_.class, intent).setup().get();
		TestSupport.idle(2000);
		AlbumActivity_ installed = Robolectric.buildActivity(AlbumActivity_.class, intent).setup().get();
		TestSupport.idle(500);
		assertEquals("选择13张照片做台历", ((TextView) installed.findViewById(R.id.title_name)).getText().toString());
		assertEquals("选择13张照片做台历", ((TextView) copying.findViewById(R.id.title_name)).getText().toString());
	}

	/** The photo cells of a picker's grid. */
	static List<View> cells(View view) {
		List<View> cells = new ArrayList<View>();
		// A photo cell holds a media view with a tag, and the cell returned is that view's parent;
		// any other group is searched child by child.
		if (view.getId() == R.id.media && view.getTag() != null) {
			cells.add((View) view.getParent());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				cells.addAll(cells(group.getChildAt(i)));
			}
		}
		return cells;
	}
}
