/*
 * Keeps the upload service in the foreground with a notification that opens the upload list, but
 * only while the manager has running or queued uploads and the cart is empty.
 */
package cn.valtafen.uploader.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.ui.UploadListActivity_;

public class UploadService extends UploadBaseService
{
	@Override
	protected void notification()
	{
		// With no manager or no pending uploads, no notification is posted.
		if (mUploadManager != null && mUploadManager.hasUploadingTasks())
		{
			if(App.getInstance().getCart().getItemsSize() == 0)
			{
				String name = getString(R.string.app_name);
				Notification notification = new Notification(R.drawable.logo, "订单正在上传...", System.currentTimeMillis());
				Intent pIntent = new Intent(this, UploadListActivity_.class);
				PendingIntent p_intent = PendingIntent.getActivity(this, 0, pIntent, 0);
				notification.setLatestEventInfo(this, name, "订单正在上传...", p_intent);
				startForeground(21862, notification);
			}
			
		}
	}
}
