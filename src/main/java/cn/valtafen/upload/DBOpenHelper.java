/*
 * SQLite helper for upload.db at schema version 3, with tables upload_task and upload_log. Any
 * version change drops both tables and recreates them, so stored rows are lost.
 */
package cn.valtafen.upload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	public DBOpenHelper(Context context) {
		super(context, "upload.db", null, 3);
	}

	public void onCreate(SQLiteDatabase db) {
		// The upload_task columns match TaskInfo's full constructor; uuid has no field there.
		db.execSQL("CREATE TABLE upload_task (_id integer primary key autoincrement, path varchar(256), uuid varchar(64), fpd_id varchar(64), status integer(1), show integer(1), f_time long)");
		db.execSQL("CREATE TABLE upload_log (_id integer primary key autoincrement, uploadfilepath varchar(256), fpd_id varchar(64), status integer(1), f_time long)");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS upload_task");
		db.execSQL("DROP TABLE IF EXISTS upload_log");
		onCreate(db);
	}

}
