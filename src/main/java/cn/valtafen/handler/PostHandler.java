/*
 * Wraps AsyncWorkHandler for string requests with an optional progress dialog. doWork shows the
 * dialog and then queues the request. handleMessage closes the dialog, then passes a non-null
 * result to onHandleData or calls onHandleNoData for null. If the user cancels the dialog, the
 * handler is marked cancelled and later results skip onHandleData.
 */
package cn.valtafen.handler;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import cn.valtafen.util.AppUtils;

public abstract class PostHandler extends AsyncWorkHandler<String, String>
{
	private Context context;
	
	/**
	 * String resource id for the dialog text; 0, as the no-argument constructor leaves it, means
	 * no dialog.
	 */
	private int waitDialogMsg = 0;
	
	private ProgressDialog waitDialog;
	
	/**
	 * Never cleared, so after one cancel every later non-null result on this instance is dropped
	 * too.
	 */
	private boolean hasCancel;
	
	public PostHandler()
	{	
		
	}
	
	public PostHandler(Context context, int id)
	{	
		this.context = context;
		this.waitDialogMsg = id;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		onRefreshStop();
		if(msg.obj != null)
		{	
			if(!this.hasCancel)
			{	
				onHandleData(msg.obj.toString());
			}
		}
		else
		{	
			// Runs even after a cancel, since only non-null results check hasCancel.
			onHandleNoData();
		}
	}
	
	protected abstract void onHandleData(String result);
	
	protected void onHandleNoData()
	{	
		AppUtils.showText("连接服务器失败，请稍候再试");
	}
	
	protected void onPostCancel()
	{	
		hasCancel = true;
	}
	
	protected void onRefreshStart()
	{
		if(this.waitDialogMsg != 0)
		{	
			this.waitDialog = new ProgressDialog(context);
			this.waitDialog.setMessage(context.getString(this.waitDialogMsg));
			this.waitDialog.setCanceledOnTouchOutside(false);
			this.waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					onPostCancel();
				}
			});
			this.waitDialog.show();
		}
	}
	
	protected void onRefreshStop()
	{	
		if(this.waitDialog != null && this.waitDialog.isShowing())
		{	
			// The listener is removed first so that cancel() below doesn't call onPostCancel and
			// mark a normal finish as cancelled.
			this.waitDialog.setOnCancelListener(null);
			this.waitDialog.dismiss();
			this.waitDialog.cancel();
			this.waitDialog = null;
		}
	}
	
	@Override
	public void doWork(String url)
	{	
		onRefreshStart();
		super.doWork(url);
	}
	
}
