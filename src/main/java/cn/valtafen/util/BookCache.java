/*
 * Caches parsed Book objects in a static map keyed by absolute path, and reuses an entry only
 * while its stored time equals the file's current lastModified; otherwise getBook re-reads the XML
 * and caches the result.
 */
package cn.valtafen.util;

import cn.valtafen.build.entity.Book;

import java.io.File;
import java.util.HashMap;

public class BookCache {
	private static HashMap<String, Book> caches = new HashMap<String, Book>();

	public static Book getBook(File xml) {
		String path = xml.getAbsolutePath();
		long time = xml.lastModified();

		if (caches == null) {
			caches = new HashMap<String, Book>();
		}

		Book book = null;
		if (caches.containsKey(path)) {
			book = caches.get(path);
			// A null entry or a changed timestamp falls through to a fresh read below.
			if (book == null || time != book.getLastModified()) {
				book = null;
			} else {
				return book;
			}
		}

		book = AppUtils.readFromXML(xml, Book.class);
		if (book != null) {
			cache(xml,book);
		}
		
		return book;
	}

	public static void cache(File xml, Book book) {
		book.setLastModified(xml.lastModified());
		caches.put(xml.getAbsolutePath(), book);
	}

	public static void clear() {
		if (caches != null) {
			caches.clear();
		}
	}
}
