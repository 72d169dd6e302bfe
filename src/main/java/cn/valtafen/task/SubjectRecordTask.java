/*
 * Fetches the per-business maker counts with a GET that has no parameters, on the task's worker
 * thread. It writes the body to the cache file and returns it as the result. A null body or an
 * IOException writes nothing and returns null.
 */
package cn.valtafen.task;

import android.os.AsyncTask;

import cn.valtafen.Const;
import cn.valtafen.HTTP;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

import java.io.IOException;
import java.util.HashMap;

/**
 * 取各业务的制作人数，存到 /cache/subject_record.json
 */
public class SubjectRecordTask extends AsyncTask<Void, Void, String> {

	@Override
	protected String doInBackground(Void... params) {
		try {
			String json = HttpClientConnect.doGet(HTTP.SUBJECT_RECORD_ALL, new HashMap<String, Object>());
			if (json != null) {
				AppUtils.write2File(IOUtils.createFile(Const.DIR_CACHE, Const.JSON_SUBJECT_RECORD), json);
			}
			return json;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
