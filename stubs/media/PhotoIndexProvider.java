/*
 * Stand-in for the device's photo index, the system MediaStore provider (authority "media",
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI), which a host without Android does not have.
 * It serves the image files found in one folder and its subfolders: the folder in the field folder,
 * else the one named by the system property "photobook.media.dir", else the DCIM folder of external
 * storage. Each query reads the folder afresh, so added and removed files show. Rows have the
 * MediaStore.Images columns _id (kept per file for the life of the process), _data, _display_name,
 * mime_type, _size, bucket_id, bucket_display_name, date_added, date_modified (seconds) and
 * date_taken (milliseconds); selection, arguments and sort order work as in SQL. Files open for reading
 * by their content://media/.../<_id> URI (under Robolectric on Java 17 that needs the test JVM's
 * --add-opens java.base/java.io=ALL-UNNAMED). Read-only.
 * Runs and tests call register() to serve it under Robolectric; on a device the real provider serves.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhotoIndexProvider extends ContentProvider {

	public static final String AUTHORITY = "media";

	/** The folder served; null: the property "photobook.media.dir", else external storage's DCIM. */
	public static volatile File folder;

	private static final Map<String, Long> ids = new HashMap<String, Long>();

	/**
	 * Registers a new provider for the authority "media" in the running Robolectric environment (by
	 * reflection: Robolectric is only on the test class path).
	 */
	public static PhotoIndexProvider register() {
		try {
			return (PhotoIndexProvider) Class.forName("org.robolectric.Robolectric")
					.getMethod("setupContentProvider", Class.class, String.class)
					.invoke(null, PhotoIndexProvider.class, AUTHORITY);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("register() needs Robolectric", e);
		}
	}

	static File folder() {
		if (folder != null) {
			return folder;
		}
		String dir = System.getProperty("photobook.media.dir");
		if (dir != null) {
			return new File(dir);
		}
		return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<File> files = new ArrayList<File>();
		scan(folder(), files);
		Collections.sort(files);
		SQLiteDatabase db = SQLiteDatabase.create(null);
		try {
			db.execSQL("create table images (_id integer primary key, _data text, _display_name text, mime_type text, "
					+ "_size integer, bucket_id text, bucket_display_name text, date_added integer, "
					+ "date_modified integer, date_taken integer)");
			for (File file : files) {
				File parent = file.getParentFile();
				ContentValues row = new ContentValues();
				row.put("_id", id(file));
				row.put("_data", file.getAbsolutePath());
				row.put("_display_name", file.getName());
				row.put("mime_type", URLConnection.guessContentTypeFromName(file.getName()));
				row.put("_size", file.length());
				row.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
				row.put("bucket_display_name", parent.getName());
				row.put("date_added", file.lastModified() / 1000);
				row.put("date_modified", file.lastModified() / 1000);
				row.put("date_taken", file.lastModified());
				db.insert("images", null, row);
			}
			if (isItem(uri)) {
				selection = DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri));
			}
			Cursor rows = db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
			try {
				MatrixCursor result = new MatrixCursor(rows.getColumnNames(), rows.getCount());
				while (rows.moveToNext()) {
					Object[] values = new Object[rows.getColumnCount()];
					for (int i = 0; i < values.length; i++) {
						values[i] = rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(i) : rows.getString(i);
					}
					result.addRow(values);
				}
				return result;
			} finally {
				rows.close();
			}
		} finally {
			db.close();
		}
	}

	private static void scan(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				scan(child, files);
			} else {
				String type = URLConnection.guessContentTypeFromName(child.getName());
				if (type != null && type.startsWith("image/")) {
					files.add(child);
				}
			}
		}
	}

	private static synchronized long id(File file) {
		Long id = ids.get(file.getAbsolutePath());
		if (id == null) {
			id = (long) ids.size() + 1;
			ids.put(file.getAbsolutePath(), id);
		}
		return id;
	}

	private static boolean isItem(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!isItem(uri) || !"r".equals(mode)) {
			throw new FileNotFoundException(uri + " (" + mode + ")");
		}
		Cursor row = query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (!row.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			row.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		if (!isItem(uri)) {
			return "vnd.android.cursor.dir/image";
		}
		Cursor row = query(uri, new String[] { "mime_type" }, null, null, null);
		try {
			return row.moveToFirst() ? row.getString(0) : null;
		} finally {
			row.close();
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only photo index");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only photo index");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only photo index");
	}
}
