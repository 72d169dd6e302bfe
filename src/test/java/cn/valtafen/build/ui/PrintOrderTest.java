/*
 * Covers printing from a new anonymous user to the cart. start brings up the test server and the
 * main tabs under a fresh device id. printBook builds a poster from one template, adds a photo
 * through the preview's batch add and confirms the order dialog. The test then checks that the
 * cart grew by one and the book folder holds a cover. It also checks that the upload service was
 * started for that book and that the server still lists its four files as not uploaded. photo,
 * uploadStarted and start are public so other tests can use them.
 */
package cn.valtafen.build.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.authorize.AnonymousAuthorize;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.MediaImage;
import cn.valtafen.build.entity.SelectedTemplates;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.uploader.services.UploadService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintOrderTest {

	/** A photo file of w x h pixels. */
	public static String photo(String name, int w, int h) throws Exception {
		// Writes into the app cache folder, so a second call with the same name replaces the file.
		File file = new File(App.getInstance().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 40));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getAbsolutePath();
	}

	/** The last start of UploadService that the app asked for. */
	public static Intent uploadStarted() {
		// Keeps the last matching start, or null when there is none.
		Intent found = null;
		for (Intent intent : shadowOf(App.getInstance()).getAllStartedServices()) {
			if (intent.getComponent().getClassName().equals(UploadService.class.getName())) {
				found = intent;
			}
		}
		return found;
	}

	/** The main tabs, with an anonymous user signed in. */
	public static ActivityController<MainTabActivity_> start() {
		TestSupport.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a device of its own: a new user, without orders or addresses
		shadowOf((TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(String.valueOf(System.nanoTime()));
		ActivityController<MainTabActivity_> main = Robolectric.buildActivity(MainTabActivity_.class).setup();
		// The wait after authorize lets the sign-in finish.
		new AnonymousAuthorize(main.get(), null).authorize();
		TestSupport.idle(1000);
		return main;
	}

	/**
	 * Builds a poster as SelectTemplateActivity does, fills its page with a photo through the
	 * preview's batch add, and confirms the order on the preview (print).
	 */
	public static PicPreviewActivity_ printBook() throws Exception {
		SelectTemplateActivity_ select = Robolectric.buildActivity(SelectTemplateActivity_.class,
				new Intent().putExtra("type", 3)).setup().get();
		// Puts the first template shown for type 3, category 1 into the static selection, as a tap
		// would, before next builds the book.
		SelectedTemplates.add(Templates.get(3, 1).getShowTemplate(true).get(0));
		select.findViewById(R.id.next).performClick();
		TestSupport.idle(1000);
		PicPreviewActivity_ preview = TestSupport.next(select);

		MediaImage image = new MediaImage();
		image.setData(photo("p1.jpg", 600, 800));
		ArrayList<MediaImage> images = new ArrayList<MediaImage>();
		images.add(image);
		preview.findViewById(R.id.add_pic).performClick();
		// Answers the add-photo request with one 600 by 800 photo, in the form the picker returns.
		shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("selectedImages", images));
		TestSupport.idle(1500);

		preview.findViewById(R.id.next).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(2000);
		return preview;
	}

	@Test
	public void printRegistersTheFilesQueuesTheUploadAndPutsTheBookInTheCart() throws Exception {
		start();
		int before = App.getInstance().getCart().getItemsSize();
		PicPreviewActivity_ preview = printBook();

		assertEquals(before + 1, App.getInstance().getCart().getItemsSize());
		// The new item is at index before, the end of the cart.
		Book book = App.getInstance().getCart().getItems().get(before).coverToBook();
		assertEquals(1, book.size());
		assertTrue(new File(book.getPath(), "cover").exists());
		Intent upload = uploadStarted();
		// The upload starts with type 6, the book's path, and an fpd id that the server check
		// below uses.
		assertEquals(6, upload.getIntExtra("type", 0));
		assertEquals(book.getPath(), upload.getStringExtra("book_path"));
		JSONArray missing = new JSONObject(HttpClientConnect.doPost("http://www.upload-host.example/m/file/pd/check_upload_finished",
				Collections.<String, Object>singletonMap("fpdId", upload.getStringExtra("fpd_id")))).getJSONArray("noUploadFileNames");
		// The server lists the print's four files as not yet uploaded: the description, the cover,
		// book.xml and the page image, in this order.
		assertEquals("[\"description.js\",\"cover\",\"book.xml\",\"" + new File(book.get(0).getImage()).getName() + "\"]", missing.toString());
	}
}
