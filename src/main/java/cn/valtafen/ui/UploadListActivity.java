/*
 * Lists upload tasks stored in the local upload_task table and keeps the rows current from
 * broadcasts. The adapter's refresh reloads every row whose show flag is 1, newest _id first. It
 * runs at start, after the delete button calls UploadLogService.updateTaskShow, and on broadcasts.
 * The receiver is registered in _afterViews and unregistered in onDestroy. It moves a row's
 * progress bar in place by finding it through the "progress:" tag that getView sets on unfinished
 * tasks, and it reloads the whole list when a task completes or an upload-finish broadcast
 * arrives. Each row reads its task folder's book.xml through BookCache for its name and cover.
 */
package cn.valtafen.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valtafen.Filter;
import cn.valtafen.R;
import cn.valtafen.build.entity.Book;
import cn.valtafen.ui.adapter.BasicAdapter;
import cn.valtafen.upload.DBOpenHelper;
import cn.valtafen.upload.TaskInfo;
import cn.valtafen.upload.UploadLogService;
import cn.valtafen.uploader.services.UploadManager;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.BookCache;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@EActivity(R.layout.tz_upload_list)
public class UploadListActivity extends BaseActivity_ {
	@ViewById(R.id.list)
	ListView list;
	private ViewAdapter adapter;
	private UploadBroadcastReceiver receiver;
	/**
	 * Formats finish times to minute precision for each row's finish label.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@AfterViews
	void _afterViews() {
		setTitleName("上传列表");
		setNextClick(R.drawable.tz_shanchu, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// refresh re-reads the table afterwards so the list matches what UploadLogService
				// changed.
				UploadLogService.updateTaskShow();
				adapter.refresh();
			}
		});
		adapter = new ViewAdapter(this);
		list.setAdapter(adapter);
		adapter.refresh();

		// A receiver left from an earlier call is unregistered first so it is not registered
		// twice.
		if (receiver != null) {
			unregisterReceiver(receiver);
		} else {
			receiver = new UploadBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Filter.UPLOAD_STATUS);
		filter.addAction(Filter.UPLOAD_FINISH);
		// 注册广播
		receiver = new UploadBroadcastReceiver();
		// The newest receiver is registered for both upload actions; onDestroy unregisters
		// whichever one is current.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Nulling the field after unregistering keeps a repeated call from unregistering the same
		// receiver twice.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		receiver = null;
		super.onDestroy();
	}

	class UploadBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals(Filter.UPLOAD_STATUS)) {
						// fpd_id must match the id getView put in the bar's tag, e.g. fpd_id "42"
						// finds the view tagged "progress:42".
						String fpdId = intent.getStringExtra("fpd_id");
						// A missing type reads as 0; types other than PROCESS and COMPLETE fall
						// through with no effect.
						int type = intent.getIntExtra("type", 0);
						if (type == UploadManager.PROCESS) {
							// Only rows currently among the list's children can be found, so a row
							// scrolled out of view yields null and the update is skipped.
							ProgressBar progressBar = (ProgressBar) list.findViewWithTag("progress:" + fpdId);
							if (progressBar != null) {
								int progress = intent.getIntExtra("process_progress", 0);
								progressBar.setProgress(progress);
								// 设置提示信息
								TextView msgText = (TextView) (((View) progressBar.getParent()).findViewById(R.id.msg));
								if (msgText != null) {
									msgText.setText(R.string.upload_ing);
								}
							}
						} else if (type == UploadManager.COMPLETE) {
							adapter.refresh();
						}
					} else {
						// UPLOAD_FINISH is the only other registered action, and it always
						// triggers a full reload.
						adapter.refresh();
					}
				}
			}
		}
	}

	private class ViewAdapter extends BasicAdapter {
		private LayoutInflater inflater = null;
		private ArrayList<TaskInfo> taskInfos;

		public ViewAdapter(Context context) {
			super(context);
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Builds a new list instead of clearing the old one, and opens and closes the database on
		 * each call.
		 */
		public void refresh() {
			taskInfos = new ArrayList<TaskInfo>();
			DBOpenHelper dbOpenHelper = new DBOpenHelper(UploadListActivity.this);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select path, fpd_id, status, show, f_time from upload_task where show = 1 order by _id desc", null);
			while (cursor.moveToNext()) {
				// Columns are read by position: 0 is path, 1 is fpd_id and 2 is status, while show
				// at 3 is only used in the WHERE clause.
				TaskInfo info = new TaskInfo(cursor.getString(0), cursor.getString(1), cursor.getInt(2));
				// f_time is the fifth selected column
				info.setFinishTime(cursor.getLong(4));
				taskInfos.add(info);
			}
			cursor.close();
			db.close();
			// Makes the ListView call getView again over the new list.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Before the first refresh taskInfos is null, so the list shows zero rows.
			return taskInfos == null ? 0 : taskInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated only when none is recycled; its child views are cached in a
			// ViewHolder kept as the row's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_upload, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.msg = (TextView) convertView.findViewById(R.id.msg);
				holder.finish = (TextView) convertView.findViewById(R.id.finish);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				holder.cover = (ImageView) convertView.findViewById(R.id.cover);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TaskInfo info = taskInfos.get(position);
			String path = info.getPath();
			File xml = new File(path, "book.xml");
			// Rows are filled only when the task folder has a book.xml that BookCache turns into a
			// Book; otherwise the view is returned as inflated or recycled.
			if (xml.exists()) {
				Book book = BookCache.getBook(xml);
				if (book != null) {
					int type = book.getType();
					String nameTxt = AppUtils.getName(type);
					holder.name.setText(nameTxt);

					// Clears any bitmap left on a recycled row before loadBitmap is asked for this
					// book's thumbnail; the tag records which thumbnail the view belongs to.
					holder.cover.setImageBitmap(null);
					String tag = book.getThumbnail();
					holder.cover.setTag(tag);
					loadBitmap(tag, holder.cover);

					// Status 1 is shown as finished: the bar is hidden and a finish message is
					// shown, with the date when one is stored.
					if (info.getStauts() == 1) {
						holder.progressBar.setVisibility(View.GONE);
						// indexOf > 0 needs "/book_share" after the first character, e.g.
						// "/sdcard/book_share/1" matches at 7 and gets the share message.
						if (path != null && path.indexOf("/book_share") > 0) {
							holder.msg.setText(R.string.upload_share_finish);
						} else {
							holder.msg.setText(R.string.upload_finish);
						}
						long finishTime = info.getFinishTime();
						// A finish time of 0 or less hides the date label.
						if (finishTime > 0) {
							holder.finish.setVisibility(View.VISIBLE);
							holder.finish.setText(dateFormat.format(new Date(finishTime)));
						} else {
							holder.finish.setVisibility(View.GONE);
						}
					} else {
						String fpdId = info.getFpdId();
						// These tags let the broadcast receiver find this row's bar by fpd_id and
						// move it without reloading the list.
						holder.progressBar.setTag("progress:" + fpdId);
						holder.msg.setTag("msg:" + fpdId);
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.msg.setText(R.string.upload_check);
						holder.finish.setVisibility(View.GONE);
					}
				}
			}
			return convertView;
		}

		private class ViewHolder {
			TextView name;
			TextView finish;
			TextView msg;
			ProgressBar progressBar;
			ImageView cover;
		}
	}
}
