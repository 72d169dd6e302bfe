/*
 * Sends each .log file in the exception folder to the server as feedback content, along with the
 * standard request params and state. A file is deleted only when the server answers code 200. The
 * task returns how many files were sent.
 */
package cn.valtafen.task;

import android.os.AsyncTask;

import cn.valtafen.Const;
import cn.valtafen.HTTP;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把 /exception 下的错误日志作为反馈发给服务器，发送成功的删除
 */
public class UploadException extends AsyncTask<Void, Void, Integer> {

	@Override
	protected Integer doInBackground(Void... params) {
		File[] logs = IOUtils.getFolder(Const.DIR_EXCEPTION).listFiles();
		int sent = 0;
		// listFiles gives null when the folder can't be listed, so nothing is sent and 0 is
		// returned.
		if (logs == null) {
			return sent;
		}
		for (File log : logs) {
			if (!log.isFile() || !log.getName().endsWith(Const.SUFFIX_LOG)) {
				continue;
			}
			try {
				ArrayList<NameValuePair> httpParams = AppUtils.getHttpParamsNeed();
				AppUtils.readState(httpParams);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				// Reads the whole log into memory, then decodes it as UTF-8 for the "content"
				// param.
				IOUtils.copy(new FileInputStream(log), text);
				httpParams.add(new BasicNameValuePair("content", text.toString("UTF-8")));
				String response = HttpClientConnect.doPost(HTTP.FEEDBACK_ADD, httpParams);
				// A null or non-200 response keeps the file, so a later run sends it again.
				if (response != null && new JSONObject(response).optInt("code") == 200) {
					log.delete();
					sent++;
				}
			} catch (IOException e) {
				// 没有网络：下次再发
				return sent;
			} catch (JSONException e) {
				// An unparsable response keeps that file and moves on to the next one.
				e.printStackTrace();
			}
		}
		return sent;
	}

}
