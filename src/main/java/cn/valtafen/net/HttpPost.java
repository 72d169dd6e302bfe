/*
 * Runs a form POST as an AsyncWorkHandler job, showing an optional progress dialog while it runs
 * and passing the response text to onHandleData or onHandleNoData.
 */
package cn.valtafen.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.text.TextUtils;

import cn.valtafen.handler.AsyncWorkHandler;
import cn.valtafen.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public abstract class HttpPost extends AsyncWorkHandler<String, String>{
	/**
	 * Set by a dialog cancel and never cleared, so a cancelled instance drops every later result.
	 */
	private boolean hasCancel;
	private ProgressDialog waitDialog;
	private String waitDialogMsg = null;
	private org.apache.http.client.methods.HttpPost httpPost;
	protected Context context;

	protected abstract void requestParams(ArrayList<NameValuePair> params);
	protected abstract void onHandleData(String sendResult);
	protected void onHandleNoData(){}

	public HttpPost() {
		super();
	}

	public HttpPost(Context context) {
		super();
		this.context = context;
	}

	public HttpPost(Context context,int waitDialogMsg) {
		super();
		this.context = context;
		this.waitDialogMsg = context.getString(waitDialogMsg);
	}

	public HttpPost(Context context,String waitDialogMsg) {
		super();
		this.context = context;
		this.waitDialogMsg = waitDialogMsg;
	}

	protected void onPostCancel(){
		hasCancel = true;
		if(httpPost != null){
			httpPost.abort();
		}
	}

	protected void onRefreshStart(){
		// A dialog appears only when a non-empty message and a context were given; cancelling it
		// aborts the request.
		if(!TextUtils.isEmpty(waitDialogMsg) && context != null){
			waitDialog = new ProgressDialog(context);
			waitDialog.setMessage(waitDialogMsg);
			waitDialog.setCanceledOnTouchOutside(false); 
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					onPostCancel();
				}
			});
			waitDialog.show();
		}
	}

	protected void onRefreshStop(){
		// Any exception from dismissing is ignored, and the field is cleared anyway.
		try {
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
		} catch (Exception e) {
		}
		waitDialog = null;
	}

	public void post(String url){
		doWork(url);
	}
	
	@Override
	public String excute(String url) {
		// Parameters go in this order: AppUtils.getHttpParamsNeed, then the subclass's
		// requestParams, then the app fields that doPost appends.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.addAll(AppUtils.getHttpParamsNeed());
		requestParams(params);

		String result = null;

		try {
			// Kept in the field so that onPostCancel can abort it.
			httpPost = new org.apache.http.client.methods.HttpPost(url);
			result = HttpClientConnect.doPost(httpPost, params);
		} catch (IOException e) {
			// An I/O failure is only printed and yields null.
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void doWork(String url) {
		onRefreshStart();
		super.doWork(url);
	}

	@Override
	public void handleMessage(Message msg) {
		onRefreshStop();
		// The dialog is closed first even after a cancel; a null msg.obj goes to onHandleNoData.
		if(!hasCancel){
			if(msg.obj != null){
				onHandleData(msg.obj.toString());
			}else{
				onHandleNoData();
			}
		}
	}
}
