package cn.valtafen.build.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.util.DensityUtil;

import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.SelectedTemplates;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.util.AppUtils;
import media.PhotoIndexProvider;

/** Photo files for the photo index, and a book built by the product page or the template picker. */
final class Photos {

	private Photos() {
	}

	/** The screen size and scale that Main records at start, and a folder served through the photo index. */
	static File index() {
		DisplayMetrics metric = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		App app = App.getInstance();
		app.screenWidth = metric.widthPixels;
		app.screenHeight = metric.heightPixels;
		app.scale = new DensityUtil(metric).getScale();
		// each test has a storage of its own: templates cached by an earlier test point elsewhere
		Templates.clear();
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		PhotoIndexProvider.folder = dir;
		PhotoIndexProvider.register();
		return dir;
	}

	/** Writes a w by h JPEG of one colour. */
	static File photo(File dir, String name, int w, int h, int color) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	static File photo(File dir, String name) throws IOException {
		return photo(dir, name, 800, 600, Color.RED);
	}

	/** The book that the product page's start builds for the type and category. */
	static Book productBook(int type, int category) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductIntroduceActivity_.class);
		Activity page = Robolectric.buildActivity(ProductIntroduceActivity_.class, intent.putExtra("type", type).putExtra("category", category)).setup().get();
		TestSupport.idle(300);
		return start(page, R.id.start_build);
	}

	/** The book that the template picker builds from the templates in the given cells of its grid. */
	static Book templateBook(int type, int... cells) {
		SelectedTemplates.clear(); // static: an earlier test may have left a selection
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTemplateActivity_.class).putExtra("type", type);
		Activity picker = Robolectric.buildActivity(SelectTemplateActivity_.class, intent).setup().get();
		TestSupport.idle(300);
		GridView grid = TestSupport.views(picker.getWindow().getDecorView(), GridView.class).get(0);
		for (int cell : cells) {
			grid.performItemClick(grid.getChildAt(cell), cell, 0);
		}
		return start(picker, R.id.next);
	}

	private static Book start(Activity screen, int button) {
		screen.findViewById(button).performClick();
		TestSupport.idle(1000);
		return current();
	}

	/** The book as last saved in its own folder. */
	static Book saved(Book book) {
		return AppUtils.readFromXML(new File(book.getPath(), "book.xml"), Book.class);
	}

	/** The book being edited, as the editors read it. */
	static Book current() {
		return AppUtils.readFromXML("book.xml", Book.class);
	}
}
