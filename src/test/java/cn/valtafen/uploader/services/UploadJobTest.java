/*
 * Drives the real UploadService end to end under Robolectric, starting from an order printed by
 * PrintOrderTest. printOffline starts the service with the order's upload intent while the
 * shadowed ConnectivityManager reports no network, so nothing can be sent yet. Each test then
 * restores the network by setting the online NetworkInfo. Both tests then idle the main looper in
 * a bounded poll until the task finishes or the server's folder holds book.xml. Uploads land under
 * target/server/upload/pd/<fpdId>, where the first test checks for them.
 */
package cn.valtafen.uploader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Collections;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.ui.PrintOrderTest;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.ui.UploadListActivity_;
import cn.valtafen.upload.UploadLogService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadJobTest {

	private Book book;
	private Intent print;
	private String fpdId;
	private UploadService service;
	private ShadowConnectivityManager network;
	/**
	 * A connected Wi-Fi NetworkInfo that the tests install to bring the device back online.
	 */
	private final NetworkInfo online = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED);

	/** A printed book, and the upload service started with its order while the device is offline. */
	private void printOffline() throws Exception {
		PrintOrderTest.start();
		PrintOrderTest.printBook();
		book = App.getInstance().getCart().getItems().get(0).coverToBook();
		print = PrintOrderTest.uploadStarted();
		// The id of the print order's upload task; later intents and lookups refer to the task by
		// it.
		fpdId = print.getStringExtra("fpd_id");
		ServiceController<UploadService> controller = Robolectric.buildService(UploadService.class, print).create();
		service = controller.get();
		network = shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Clearing the active network before the start command makes the upload begin offline, so
		// the tests decide when sending can happen.
		network.setActiveNetworkInfo(null);
		controller.startCommand(0, 1);
	}

	@Test
	public void everyFileIsSentAndTheOnesTheServerMissesAreSentAgain() throws Exception {
		printOffline();
		// The assertion shows that a type 3 intent leaves the manager with no uploading tasks.
		service.onStartCommand(new Intent().putExtra("type", 3), 0, 2);
		assertFalse(service.mUploadManager.hasUploadingTasks());
		// Sent with the task's fpd_id, a type 5 intent brings back an uploading task for it.
		service.onStartCommand(new Intent().putExtra("type", 5).putExtra("fpd_id", fpdId), 0, 3);
		assertTrue(service.mUploadManager.hasUploadingTasks());

		// the cover counts as sent here: the server's completion check names it, and it goes again
		UploadLogService.updateUploadFile(new File(book.getPath(), "cover"));
		// as the order does: the cart empties and the task shows in the upload list
		UploadLogService.updateTaskShow(book.getPath(), book.getUuid(), 1);
		App.getInstance().clearCart();
		service.sendBroadcast(new Intent(UploadBaseService.FILTER_NOTIFICATION));
		TestSupport.idle(100);
		// After the notification broadcast, the service must be showing a foreground notification.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		UploadListActivity_ list = Robolectric.buildActivity(UploadListActivity_.class).setup().get();

		network.setActiveNetworkInfo(online);
		// Polls for at most 40 rounds of 500 ms, stopping once the logged task's status reaches 1.
		for (int i = 0; i < 40 && UploadLogService.getTask(fpdId).getStauts() != 1; i++) {
			TestSupport.idle(500);
		}
		TestSupport.idle(200);
		// A null noUploadFileNames in the server's completion check means it lists no missing
		// files for the task.
		assertTrue(new JSONObject(HttpClientConnect.doPost("http://www.upload-host.example/m/file/pd/check_upload_finished",
				Collections.<String, Object>singletonMap("fpdId", fpdId))).isNull("noUploadFileNames"));
		// The page file is checked by the bare file name of the first page's image.
		for (String name : new String[] { "description.js", "cover", "book.xml", new File(book.get(0).getImage()).getName() }) {
			assertTrue(name, new File("target/server/upload/pd/" + fpdId, name).exists());
		}
		// The upload list activity built earlier must now show the finished message for the task.
		assertEquals(list.getString(R.string.upload_finish), ((TextView) list.findViewById(R.id.list).findViewById(R.id.msg)).getText().toString());

		// deleting keeps a finished task of an order
		service.onStartCommand(new Intent().putExtra("type", 4).putExtra("fpd_id", fpdId), 0, 4);
		assertEquals(fpdId, UploadLogService.getFpdId(book.getPath(), book.getUuid()));
	}

	@Test
	public void anAddForTheBookBeingUploadedTakesItsTaskOver() throws Exception {
		printOffline();
		// the page goes after it was listed: the running upload waits on it
		new File(book.getPath(), new File(book.get(0).getImage()).getName()).delete();
		network.setActiveNetworkInfo(online);
		File sent = new File("target/server/upload/pd/" + fpdId, "book.xml");
		// Waits up to 100 rounds of 100 ms for book.xml to reach the server.
		for (int i = 0; i < 100 && !sent.exists(); i++) {
			TestSupport.idle(100);
		}
		assertTrue(sent.exists());
		// The manager still holds the task because the deleted page can't be sent.
		assertTrue(service.mUploadManager.hasTask(fpdId));

		// the same book again: the new task uploads alone
		shadowOf(App.getInstance()).clearBroadcastIntents();
		// The same print intent is delivered again while the first task is still held.
		service.onStartCommand(print, 0, 2);
		Intent progress = null;
		for (int i = 0; i < 100 && progress == null; i++) {
			TestSupport.idle(100);
			// The last PROCESS broadcast seen in a round is kept, and polling stops in the first
			// round that finds one.
			for (Intent intent : shadowOf(App.getInstance()).getBroadcastIntents()) {
				if (intent.getIntExtra(UploadManager.TYPE, -1) == UploadManager.PROCESS) {
					progress = intent;
				}
			}
		}
		// A MAX_COUNT of 1 means the progress counts only the new task.
		assertEquals(1, progress.getIntExtra(UploadManager.MAX_COUNT, 0));
	}
}

