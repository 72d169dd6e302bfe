package cn.valtafen.build.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;

import cn.valtafen.App;
import cn.valtafen.util.DensityUtil;

import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.util.AppUtils;
import media.PhotoIndexProvider;

/** Photo files for the photo index, and a book built as the product page builds it. */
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

	/** A blank book of the given type, as ProductIntroduceActivity's BuildAsyncTask makes it, saved as the book being edited. */
	static Book blankBook(int type, int category) {
		Category mCategory = AppUtils.readCategory(type, category);
		Templates templates = Templates.get(type, category);
		Book book = new Book();
		book.setType(type);
		book.setCategory(category);
		book.setBookName(mCategory.getName());
		book.setPath(book.buildPath());
		int size = App.getMinSize(type);
		if (templates.hasCover()) {
			book.add(pager(book, templates.getFirstCoverTemplate().id));
			size--;
		}
		java.util.ArrayList<Integer> sort = mCategory.getBuildSort();
		java.util.ArrayList<Integer> ids = new java.util.ArrayList<Integer>();
		if (sort != null) {
			ids.addAll(sort);
		}
		if (ids.isEmpty()) {
			for (Template t : templates.templates()) {
				if (!t.cover) {
					ids.add(t.id);
				}
			}
		}
		for (int i = 0; i < size; i++) {
			book.add(pager(book, ids.get(i % ids.size())));
		}
		AppUtils.output(new File(book.getPath(), "book.xml"), book);
		AppUtils.outputXML("book.xml", book, false);
		return book;
	}

	/** A book with one empty page per template, as SelectTemplateActivity's BuildAsyncTask makes it. */
	static Book templateBook(int type, int... templates) {
		Book book = new Book();
		book.setType(type);
		book.setPath(book.buildPath());
		for (int id : templates) {
			book.add(pager(book, id));
		}
		AppUtils.output(new File(book.getPath(), "book.xml"), book);
		AppUtils.outputXML("book.xml", book, false);
		return book;
	}

	private static Pager pager(Book book, int template) {
		Pager pager = new Pager();
		pager.setBookPath(book.getPath());
		pager.setTemplate(template);
		return pager;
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
