/*
 * Schedules queued uploads, running at most two at once, and reports their state through
 * broadcasts. A management loop runs on a single-thread executor. It polls TaskQueue, which waits
 * until the network is up and a slot is free, then moves each task into mUploadingTasks and starts
 * its thread. Each task reports back through the listener built in newUploadTask, which broadcasts
 * progress, drops the task from the running list and, on an incomplete result, puts a fresh task
 * for the same id at the queue head. Pausing parks tasks in mPausingTasks, and continuing moves
 * them back to the queue tail.
 */
package cn.valtafen.uploader.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.valtafen.Filter;
import cn.valtafen.upload.TaskInfo;
import cn.valtafen.upload.UploadLogService;
import cn.valtafen.uploader.utils.NetworkUtils;
import cn.valtafen.uploader.utils.StorageUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UploadManager extends Thread
{
	/**
	 * Intent extra keys for status broadcasts; completeTask fills FPD_ID and TYPE, and the
	 * progress listener also fills the progress, count, index and maximum keys.
	 */
	public static final String FPD_ID = "fpd_id";
	public static final String BOOK_PATH = "book_path";
	public static final String TYPE = "type";
	public static final String ERROR_CODE = "error_code";
	public static final String ERROR_INFO = "error_info";
	public static final String PROCESS_PROGRESS = "process_progress";
	public static final String PROCESS_COUNT = "process_count";
	public static final String PROCESS_INDEX = "process_index";
	public static final String MAX_COUNT = "max_count";
	public static final String IS_PAUSED = "is_paused";
	public static final String PROCESS_SPEED = "process_speed";
	
	/** 开始，停止上传 */
	public static final int START = 0x02;
	public static final int STOP = 0x07;

	/** 暂停，删除 */
	public static final int PAUSE = 0x03;
	public static final int DELETE = 0x04;

	/** 继续上传，添加上传 */
	public static final int CONTINUE = 0x05;
	public static final int ADD = 0x06;

	/** 更新进度，上传完成,上传错误 */
	public static final int PROCESS = 0x00;
	public static final int ERROR = 0x09;
	public static final int COMPLETE = 0x01;

	/** 广播动作执行 */
	public static final int BROADCAST = 0x12C;
	/** 并发上传任务数 */
	private static final int MAX_THREAD_COUNT = 2;

	/**
	 * Written by startManage and close on the caller's thread and read by the loop and poll on the
	 * executor thread, hence volatile; clearing it ends both loops.
	 */
	private volatile Boolean isRunning = false;
	/**
	 * Hosts run(); null or shut down means the manager is stopped, which addTask treats as the cue
	 * to restart it.
	 */
	private ExecutorService executor;
	private List<UploadTask> mPausingTasks;
	/**
	 * Tasks whose threads have been started; poll compares its size with MAX_THREAD_COUNT, and the
	 * progress listener uses a task's position in it as its index.
	 */
	private List<UploadTask> mUploadingTasks;
	private TaskQueue mTaskQueue;
	private Context mContext;

	public UploadManager(Context context)
	{
		mContext = context;
		this.mTaskQueue = new TaskQueue();
		this.mUploadingTasks = new ArrayList<UploadTask>();
		this.mPausingTasks = new ArrayList<UploadTask>();
		
	}

	public void startManage()
	{
		// Without a writable SD card only a toast is shown, executor stays null, and every later
		// addTask tries startManage again.
		if (!StorageUtils.isSDCardPresent())
		{
			Toast.makeText(mContext, "未发现SD卡", Toast.LENGTH_LONG).show();
			return;
		}

		if (!StorageUtils.isSdCardWrittenable())
		{
			Toast.makeText(mContext, "SD卡不能读写", Toast.LENGTH_LONG).show();
			return;
		}

		// executor is set before checkUncompleteTasks runs, so the addTask calls made there see a
		// live executor and don't re-enter startManage.
		isRunning = true;
		executor = Executors.newSingleThreadExecutor();
		// The manager's run() executes on the executor thread rather than through Thread.start.
		executor.execute(this);

		checkUncompleteTasks();
	}

	

	public void close()
	{
		isRunning = false;
		pauseAllTask();

		if (executor != null && !executor.isShutdown())
			executor.shutdown();
		executor = null;
	}

	public boolean isRunning()
	{
		return isRunning;
	}

	/**
	 * 添加未完成的任务
	 */
	public void checkUncompleteTasks()
	{
		// Restores tasks the upload log still holds as unfinished, passing each stored show flag,
		// so only those with show 1 send an add broadcast.
		List<TaskInfo> taskInfos = UploadLogService.findUnFinishTask();
		for (TaskInfo taskInfo : taskInfos)
			addTask(taskInfo.getFpdId(), taskInfo.getShow());

		if (taskInfos.size() > 0)
		{
			Intent uploadIntent = new Intent(UploadBaseService.FILTER_NOTIFICATION);
			mContext.sendBroadcast(uploadIntent);
		}
	}

	/** 添加上传任务 */
	public void addTask(String fpdId)
	{
		addTask(fpdId, 1);
	}

	/** 添加上传任务 */
	public  void addTask(String fpdId, int show)
	{
		addTask(newUploadTask(fpdId), show);
	}

	/** 添加上传任务 */
	private void addTask(UploadTask task, int show)
	{
		// show 1 announces the new task; any other value queues it without a broadcast.
		if (show == 1)
			broadcastAddTask(task.getFpdId());
		mTaskQueue.offer(task);
		if (executor == null || executor.isShutdown())
			startManage();
	}

	/** 发送添加任务的广播 */
	private void broadcastAddTask(String fpdId)
	{
		broadcastAddTask(fpdId, false);
	}

	/** 发送添加任务的广播 */
	private void broadcastAddTask(String fpdId, boolean isInterrupt)
	{
		Intent intent = new Intent(Filter.NEW_UPLOAD);
        mContext.sendBroadcast(intent);
	}

	/** 重新广播所有的上传任务 */
	public void reBroadcastAddAllTask()
	{
		for (int i = 0; i < mUploadingTasks.size(); i++)
		{
			UploadTask task = mUploadingTasks.get(i);
			broadcastAddTask(task.getFpdId(), task.isInterrupt());
		}
		for (int i = 0; i < mTaskQueue.size(); i++)
		{
			UploadTask task = mTaskQueue.get(i);
			broadcastAddTask(task.getFpdId());
		}
		for (int i = 0; i < mPausingTasks.size(); i++)
		{
			UploadTask task = mPausingTasks.get(i);
			broadcastAddTask(task.getFpdId());
		}
	}

	/** 暂停指定的上传任务 */
	public synchronized void pauseTask(String fpdId)
	{
		for (int i = 0; i < mUploadingTasks.size(); i++)
		{
			UploadTask task = mUploadingTasks.get(i);
			if (task != null && task.getFpdId().equals(fpdId))
				pauseTask(task);
		}
	}

	/** 暂停指定的上传任务 */
	public synchronized void pauseTask(UploadTask task)
	{
		if (task != null)
			task.cancel();
	}

	/** 暂停所有的上传任务 */
	public synchronized void pauseAllTask()
	{
		// Queued tasks have not started, so the same objects move to mPausingTasks.
		for (int i = 0; i < mTaskQueue.size(); i++)
		{
			UploadTask task = mTaskQueue.get(i);
			if (mTaskQueue.remove(task))
			{
				mPausingTasks.add(task);
				// 移除后后续任务前移，保持当前下标
				i--;
			}
		}

		// Running tasks are cancelled and a new task object for the same id is parked instead,
		// because a Java Thread cannot be started a second time.
		for (int i = 0; i < mUploadingTasks.size(); i++)
		{
			UploadTask task = mUploadingTasks.get(i);
			if (task != null)
			{
				pauseTask(task);
				mPausingTasks.add(newUploadTask(task.getFpdId()));
			}
		}

		mUploadingTasks.clear();
	}

	/** 删除指定的上传任务 */
	public synchronized void deleteTask(String fpdId)
	{
		UploadLogService.delTask(fpdId);

		for (int i = 0; i < mUploadingTasks.size(); i++)
		{
			UploadTask task = mUploadingTasks.get(i);
			if (task != null && task.getFpdId().equals(fpdId))
			{
				// A running task is aborted and passed through completeTask, which removes it and
				// sends the complete and finish broadcasts.
				task.cancel();
				completeTask(task);
				break;
			}
		}
		for (int i = 0; i < mTaskQueue.size(); i++)
		{
			UploadTask task = mTaskQueue.get(i);
			if (task != null && task.getFpdId().equals(fpdId))
			{
				mTaskQueue.remove(task);
				break;
			}
		}
		for (int i = 0; i < mPausingTasks.size(); i++)
		{
			UploadTask task = mPausingTasks.get(i);
			if (task != null && task.getFpdId().equals(fpdId))
			{
				mPausingTasks.remove(task);
				break;
			}
		}
	}

	/** 继续上传任务 */
	public synchronized void continueTask(UploadTask task)
	{
		if (task != null)
		{
			mPausingTasks.remove(task);
			mTaskQueue.offer(task);
		}
	}

	/** 继续上传任务 */
	public synchronized void continueTask(String fpdId)
	{
		for (int i = 0; i < mPausingTasks.size(); i++)
		{
			UploadTask task = mPausingTasks.get(i);
			if (task != null && task.getFpdId().equals(fpdId))
				continueTask(task);
		}
	}

	/** 判断指定的上传任务是否在队列中或正在上传 */
	public boolean hasTask(String fpdId)
	{
		// Paused tasks are not counted; only queued and running ones are checked.
		boolean flag = false;
		for (int i = 0; i < mTaskQueue.size(); i++)
		{
			UploadTask task = mTaskQueue.get(i);
			if (task.getFpdId().equals(fpdId))
			{
				flag = true;
				break;
			}
		}
		for (int i = 0; !flag && i < mUploadingTasks.size(); i++)
			flag = mUploadingTasks.get(i).getFpdId().equals(fpdId);
		return flag;
	}

	/** 判断是否有任务正在上传或准备上传 */
	public boolean hasUploadingTasks()
	{
		return (mUploadingTasks != null && !mUploadingTasks.isEmpty()) || (mTaskQueue != null && mTaskQueue.size() != 0);
	}

	/** 管理线程 */
	@Override
	public void run()
	{
		// poll blocks until a task can start and returns null once isRunning is cleared, which
		// ends the loop.
		while (isRunning)
		{
			UploadTask task = mTaskQueue.poll();
			if (task != null)
			{
				synchronized (this)
				{
					mUploadingTasks.add(task);
				}
				// The task is listed before its thread starts, so its progress index and finish
				// callback find it in mUploadingTasks.
				task.start();
			}
		}
	}

	/** 完成上传任务 */
	public synchronized void completeTask(UploadTask task)
	{
		if (mUploadingTasks.contains(task))
		{
			mUploadingTasks.remove(task);
			String fpdId = task.getFpdId();
			Intent intent = new Intent(Filter.UPLOAD_STATUS);
			intent.putExtra(FPD_ID, fpdId);
			intent.putExtra(TYPE, COMPLETE);
			mContext.sendBroadcast(intent);
			Intent indexIntent = new Intent(Filter.UPLOAD_FINISH);
			mContext.sendBroadcast(indexIntent);
		}

		// FILTER_DONE is sent once nothing is running or queued; paused tasks don't count, and
		// this check runs even when the task was not listed.
		if (!hasUploadingTasks() && mTaskQueue.size() == 0)
		{
			Intent uploadIntent = new Intent(UploadBaseService.FILTER_DONE);
			mContext.sendBroadcast(uploadIntent);
		}
	}

	/** 创建一个新的任务对象 */
	private UploadTask newUploadTask(String fpdId)
	{
		// Each task gets its own listener, and every callback runs on that task's thread.
		return new UploadTask(fpdId, new UploadTaskListener()
		{

			
			public void updateProcess(UploadTask task, int progress)
			{
				String fpdId = task.getFpdId();

				Intent intent = new Intent(Filter.UPLOAD_STATUS);
				intent.putExtra(FPD_ID, fpdId);
				intent.putExtra(TYPE, PROCESS);
				intent.putExtra(PROCESS_PROGRESS, progress);
				// indexOf gives -1 for a task no longer listed, which shows as index 0; the second
				// of two running tasks reads "(2/2)".
				int index = mUploadingTasks.indexOf(task);
				intent.putExtra(PROCESS_COUNT, String.format("(%d/%d)", (index + 1), mUploadingTasks.size()));
				intent.putExtra(PROCESS_INDEX, (index + 1));
				intent.putExtra(MAX_COUNT, mUploadingTasks.size());
				mContext.sendBroadcast(intent);
			}

			
			public void finish(UploadTask task)
			{
				completeTask(task);
			}

			
			public void error(UploadTask task, Throwable error)
			{
				if(error != null)
				{
					Log.d("UPLOAD", "error: "+error.getMessage());
				}
			}

			@Override
			public void unComplate(UploadTask task)
			{
				// An incomplete upload is retried ahead of other waiting tasks with a new task
				// object, since a finished thread cannot be restarted.
				String fpdId = task.getFpdId();
				UploadTask task_new = newUploadTask(fpdId);
				mTaskQueue.addFirst(task_new);
				synchronized (UploadManager.this)
				{
					if (mUploadingTasks.contains(task))
						mUploadingTasks.remove(task);
				}
			}

			@Override
			public void fileNotExits(UploadTask task)
			{
				// A skipped task leaves the running list without any broadcast, which frees its
				// slot.
				synchronized (UploadManager.this)
				{
					if (mUploadingTasks.contains(task))
						mUploadingTasks.remove(task);
				}
			}
		});
	}

	/**
	 * Its methods lock the queue object itself, a monitor separate from the manager's lock.
	 */
	class TaskQueue
	{
		private LinkedList<UploadTask> taskQueue;

		public TaskQueue()
		{
			this.taskQueue = new LinkedList<UploadTask>();
		}

		public synchronized void offer(UploadTask task)
		{
			taskQueue.offer(task);
		}
		
		public synchronized void addFirst(UploadTask task)
		{
			taskQueue.addFirst(task);
		}

		public UploadTask poll()
		{
			UploadTask task = null;
			while (true)
			{
				// A task is taken only when the network is up and fewer than MAX_THREAD_COUNT (2)
				// uploads are running.
				if (NetworkUtils.isNetworkAvailable(mContext) && mUploadingTasks.size() < MAX_THREAD_COUNT)
				{
					synchronized (this)
					{
						task = taskQueue.poll();
					}
					if (task != null)
						break;
				}

				if (!isRunning)
					break;
				
				if (executor != null)
				{
					try
					{
						// Serves as the pause between tries: the executor cannot terminate while
						// this loop is its running task, so each wait lasts the full 5 seconds
						// unless interrupted.
						executor.awaitTermination(5, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			return task;
		}

		public synchronized UploadTask get(int position)
		{
			// Positions at or past the end return null rather than throwing.
			if (position >= size())
				return null;
			return taskQueue.get(position);
		}

		public synchronized int size()
		{
			return taskQueue.size();
		}

		public synchronized boolean remove(int position)
		{
			return taskQueue.remove(get(position));
		}

		public synchronized boolean remove(UploadTask task)
		{
			return taskQueue.remove(task);
		}

	}
}
