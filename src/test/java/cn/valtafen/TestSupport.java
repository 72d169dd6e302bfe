package cn.valtafen;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import cn.valtafen.uploader.utils.StorageUtils;
import cn.valtafen.util.IOUtils;

/** Test support: the stand-in server, the main looper, and the screens the app starts. */
public final class TestSupport {

	private TestSupport() {
	}

	public static void startServer() {
		server.Server.start();
	}

	/** Runs the main looper for about ms milliseconds of real and of looper time, so that background threads can post their results. */
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Creates, starts and resumes the screen that `from` started last (null when it started none). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The views of the given class under root, in layout order. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** Hands the service every startService intent sent to its class since the last call (other services' intents are dropped). */
	public static void deliver(Service service) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getClass().getName())) {
				service.onStartCommand(intent, 0, 1);
			}
		}
	}

	/**
	 * An empty SD card, the same folder in every test: StorageUtils.FILE_ROOT (the template root of
	 * the downloads) is fixed once per process when its class loads, while Robolectric gives each
	 * test a new external storage folder.
	 */
	public static void emptySdCard() {
		File external = new File(StorageUtils.FILE_ROOT).getParentFile().getParentFile();
		ShadowEnvironment.setExternalStorageDirectory(external.toPath());
		IOUtils.deleteFolder(new File(IOUtils.getRootPath()));
	}
}
