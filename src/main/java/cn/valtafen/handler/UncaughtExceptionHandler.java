/*
 * Handles uncaught exceptions by writing the stack trace to a log file and then starting an
 * activity. For a thread whose id is 1, it starts the main tab activity with an "exit" extra and
 * kills the process. For any other thread, it starts the error activity and returns without
 * killing the process.
 */
package cn.valtafen.handler;

import android.content.Intent;

import cn.valtafen.App;
import cn.valtafen.ui.ErrActivity;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	
	Thread.UncaughtExceptionHandler defaultHandler;

	public UncaughtExceptionHandler()
	{

		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		
		// The file name joins the thread name and the current time in milliseconds, so repeated
		// crashes get separate files.
		File file = IOUtils.getFileByPath("/exception", thread.getName() + System.currentTimeMillis(), ".log");
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(file);
			ex.printStackTrace(pw);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(pw != null)
			{	
				pw.close();
			}
		}
		
		App context = App.getInstance();
		if(thread.getId() != 1)
		{	
			Intent intent = new Intent(context, ErrActivity.class);
			// Needed because the launch uses the application context, not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		else
		{	
			Intent intent = new Intent(context, MainTabActivity_.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("exit", true);
			context.startActivity(intent);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

}
