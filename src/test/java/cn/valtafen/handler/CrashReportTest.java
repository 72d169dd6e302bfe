/*
 * Throws from a plain thread and follows what the crash handling leaves behind. There must be one
 * log under /exception holding the message, and a started ErrActivity that later starts the main
 * screen with exit set. At the next start of the main screen, the log must be on the server's
 * feedback.log and gone locally.
 */
package cn.valtafen.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.valtafen.TestSupport;
import cn.valtafen.ui.ErrActivity;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.util.IOUtils;

/** A crash on a worker thread: its log, the crash screen, and the log sent and deleted at the next start. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void workerCrashIsLoggedShownAndSentAtTheNextStart() throws Exception {
		// nanoTime makes the message unique, so the log and feedback checks cannot match another
		// crash's text.
		final String marker = "boom " + System.nanoTime();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException(marker);
			}
		}, "worker");
		worker.start();
		// join returns only after the thread has died, and the uncaught-exception handler runs on
		// that thread before then, so the log exists when it is listed.
		worker.join();
		File[] logs = IOUtils.getFolder("/exception").listFiles();
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains(marker));

		Application app = RuntimeEnvironment.getApplication();
		Intent crash = shadowOf(app).getNextStartedActivity();
		assertEquals(ErrActivity.class.getName(), crash.getComponent().getClassName());
		Activity err = Robolectric.buildActivity(ErrActivity.class, crash).setup().get();
		// ErrActivity starts the main screen after a delay that 1100 ms covers.
		TestSupport.idle(1100);
		Intent exit = shadowOf(err).getNextStartedActivity();
		assertEquals(MainTabActivity_.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("exit", false));

		Robolectric.buildActivity(MainTabActivity_.class).setup();
		TestSupport.idle(1500);
		assertFalse(logs[0].exists());
		assertTrue(new String(Files.readAllBytes(new File("target/server/feedback.log").toPath()), "UTF-8").contains(marker));
	}
}
