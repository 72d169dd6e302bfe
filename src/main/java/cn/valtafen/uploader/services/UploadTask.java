/*
 * Uploads the files logged under one task id on the task's own thread and reports the outcome to a
 * listener. upload walks the logged file list and posts each pending file with the user's
 * credentials through one shared request. It marks each accepted file in the log and publishes
 * progress, and afterwards check asks the server which files are still missing. The code upload
 * returns picks the callback: 200 calls finish, 500 calls unComplate and 404 calls fileNotExits.
 * -1 after cancellation and 0 for a missing file list report nothing.
 */
package cn.valtafen.uploader.services;

import android.text.TextUtils;

import cn.valtafen.App;
import cn.valtafen.my.entity.User;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.upload.TaskInfo;
import cn.valtafen.upload.UploadFileInfo;
import cn.valtafen.upload.UploadLogService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask extends Thread
{
	/** 任务ID */
	private String fpdId;
	/** 任务监听者 */
	private UploadTaskListener taskListener;
	/** 文件上传请求 */
	private HttpPost request;
	/**
	 * Set by cancel from another thread and read in the upload loop, hence volatile; once set it
	 * is never cleared.
	 */
	private volatile boolean interrupt = false;
	private static final String TAG = "UPLOAD";
	
	public UploadTask(String fpdId,UploadTaskListener taskListener)
	{
		this.fpdId = fpdId;
		this.taskListener = taskListener;
	}
	
	/** 工作任务执行 */
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		Integer result = upload(fpdId);
		if (result == 200)
		{
			if(taskListener != null)
				taskListener.finish(this);
		}
		else if (result == 500)
		{
			if(taskListener != null)
				taskListener.unComplate(this);
		}
		else if (result == 404)
		{
			if(taskListener != null)
				taskListener.fileNotExits(this);
		}
	}
	
	/** 更新进度条 */
	@SuppressWarnings("unused")
	protected void onProgressUpdate(Integer... progress) 
	{
		if(taskListener != null)
			taskListener.updateProcess(this, progress[0]);
	}
	
	/** 发布进度 */
	private void publishProgress(int progress)
	{
		onProgressUpdate(progress);
	}
	
	
	/**取消上传*/
	public void cancel() 
	{
		// Aborting the shared request makes a transfer in progress fail, and upload then sees
		// isAborted and returns -1; the flag covers the gaps between files.
		if(request != null && !request.isAborted())
			request.abort();
		interrupt = true;
	}
	
	/**
	 * 上传任务的文件
	 * */
	private Integer upload(String fpdId) 
	{
		List<UploadFileInfo> uploadFiles = UploadLogService.findUploadFiles(fpdId);
		if(uploadFiles == null)
			return 0;
		int count = uploadFiles.size();
		
		// One request object serves every file of the task, so cancel can abort whichever file is
		// in flight; the connect timeout is 5 s and the read timeout 60 s.
		request = new HttpPost("https://www.upload-host.example/m/file/pd/append");
		request.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		request.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		for(int i=0;i<count;i++) 
		{
			//取消上传
			if(interrupt)
				return -1;
			
			int curProcess = i+1;
			UploadFileInfo fileInfo = uploadFiles.get(i);
			String fileName = fileInfo.getFileName();
			// Files already marked (status not 0) or with no name are skipped but still counted:
			// with 4 files, skipping the third publishes (3/4)*100 = 75.
			if(fileInfo.getStatus()!=0 || TextUtils.isEmpty(fileName))
			{
				int progress = (int)((curProcess/(float)count)*100);
				publishProgress(progress);
				continue;
			}

			File file = new File(fileName);
			if(file.exists()) 
			{
				User user = App.getInstance().getUser_2();
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("userId", user.getUserId());
				params.put("upwd", user.getAuthorizedCode());
				params.put("fpdId", fpdId);
				try 
				{
					String result = HttpClientConnect.doUpload(request, file,"file",params);
					// A file counts as sent only when the reply's code is 200; any other reply
					// leaves its log status unchanged and publishes no progress.
					if(result != null)
					{
						JSONObject jsonObject = new JSONObject(result);
						if(jsonObject != null && !jsonObject.isNull("code")) 
						{
							int resultCode = jsonObject.getInt("code");
							if(resultCode == 200) 
							{
								UploadLogService.updateUploadFile(file);
								int progress = (int)((curProcess/(float)count)*100);
								publishProgress(progress);
							}
						}
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					// A failure caused by cancel ends the task quietly; any other exception is
					// reported and the loop moves on to the next file.
					if(request!=null && request.isAborted())
						return -1;

					if(taskListener != null)
						taskListener.error(this, e);
				}
			} 
			else
			{
				// A missing file is reported first; a path containing "/book_share" after its
				// first character then ends the task, while any other missing file costs a
				// 10-second wait before the next file.
				if(taskListener != null)
					taskListener.error(this, new FileNotFoundException(fileName+" not exits!"));
				
				// 分享书册的文件不存在时，跳过该任务
				if (fileName.indexOf("/book_share") > 0) 
				{
					// The task gets status 1 in the log, the same update check makes when the
					// server reports nothing missing.
					UploadLogService.updateTask(fpdId, 1);
					return 404;
				} 
				else 
				{
					try 
					{
						Thread.sleep(10000);
					}
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				
			}
		}
		
		//取消上传
		if(interrupt)
			return -1;
		// Runs only after every file was tried; a false check leads to 500, and the manager then
		// queues a new task for the same id.
		if(check())
			return 200;
		else
			return 500;
	}

	/**
	 * 检查是否上传完成
	 * */
	public boolean check() 
	{
		try
		{
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("fpdId", fpdId);
			// Only code 200 with no noUploadFileNames counts as finished; any other reply, or an
			// I/O, JSON or null error, returns false.
			String answer = HttpClientConnect.doPost("http://www.upload-host.example/m/file/pd/check_upload_finished",params);
			JSONObject jsonObject = new JSONObject(answer);
			if(!jsonObject.isNull("code")) 
			{
				int resultCode = jsonObject.getInt("code");
				if(resultCode == 200) 
				{
					if(jsonObject.isNull("noUploadFileNames"))
					{
						UploadLogService.updateTask(fpdId, 1);
						return true;
					}
					else 
					{
						// Each name is joined to the task's stored path, e.g. path /a and name
						// b.jpg give /a/b.jpg, and those entries are reset to status 0 so the
						// retry uploads them again.
						JSONArray array = new JSONArray(jsonObject.getString("noUploadFileNames"));
						if(array.length() > 0) 
						{
							TaskInfo task = UploadLogService.getTask(fpdId);
							if(task != null) 
							{
								ArrayList<String> fileNames = new ArrayList<String>();
								for (int i=0;i<array.length();i++) 
								{
									String path = task.getPath();
									String name = array.getString(i);
									String fileName = path+"/"+name;
									fileNames.add(fileName);
								}
								
								if(fileNames != null && !fileNames.isEmpty())
									UploadLogService.updateUploadFiles(fileNames,0);
							}
						}
					}
				}
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		} catch (NullPointerException e) 
		{
			e.printStackTrace();
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/** 获取fpdId */
	public String getFpdId() { return fpdId; }
	
	/** 判断任务是否被中断 */
	public boolean isInterrupt() { return interrupt; }

	
}
