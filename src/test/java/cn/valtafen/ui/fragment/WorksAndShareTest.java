/*
 * Tests the works tab and sharing against the test server, with book() writing a saved album
 * folder the way the editor would. The works test saves three books, puts one in the cart with an
 * upload task and gives another only an upload task. It then checks the grid's markers, thumbnail
 * loading, opening and deleting. The share test opens ShareActivity_ with a saved book, runs the
 * upload service on the intent that starts, waits for three files to reach the server's upload
 * folder, and posts the share text, which must land in the server's share log.
 */
package cn.valtafen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.ui.AlbumViewActivity_;
import cn.valtafen.my.ui.ShareActivity_;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.upload.UploadLogService;
import cn.valtafen.uploader.services.UploadService;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

/** My works (the saved books, their states, open, delete) and sharing a book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorksAndShareTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/** A saved photo album (type 10) as the editor saves it: one page photo, cover, thumbnail, description.js and book.xml. */
	static Book book(String name) throws Exception {
		// The folder is named after the book, so names must differ between books of one test.
		File folder = IOUtils.getFolder("/book", name);
		Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366CC);
		// One bitmap is written as the page photo, the PNG thumbnail and the cover, which has no
		// file extension.
		photo.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(new File(folder, "1.jpg")));
		photo.compress(Bitmap.CompressFormat.PNG, 90, new FileOutputStream(new File(folder, "thumbnail.png")));
		photo.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(new File(folder, "cover")));
		Book book = new Book();
		book.setType(10);
		book.setBookName(name);
		// A random uuid keeps each book's upload task apart.
		book.setUuid(java.util.UUID.randomUUID().toString());
		book.setPath(folder.getAbsolutePath());
		Pager pager = new Pager();
		pager.setImage(new File(folder, "1.jpg").getAbsolutePath());
		book.add(pager);
		// book.xml holds the book with its single page, as written by AppUtils.output.
		AppUtils.output(new File(folder, "book.xml"), book);
		Files.write(new File(folder, "description.js").toPath(), "{}".getBytes("UTF-8")); // its page data is the editor's
		return book;
	}

	@Test
	public void savedBooksWithStatesOpenAndDelete() throws Exception {
		// Only the cart book has both a cart entry and a task, uploading has only a task and idle
		// has neither, so each state appears exactly once.
		Book inCart = book("在购物车"); // a book in the cart has its upload task too
		UploadLogService.addTask(inCart.getPath(), inCart.getUuid(), "1");
		App.getInstance().getCart().addBook(inCart);
		Book uploading = book("上传中");
		UploadLogService.addTask(uploading.getPath(), uploading.getUuid(), "1");
		Book idle = book("旅行");
		MainTabActivity_ main = Robolectric.buildActivity(MainTabActivity_.class).setup().get();
		TestSupport.idle(300);
		main.findViewById(R.id.tab_wodezuopin).performClick();
		TestSupport.idle(1500);
		View works = main.getSupportFragmentManager().findFragmentById(R.id.content_fragment).getView();
		GridView grid = (GridView) works.findViewById(R.id.gridview);
		// Three books saved, three cells.
		assertEquals(3, grid.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			// The adapter order is not assumed: each cell is checked by its own name, and a marker
			// must be visible only for the matching name.
			View cell = grid.getAdapter().getView(i, null, grid);
			String name = ((TextView) cell.findViewById(R.id.name)).getText().toString();
			assertEquals(name.equals("在购物车"), cell.findViewById(R.id.in_cart).getVisibility() == View.VISIBLE);
			assertEquals(name.equals("上传中"), cell.findViewById(R.id.uploading).getVisibility() == View.VISIBLE);
		}
		TestSupport.idle(500);
		// The thumbnail view is tagged with the book's thumbnail path, and a drawable there shows
		// the image has loaded.
		assertNotNull(((ImageView) grid.findViewWithTag(idle.getThumbnail())).getDrawable());

		// Finds the idle book's adapter position; if the name is missing, the loop runs past the
		// last item and getItem throws.
		int at = 0;
		while (!((Book.class.cast(((cn.valtafen.ui.adapter.BookAdapter.BookWrapper) grid.getAdapter().getItem(at)).book)).getName().equals("旅行"))) {
			at++;
		}
		// The position doubles as the item id.
		grid.performItemClick(grid.getChildAt(at), at, at);
		assertEquals(AlbumViewActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The grid's del buttons are used only after next switches it to delete mode.
		works.findViewById(R.id.next).performClick(); // delete mode
		View cell = grid.getAdapter().getView(at, null, grid);
		cell.findViewById(R.id.del).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(300);
		// Confirming removes the whole book folder, and the grid shrinks to two cells.
		assertFalse(new File(idle.getPath()).exists());
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void shareRegistersUploadsAndPostsTheBook() throws Exception {
		Robolectric.buildActivity(MainTabActivity_.class).setup();
		// The built screen is not kept; it is built only so the silent login runs.
		TestSupport.idle(1500); // the silent login
		Book book = book("分享");
		// Clearing the started services makes getNextStartedService return the share screen's
		// upload.
		shadowOf(App.getInstance()).clearStartedServices();
		Intent intent = new Intent(App.getInstance(), ShareActivity_.class).putExtra("book", book);
		Activity share = Robolectric.buildActivity(ShareActivity_.class, intent).setup().get();
		TestSupport.idle(1500);
		Intent upload = shadowOf(share).getNextStartedService();
		assertEquals(6, upload.getIntExtra("type", 0)); // the shared copy goes to the upload service
		// fpd_id also names the server folder that the files are uploaded to.
		assertNotNull(upload.getStringExtra("fpd_id"));
		assertTrue(new File(upload.getStringExtra("book_path"), "book.xml").isFile());
		// the upload runs (Robolectric reports no SD card until told, and only records startService)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
		// The loop below checks for the three files up to 40 times with idle(250) between and
		// stops as soon as all exist; the assert after it fails if any is still missing.
		File stored = new File("target/server/upload/pd/" + upload.getStringExtra("fpd_id"));
		// the files go up side by side: each one reaches the server
		for (int i = 0; i < 40 && !(new File(stored, "1.jpg").exists() && new File(stored, "description.js").exists()
				&& new File(stored, "book.xml").exists()); i++) {
			TestSupport.idle(250);
		}
		assertTrue(new File(stored, "1.jpg").exists() && new File(stored, "description.js").exists() && new File(stored, "book.xml").exists());
		String text = ((TextView) share.findViewById(R.id.content_edit)).getText().toString();
		// The default share text is built from the book name.
		assertEquals("我DIY了一本相册《分享》，", text);
		share.findViewById(R.id.next).performClick();
		TestSupport.idle(1500);
		assertTrue(share.isFinishing());
		// The posted text must appear in the server's share log.
		assertTrue(new String(Files.readAllBytes(new File("target/server/shares.log").toPath()), "UTF-8").contains(text));
	}
}
