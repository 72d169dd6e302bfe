/*
 * Drives the app from its launcher intent through each screen it opens, against the server that
 * TestSupport starts, and prints each screen's visible texts and saves a PNG of it under
 * target/start. The loop in start shows a screen and lets it run. It then swipes through the intro
 * pages, runs any services the screen asked for, captures the screen again if it is still open,
 * and moves on to the activity it started last. The loop ends when a screen starts none. show
 * renders the decor view into a bitmap, and texts walks the view tree for the printed output.
 */
package cn.valtafen;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: runs the launcher as a device would, with the stand-in server, and follows the screens it
 * reaches; on each it prints the screen's class and visible texts and saves a PNG under target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		// a device's SD card is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media.PhotoIndexProvider.register();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.valtafen");
		Activity screen = Robolectric.buildActivity(Main.class, launcher).setup().get();
		int n = 0;
		while (screen != null) {
			show(screen, ++n + "-" + screen.getClass().getSimpleName());
			TestSupport.idle(3000);
			if (screen instanceof Appstart) {
				ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
				// The loop starts at index 1 because page 0 was just captured: with five pages it
				// visits 1 to 4, saved as page2 to page5. Swiping can finish the screen, and a
				// finishing screen is not captured.
				for (int i = 1; i <= pager.getAdapter().getCount() - 1; i++) {
					pager.setCurrentItem(i);
					TestSupport.idle(300);
					if (!screen.isFinishing()) {
						show(screen, n + "-" + screen.getClass().getSimpleName() + "-page" + (i + 1));
					}
				}
			}
			// Robolectric records startService calls without running them, so each recorded intent
			// is taken off the queue and its service is built, created and sent that intent, which
			// makes its work actually happen.
			for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
			}
			if (!screen.isFinishing()) {
				TestSupport.idle(3000);
				show(screen, n + "-" + screen.getClass().getSimpleName() + "-later");
			}
			// This is null when the screen started nothing, which ends the loop.
			screen = TestSupport.next(screen);
		}
	}

	private static void show(Activity screen, String name) throws Exception {
		View root = screen.getWindow().getDecorView();
		TestSupport.idle(300);
		System.out.println("== " + screen.getClass().getName() + " (" + name + ".png)");
		texts(root);
		// The bitmap is sized from the laid-out decor view; the Config qualifiers of 360x640 dp at
		// xhdpi, twice the base density, make it 720x1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void texts(View view) {
		// isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
		// whole; TextView subclasses such as buttons are printed too.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
