/*
 * Stores upload tasks and their per-file records in two SQLite tables: upload_task, with one row
 * per path and uuid pair carrying _id, fpd_id, status, show and f_time, and upload_log, with one
 * row per file path linked to a task by fpd_id. Each public method gets a database from a new
 * helper, runs its query or statement while holding the shared Lock monitor, and closes the
 * database before it returns, so calls from different threads run one at a time. addTask first
 * clears a pending row for the same pair, along with its upload_log rows, and then inserts a
 * status 0 row. The updateTask and updateTaskShow methods later change status or visibility and
 * set f_time. getCacheFpdId finds a task's fpd_id by its path, or failing that by a folder path
 * derived from the file name.
 */
package cn.valtafen.upload;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.valtafen.App;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UploadLogService
{
	/**
	 * Every public method holds this monitor across its whole open, query and close sequence.
	 * Nested calls, such as delTask(path, sourceId) calling delTask(int) and deleteUploadFile,
	 * take it again on the same thread because Java monitors are reentrant.
	 */
	private static String Lock = "dblock";
	
	/**
	 * 得到数据库帮助类
	 * @return
	 */
	private static  DBOpenHelper getDBOpenHelper()
	{
		// A new helper is built on each call, using the application object from App.getInstance()
		// as its context. Callers close the database it hands out, but not the helper itself.
		return new DBOpenHelper(App.getInstance());
	}
	
	
	/**
	 * 得到未完成的任务
	 * @return
	 */
	public static  List<TaskInfo> findUnFinishTask()
	{
		List<TaskInfo> list = new ArrayList<TaskInfo>();
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
			// Only status 0 rows are selected, oldest _id first. Columns are read by position, so
			// this select list must stay in the same order as the TaskInfo constructor arguments
			// below.
			Cursor cursor = db.rawQuery("select _id, path, fpd_id, status, show, f_time from upload_task where status = 0 order by _id asc", null);
			while (cursor.moveToNext()) 
			{
				// Indexes 0 to 5 map to _id, path, fpd_id, status, show and f_time. f_time is
				// written only by copyTask and the update methods, not by addTask.
				TaskInfo info = new TaskInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getLong(5));
				list.add(info);
			}
			// The cursor is closed before its database, and both are closed while the lock is
			// still held.
			cursor.close();
			db.close();
			return list;
		}
	}
	
	
	/**
	 * 得到任务
	 * @return
	 */
	public static  List<TaskInfo> findTask()
	{
		List<TaskInfo> list = new ArrayList<TaskInfo>();
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
			// This uses the same columns and order as findUnFinishTask but has no status filter,
			// so finished and hidden rows are included too.
			Cursor cursor = db.rawQuery("select _id, path, fpd_id, status, show, f_time from upload_task order by _id asc", null);
			while (cursor.moveToNext()) 
			{
				TaskInfo info = new TaskInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getLong(5));
				list.add(info);
			}

			cursor.close();
			db.close();
			return list;
		}
		
	}
	
	/**
	 * 得到任务
	 * @param fpdId
	 * @return
	 */
	public static  TaskInfo getTask(String fpdId)
	{
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
			// Only visible rows (show = 1) match, newest first. Every match is loaded, but only
			// the first one, the highest _id, is returned, or null when nothing matches.
			Cursor cursor = db.rawQuery("select _id, path, fpd_id, status, show, f_time from upload_task where fpd_id = ? and show = 1 order by _id desc", new String[]{fpdId});
			List<TaskInfo> list = new ArrayList<TaskInfo>();
			while (cursor.moveToNext()) 
			{
				TaskInfo info = new TaskInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getLong(5));
				list.add(info);
			}
			cursor.close();
			db.close();
			return list != null && !list.isEmpty() ? list.get(0) : null;
		}
	}

	
	/**
	 * 是否已存在该任务
	 * @param path
	 * @param sourceId
	 */
	public static  int checkTask(String path, String sourceId)
	{
		synchronized (Lock) 
		{
			// If either key is null, -1 is returned without opening the database. That is the same
			// value as when no row matches, so a caller cannot tell the two cases apart.
			if (path != null && sourceId != null) 
			{
				int status = -1;
				//得到数据库帮助对象，实例化SQLiteDatabase对象
				//插入数据要用到SQLiteDatabase这个类
				SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
				// There is no order by, so if several rows share this path and uuid the status
				// comes from whichever row SQLite returns first. For example, a single finished
				// row gives 1, and no row gives -1.
				Cursor cursor = db.rawQuery("select status from upload_task where path = ? and uuid = ?", new String[]{path, sourceId});
				if (cursor.moveToFirst()) 
				{
					status = cursor.getInt(0);
				}
				cursor.close();
				db.close();

				return status;
			}	
			else
			{
				return -1;	
			}
		}
	}
	
	/**
	 * 删除任务
	 * @param path
	 * @param sourceId
	 */
	public static  void delTask(String path, String sourceId)
	{
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
			Cursor cursor;
			// With no sourceId the uuid condition is dropped, so any pending row for the path can
			// match instead of a null being bound.
			if (sourceId == null) 
			{
				cursor = db.rawQuery("select _id, fpd_id from upload_task where path = ? and status = 0", new String[]{path});
			}
			else
			{
				cursor = db.rawQuery("select _id, fpd_id from upload_task where path = ? and uuid = ? and status = 0", new String[]{path, sourceId});	
			}
			
			// Only the first pending match is handled. Its upload_task row is deleted by _id, then
			// every upload_log row with its fpd_id is deleted, each through its own connection
			// opened while this cursor is still open.
			if (cursor.moveToFirst())
			{
				delTask(cursor.getInt(0));
				deleteUploadFile(cursor.getString(1));
			}
			cursor.close();
			db.close();
		}
	}
	
	/**
	 * 删除任务
	 * @param sourceId
	 */
	public static  void delTask(String sourceId)
	{
		synchronized (Lock) 
		{
			if (sourceId != null) 
			{
				//得到数据库帮助对象，实例化SQLiteDatabase对象
				//插入数据要用到SQLiteDatabase这个类
				SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
				// This matches rows for the fpd_id that are pending (status 0) or hidden (show 0).
				// For example, a row with status 1 and show 1 is kept, while a row with status 1
				// and show 0 is deleted.
				Cursor cursor = db.rawQuery("select _id, fpd_id from upload_task where fpd_id = ? and (status = 0 or show = 0)", new String[]{sourceId});
				while (cursor.moveToNext()) 
				{
					Log.d("UPLOAD", "del task: " + sourceId);
					delTask(cursor.getInt(0));
					// Every match has the same fpd_id, so the first pass removes all of its
					// upload_log rows and later passes find nothing more to delete.
					deleteUploadFile(cursor.getString(1));
				}
				cursor.close();
				db.close();	
			}	
		}
	}
	
	/**
	 * 删除任务
	 * @param _id
	 */
	public static  void delTask(int _id)
	{
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
			db.execSQL("delete from upload_task where _id = ?", new Object[]{_id});
			//关闭数据库
			db.close();
		}
	}
	
	/**
	 * 得到节目标识
	 * @param path
	 * @param sourceId
	 * @return
	 */
	public static  String getFpdId(String path, String sourceId)
	{
		synchronized (Lock) 
		{
			String fpdId = null;
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
			Cursor cursor = db.rawQuery("select fpd_id from upload_task where path = ? and uuid = ? ", new String[]{path, sourceId});
			if (cursor.moveToFirst()) 
			{
				fpdId = cursor.getString(0);
			}
			cursor.close();
			db.close();
			return fpdId;
		}
	}
	
	/**
	 * 添加上传任务
	 * @param path
	 * @param sourceId
	 * @param fpdId
	 */
	public static  void addTask(String path, String sourceId, String fpdId)
	{
		// The task is visible by default (show 1).
		addTask(path, sourceId, fpdId, 1);
	}
	
	/**
	 * 添加上传任务
	 * @param path
	 * @param sourceId
	 * @param fpdId
	 * @param show
	 */
	public static  void addTask(String path, String sourceId, String fpdId, int show)
	{
		// This runs as its own locked section before the insert below. It removes only a pending
		// row, so finished rows for the same path and uuid stay, and the table can hold several
		// rows for one pair.
		delTask(path, sourceId);
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
			db.execSQL("insert into upload_task(path, uuid, fpd_id, status, show) values(?,?,?,?,?)", new Object[]{path, sourceId, fpdId, 0, show});
			//关闭数据库
			db.close();
		}
	}
	
	/**
	 * 更新任务
	 * @param fpdId
	 * @param status
	 */
	public static  void updateTask(String fpdId, int status)
	{
		// Every row with this fpd_id gets the new status and the current time in milliseconds as
		// f_time.
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
			db.execSQL("update upload_task set status = ?, f_time = ? where fpd_id = ?", new Object[]{status, System.currentTimeMillis(), fpdId});
			//关闭数据库
			db.close();	
		}
	}
	
	/**
	 * 更新任务
	 * @param path
	 * @param uuid
	 * @param status
	 */
	public static  void updateTask(String path, String uuid, int status)
	{
		// This is the same as updateTask(fpdId, status) but selects rows by the path and uuid
		// pair, so it can change several rows if duplicates exist.
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
			db.execSQL("update upload_task set status = ?, f_time = ? where path = ? and uuid = ?", new Object[]{status, System.currentTimeMillis(), path, uuid});
			//关闭数据库
			db.close();		
		}
	}
	
	/**
	 * 更新任务
	 */
	public static  void updateTaskShow()
	{
		// Every status 1 row is hidden by setting show to 0, and its f_time is stamped. Status 0
		// rows are left alone. Once hidden, these rows become deletable through delTask(String)
		// for their fpd_id.
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
			db.execSQL("update upload_task set show = 0, f_time = ? where status = ?", new Object[]{System.currentTimeMillis(), 1});
			//关闭数据库
			db.close();	
		}
	}
	
	/**
	 * 添加任务
	 * @param path
	 * @param sourceId
	 * @param fpdId
	 */
	public static void copyTask(String path, String sourceId, String fpdId)
	{
		// The copied task is visible by default (show 1).
		copyTask(path, sourceId, fpdId, 1);
	}
	
	/**
	 * 添加任务
	 * @param path
	 * @param sourceId
	 * @param fpdId
	 * @param show
	 */
	public static void copyTask(String path, String sourceId, String fpdId, int show)
	{
		// Unlike addTask, this inserts the row already at status 1 with f_time set, and deletes
		// nothing first. So it can add a second row for a path and uuid that already exist.
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
			db.execSQL("insert into upload_task(path, uuid, fpd_id, status, show, f_time) values(?,?,?,?,?,?)", new Object[]{path, sourceId, fpdId, 1, show, System.currentTimeMillis()});
			//关闭数据库
			db.close();
		}
	}
	
	/**
	 * 更新任务显示状态
	 * @param fpdId
	 * @param show
	 */
	public static  void updateTaskShow(String fpdId, int show)
	{
		// Every row with this fpd_id is affected. Setting show to 0 drops the rows from getTask
		// results and lets delTask(String) delete them.
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
			db.execSQL("update upload_task set show = ?, f_time = ? where fpd_id = ?", new Object[]{show, System.currentTimeMillis(), fpdId});
			//关闭数据库
			db.close();	
		}
	}
	
	/**
	 * 更新任务
	 * @param path
	 * @param sourceId
	 * @param show
	 */
	public static  void updateTaskShow(String path, String sourceId, int show)
	{
		// This is the same as the fpd_id form, but selects rows by the path and uuid pair.
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
			db.execSQL("update upload_task set show = ?, f_time = ? where path = ? and uuid = ?", new Object[]{show, System.currentTimeMillis(), path, sourceId});
			//关闭数据库
			db.close();	
		}
	}
	
	/**
	 * 保存上传文件
	 * @param fpdId
	 * @param uploadFile
	 */
	public static  void saveUploadFile(String fpdId, File uploadFile)
	{
		// The absolute path is stored, so the later lookups by File (deleteUploadFile,
		// updateUploadFile, getBindId) match only a File that resolves to the same absolute path.
		saveUploadFile(fpdId, uploadFile.getAbsolutePath()); 
	}
	
	/**
	 * 保存上传文件
	 * @param fpdId
	 * @param uploadFileName
	 */
	public static  void saveUploadFile(String fpdId, String uploadFileName)
	{
		// Each new upload_log row starts at status 0. There is no duplicate check, so saving the
		// same path twice leaves two rows.
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
			db.execSQL("insert into upload_log(uploadfilepath, fpd_id, status) values(?,?,0)", new Object[]{uploadFileName, fpdId});

			//关闭数据库
			db.close();	
		}
	}
	
	/**
	 * 保存上传文件
	 * @param fpdId
	 * @param uploadFiles
	 */
	public static  void saveUploadFiles(String fpdId, List<File> uploadFiles)
	{
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			// All inserts share one open database. No transaction wraps the loop, so rows inserted
			// before a failing one stay in the table.
			for (File file : uploadFiles) 
			{
				//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
				db.execSQL("insert into upload_log(uploadfilepath, fpd_id, status) values(?,?,0)", new Object[]{file.getAbsolutePath(), fpdId});	
			}
			//关闭数据库
			db.close();	
		}
	}
	
	/**
	 * 查询上传文件
	 * @param fpdId
	 * @return List<UploadFileInfo>
	 */
	public static  List<UploadFileInfo> findUploadFiles(String fpdId)
	{
		Log.i("UPLOAD", "find file fpdId: " + fpdId);
		ArrayList<UploadFileInfo> list = new ArrayList<UploadFileInfo>();
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
			// There is no status filter and no order by, so both pending and uploaded files come
			// back in whatever order SQLite yields.
			Cursor cursor = db.rawQuery("select _id, uploadfilepath, status from upload_log where fpd_id = ?", new String[]{fpdId});
			while (cursor.moveToNext()) 
			{
				UploadFileInfo info = new UploadFileInfo(cursor.getInt(0), cursor.getString(1),cursor.getInt(2));
				list.add(info);
			}
			cursor.close();
			db.close();
			return list;	
		}
	}
	
	/**
	 * 查询上传中的任务
	 * @return List<String> 路径与uuid拼接
	 */
	public static  List<String> findUploadDatas()
	{
		ArrayList<String> uploadingList = new ArrayList<String>();
		synchronized (Lock) {
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
			Cursor cursor = db.rawQuery("select  path, uuid from upload_task where status = ?", new String[]{"0"});
			while (cursor.moveToNext()) 
			{
				// Each entry is the path and uuid joined with no separator. For example, path
				// "/a/b" and uuid "x1" give "/a/bx1", so callers must build keys the same way to
				// compare.
				uploadingList.add(cursor.getString(0)+cursor.getString(1));
			}
			cursor.close();
			db.close();
			return uploadingList;	
		}
	}
	
	/**
	 * 查询上传任务
	 * @return List<TaskInfo>
	 */
	public static  List<TaskInfo> findUploadingTasks()
	{
		List<TaskInfo> uploadingList = new ArrayList<TaskInfo>();
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
			// This returns the same rows as findUnFinishTask, binding the status as a parameter
			// instead of writing it into the SQL.
			Cursor cursor = db.rawQuery("select _id, path, fpd_id, status, show, f_time from upload_task where status = ? order by _id asc", new String[]{"0"});
			while (cursor.moveToNext()) 
			{
				TaskInfo info = new TaskInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getLong(5));
				uploadingList.add(info);
			}
			cursor.close();
			db.close();
			return uploadingList;	
		}
	}
	
	/**
	 * 删除上传文件
	 * @param fpdId
	 */
	public static  void deleteUploadFile(String fpdId)
	{
		// Every upload_log row for the fpd_id is removed, whatever its status. Both delTask
		// variants rely on this to clear a task's files.
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
			db.execSQL("delete from upload_log where fpd_id = ?", new Object[]{fpdId});
			//关闭数据库
			db.close();	
		}
	}
	
	/**
	 * 删除上传文件
	 * @param uploadFile
	 */
	public static  void deleteUploadFile(File uploadFile)
	{
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
			db.execSQL("delete from upload_log where uploadfilepath = ?", new Object[]{uploadFile.getAbsolutePath()});
			//关闭数据库
			db.close();	
		}
	}
	
	/**
	 * 更新上传文件
	 * @param uploadFile
	 */
	public static void updateUploadFile(File uploadFile)
	{
		// The file is marked as uploaded (status 1) by its absolute path.
		updateUploadFile(uploadFile.getAbsolutePath(), 1);
	}
	
	/**
	 * 更新上传文件
	 * @param path
	 * @param status
	 * 	上传状态 0：未上传文件
	 *			1、已上传文件
	 */
	public static void updateUploadFile(String path, int status)
	{
		// Every upload_log row with this exact path is updated, and f_time is set to the current
		// time in milliseconds.
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
			db.execSQL("update upload_log set status = ?, f_time = ? where uploadfilepath = ?", new Object[]{status, System.currentTimeMillis(), path});
			//关闭数据库
			db.close();	
		}
	}
	
	/**
	 * 批量更新上传文件状态
	 * @param list
	 * @param status
	 */
	public static void updateUploadFiles(ArrayList<String> list, int status)
	{
		synchronized (Lock) 
		{
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
			// The time is read inside the loop, so rows updated in one call can carry slightly
			// different f_time values.
			for (String path : list) 
			{
				//执行sql脚本的时候可以采用占位符的形式来执行，这样可以防止sql注入
				db.execSQL("update upload_log set status = ?, f_time = ? where uploadfilepath = ?", new Object[]{status, System.currentTimeMillis(), path});
			}
			//关闭数据库
			db.close();	
		}
	}
	
	/**
	 * 得到节目标识
	 * @return 
	 */
	public static  String getBindId(File uploadFile)
	{
		synchronized (Lock) 
		{
			String bindId = null;
			//得到数据库帮助对象，实例化SQLiteDatabase对象
			//插入数据要用到SQLiteDatabase这个类
			SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();
			// The fpd_id comes from the first matching upload_log row, or null when the file's
			// absolute path was never saved.
			Cursor cursor = db.rawQuery("select fpd_id from upload_log where uploadfilepath = ?", new String[]{uploadFile.getAbsolutePath()});
			if (cursor.moveToFirst()) 
			{
				bindId = cursor.getString(0);
			}
			cursor.close();
			db.close();
			return bindId;
		}
	}
	
	/**
	 * 查询节点标识
	 * @param path
	 * @param sourceId
	 * @return
	 */
	public static String getCacheFpdId(String path, String sourceId)
	{
		String fpdId = null;
		if (sourceId != null && path != null)  
		{
			Log.d("UPLOAD", "path: " + path + ", uuid: " + sourceId);
			// The exact path and uuid pair is tried first.
			fpdId = UploadLogService.getFpdId(path, sourceId);
			if (fpdId == null) 
			{
				File bookPath = new File(path);
				// The fallback looks in the folder IOUtils.getFolder returns for "/book_share" and
				// a name-based UUID of the file name's bytes in the platform default charset. Only
				// the name counts, so "/x/a.epub" and "/y/a.epub" map to the same folder and the
				// same stored row.
				File dest = IOUtils.getFolder("/book_share", UUID.nameUUIDFromBytes(bookPath.getName().getBytes()).toString());
				fpdId = UploadLogService.getFpdId(dest.getAbsolutePath(), sourceId);
			}
		}
		// The result is null when either key is null or when both lookups find nothing.
		Log.d("UPLOAD", "cache fpdId: " + fpdId);
		return fpdId;
	}
}
