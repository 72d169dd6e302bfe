/*
 * Drives the photo editors end to end with native graphics. A card page gets an 800 by 600 photo,
 * red on its left half and blue on its right, and the editor opens with that page in its intent.
 * ok presses next and returns the result intent. Each test decodes the written output image and
 * samples pixels through near, which snaps JPEG-blurred colour back to pure red or blue. This
 * shows where each half landed after a crop, a turn, a photo swap or a two-finger zoom. The first
 * test also reopens the editor from the returned path and matrix to check that the editor restores
 * its state.
 */
package cn.valtafen.build.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.widget.ImageEditView;
import cn.valtafen.util.IOUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageEditTest {

	@Test
	public void okWritesTheCroppedPageAndItsStateWhichTheEditorReadsBack() throws Exception {
		Pager pager = cardPage(halves());
		EditImageActivity_ editor = open(pager);
		// seek also calls the listener with fromUser true, as a drag would, which setProgress
		// alone does not report.
		seek(editor.rotateSeekBar, 55);
		editor.findViewById(R.id.adjust).performClick();
		seek(editor.fill, 60);
		editor.findViewById(R.id.effect).performClick();
		editor.select.getChildAt(1).performClick();
		Intent result = ok(editor);
		Bitmap page = BitmapFactory.decodeFile(result.getStringExtra("outputPath"));
		// The card page is written at 1740 by 1200.
		assertEquals(1740, page.getWidth());
		assertEquals(1200, page.getHeight());
		assertNotNull(result.getFloatArrayExtra("light"));
		assertNotNull(result.getFloatArrayExtra("color"));
		assertNotNull(result.getSerializableExtra("maker"));
		// Rotation progress 55 comes back as 10 degrees.
		assertEquals(10f, result.getFloatExtra("degrees", 0), 0.01f);
		// ok also writes a state file, named by the page uuid plus .js, into the book folder.
		assertTrue(new File(pager.getBookPath(), pager.getUuid() + ".js").isFile());

		// Handing back the output image and matrix, as a caller stores them, makes a reopened
		// editor restore the bar to 55.
		pager.setImage(result.getStringExtra("outputPath"));
		pager.setMatrix(result.getFloatArrayExtra("matrix"));
		assertEquals(55, open(pager).rotateSeekBar.getProgress());
	}

	@Test
	public void thePhotoIsCroppedIntoTheSlotTurnedAndSwapped() throws Exception {
		Pager pager = cardPage(halves());
		EditImageActivity_ editor = open(pager);
		Bitmap page = BitmapFactory.decodeFile(ok(editor).getStringExtra("outputPath"));
		// the 4:3 photo covers the wider slot: its halves stay left and right
		assertEquals(Color.RED, near(page.getPixel(20, 600)));
		assertEquals(Color.BLUE, near(page.getPixel(1720, 600)));

		editor = open(pager);
		editor.findViewById(R.id.rotate).performClick();
		page = BitmapFactory.decodeFile(ok(editor).getStringExtra("outputPath"));
		// After one turn the halves lie top and bottom, sampled down the middle column at x 870.
		assertEquals(Color.RED, near(page.getPixel(870, 20)));
		assertEquals(Color.BLUE, near(page.getPixel(870, 1180)));

		editor = open(pager);
		editor.findViewById(R.id.pattern).performClick();
		// The second pattern cell switches the page to template 2, whose slot is 870 wide, as the
		// result below shows.
		editor.select.getChildAt(1).performClick();
		TestSupport.idle(300);
		File other = Photos.photo(new File(Photos.index(), "Trip"), "b.jpg");
		editor.findViewById(R.id.change).performClick();
		assertEquals(AlbumActivity_.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		// Calls onActivityResult directly with request 1, as if the album picker had answered with
		// the new path.
		editor.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("path", other.getAbsolutePath()));
		TestSupport.idle(300);
		Intent result = ok(editor);
		assertEquals(2, result.getIntExtra("template", 0));
		assertEquals(other.getAbsolutePath(), result.getStringExtra("path"));
		page = BitmapFactory.decodeFile(result.getStringExtra("outputPath"));
		assertEquals(870, page.getWidth());
		// The replacement photo is plain red, so the slot's centre at x 435 is red.
		assertEquals(Color.RED, near(page.getPixel(435, 600)));
	}

	@Test
	@Config(qualifiers = "land")
	public void theLandscapeCalendarEditorZoomsAndPansThePhotoByTouch() throws Exception {
		Photos.index();
		Pager pager = Photos.productBook(Templates.TYPE_CALENDAR_2014, 1).get(0);
		pager.setSrc(halves().getAbsolutePath());
		// A calendar page, with the halves photo as its source, opened in the landscape editor.
		EditImageLandscapeActivity_ editor = open(EditImageLandscapeActivity_.class, Templates.TYPE_CALENDAR_2014, 1, pager);
		// the page, as wide as its frame, and the rotation bar show whole above the tool bar
		assertEquals(editor.pageView.getChildAt(0).getWidth(), editor.pageView.getWidth());
		int tools = top(editor.findViewById(R.id.bottom));
		assertTrue(top(editor.pageView) + editor.pageView.getHeight() <= tools);
		assertTrue(top(editor.rotateSeekBar) + editor.rotateSeekBar.getHeight() <= tools);
		// mapRadius(1) gives the page view's current uniform scale, the base for the zoom check.
		float scale = editor.pageView.getImageViewMatrix().mapRadius(1);
		View photo = (View) TestSupport.views(editor.pageView, ImageEditView.class).get(0).getParent();
		// one finger moves the photo 30 px right, a second one joins and they spread from 40 to 80 px apart
		touch(photo, MotionEvent.ACTION_DOWN, 50, 80);
		touch(photo, MotionEvent.ACTION_MOVE, 80, 80);
		// The index bits carry 1, so the second pointer is the one going down.
		touch(photo, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 80, 80, 120, 80);
		touch(photo, MotionEvent.ACTION_MOVE, 60, 80, 140, 80);
		touch(photo, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 80, 140, 80);
		touch(photo, MotionEvent.ACTION_UP, 60, 80);
		Intent result = ok(editor);
		// The fingers end twice as far apart as they started, so the scale ends at twice its
		// start.
		assertEquals(2 * scale, result.getFloatArrayExtra("matrix")[Matrix.MSCALE_X], 0.01f);
		// the red half now reaches past the middle of the 600 by 800 page
		Bitmap page = BitmapFactory.decodeFile(result.getStringExtra("outputPath"));
		assertEquals(600, page.getWidth());
		// At y 400 on the 600-wide page, x 380 is still red and x 500 blue.
		assertEquals(Color.RED, near(page.getPixel(380, 400)));
		assertEquals(Color.BLUE, near(page.getPixel(500, 400)));
	}

	/** An 800 by 600 photo, red on the left half and blue on the right. */
	private static File halves() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		// Paints x 400 to 799 blue, leaving 0 to 399 red.
		for (int x = 400; x < 800; x++) {
			for (int y = 0; y < 600; y++) {
				bitmap.setPixel(x, y, Color.BLUE);
			}
		}
		File file = IOUtils.createFile("/photos", "halves.jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/** The first page of a card, with the photo picked for it, as BuildBasicActivity hands it to the editor. */
	private static Pager cardPage(File photo) {
		Photos.index();
		// The book is built through the picker with its first cell; its first page is the one
		// edited.
		Book book = Photos.templateBook(Templates.TYPE_CARD, 0);
		Pager pager = book.get(0);
		pager.setSrc(photo.getAbsolutePath());
		return pager;
	}

	private static EditImageActivity_ open(Pager pager) {
		return open(EditImageActivity_.class, Templates.TYPE_CARD, 0, pager);
	}

	private static <T extends EditImageBasicActivity> T open(Class<T> editor, int type, int category, Pager pager) {
		Intent intent = new Intent().putExtra("type", type).putExtra("category", category).putExtra("pos", 0)
				.putExtra("pager", pager).putExtra("album", "x").putExtra("lastPos", 0);
		T activity = Robolectric.buildActivity(editor, intent).setup().get();
		// Lets the editor load and lay out the photo before the test touches it.
		TestSupport.idle(500);
		return activity;
	}

	private static int top(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return at[1];
	}

	/** A touch of one finger or more at the given x, y pairs. */
	private static void touch(View view, int action, float... xy) {
		// Each x, y pair makes one pointer, and an odd trailing value is dropped; six values give
		// three pointers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Pointer ids equal their index, both times are 0, and the x and y precision are 1.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static Intent ok(EditImageBasicActivity editor) {
		editor.findViewById(R.id.next).performClick();
		TestSupport.idle(1500);
		// Checks that next finished the editor before the result is read.
		assertTrue(editor.isFinishing());
		return shadowOf(editor).getResultIntent();
	}

	private static void seek(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	/** The pure colour nearest to a pixel. */
	private static int near(int pixel) {
		// Red wins when red is above 160 and blue below 100, and blue wins in the reverse case;
		// any other pixel comes back raw, so a failed assert shows the real value.
		return Color.red(pixel) > 160 && Color.blue(pixel) < 100 ? Color.RED : Color.blue(pixel) > 160 && Color.red(pixel) < 100 ? Color.BLUE : pixel;
	}
}
