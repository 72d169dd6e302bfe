package cn.valtafen;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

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
}
