/*
 * Runs excute on one background thread shared by every instance and returns the result to that
 * instance's own handleMessage as msg.obj. doWork queues a request on the worker thread. All
 * instances share its single looper, so requests from all of them run one at a time, in the order
 * sent.
 */
package cn.valtafen.handler;

import android.content.AsyncQueryHandler;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * 异步，顺序执行
 * 
 * 
 * @param <T>
 *            接收的参数
 * @param <R>
 *            返回值
 */
public abstract class AsyncWorkHandler<T, R> extends Handler
{

	private WorkerHandler workerHanler;

	/**
	 * Created once, by the first constructor call, and never quit.
	 */
	private static Looper sLooper = null;

	private T obj;

	/**
	 * The implicit Handler constructor binds this object to the calling thread's looper, so it
	 * must be built on a thread that has one, such as the main thread; results are delivered
	 * there.
	 */
	public AsyncWorkHandler()
	{
		// The lock keeps two concurrent constructors from each starting a thread.
		synchronized (AsyncQueryHandler.class)
		{
			if (sLooper == null)
			{
				HandlerThread thread = new HandlerThread(this.getClass().getName());
				thread.start();

				sLooper = thread.getLooper();
			}
		}
		workerHanler = new WorkerHandler(sLooper);
	}

	/**
	 * Repeats the last request with the argument stored by the previous doWork(T).
	 */
	public void doWork()
	{
		doWork(obj);
	}

	public void doWork(T obj)
	{
		this.obj = obj;
		
		Message msg = workerHanler.obtainMessage();
		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.obj = obj;
		msg.obj = args;
		workerHanler.sendMessage(msg);
	}

	/**
	 * 子线程执行
	 */
	public abstract R excute(T obj);

	/**
	 * 消息中断处理
	 */
	@Override
	public abstract void handleMessage(Message msg);

	protected class WorkerHandler extends Handler
	{

		public WorkerHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{

			WorkerArgs args = (WorkerArgs) msg.obj;
			R result = excute(args.obj);
			// The reply targets the handler that queued the work, so excute runs on the worker
			// thread and handleMessage on the caller's thread.
			Message reply = args.handler.obtainMessage();
			reply.obj = result;
			reply.sendToTarget();
		}
	}

	protected final class WorkerArgs
	{

		Handler handler;

		T obj;
	}
}
