/*
 * Wraps a fixed-size executor whose worker threads are daemon VHostWorkerThreads named after the
 * pool. init creates the executor once, and execute hands tasks to it, logging instead of throwing
 * when there is no pool or the task is rejected. terminate shuts it down and clears the reference,
 * so a later init can start a new one. After each task the executor lets the worker thread clear
 * its own state.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.RejectedExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadFactory;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private static final long KEEP_ALIVE_SECONDS = 60;
	private static final long TERMINATE_WAIT_SECONDS = 5;

	private IVHost vhost = null;
	private String name = null;
	private PoolExecutor executor = null;

	public ThreadPool(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public synchronized void init(int poolSize)
	{
		if (this.executor != null)
			return;
		// Sizes below 1 become 1, so init(0) yields a single thread.
		int size = Math.max(1, poolSize);
		this.executor = new PoolExecutor(size, new WorkerThreadFactory(this.vhost, this.name));
	}

	public PoolExecutor getExecutor()
	{
		return this.executor;
	}

	public void execute(Runnable runnable)
	{
		// Reading the field once keeps the null check and the call on the same executor even if
		// terminate clears the field in between.
		PoolExecutor localExecutor = this.executor;
		if (localExecutor == null)
		{
			WMSLoggerFactory.getLogger(ThreadPool.class).warn("ThreadPool.execute[" + this.name + "]: pool not running");
			return;
		}
		try
		{
			localExecutor.execute(runnable);
		}
		catch (RejectedExecutionException e)
		{
			WMSLoggerFactory.getLogger(ThreadPool.class).warn("ThreadPool.execute[" + this.name + "]: rejected: " + e.toString());
		}
	}

	public synchronized void terminate()
	{
		if (this.executor == null)
			return;
		this.executor.shutdown();
		try
		{
			// Waits up to 5 seconds for queued and running tasks; on timeout or interrupt,
			// shutdownNow interrupts the workers, and the caller's interrupt flag is restored.
			if (!this.executor.awaitTermination(TERMINATE_WAIT_SECONDS, TimeUnit.SECONDS))
				this.executor.shutdownNow();
		}
		catch (InterruptedException e)
		{
			this.executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		this.executor = null;
	}

	public boolean isRunning()
	{
		PoolExecutor localExecutor = this.executor;
		return localExecutor != null && !localExecutor.isShutdown();
	}

	public static class PoolExecutor extends ThreadPoolExecutor implements java.util.concurrent.Executor
	{
		public PoolExecutor(int poolSize, ThreadFactory threadFactory)
		{
			// Core and maximum size are equal and the queue is unbounded, so the pool never grows
			// beyond poolSize and extra tasks wait in the queue.
			super(poolSize, poolSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
		}

		protected void afterExecute(Runnable runnable, Throwable throwable)
		{
			super.afterExecute(runnable, throwable);
			Thread thread = Thread.currentThread();
			// afterExecute runs on the worker thread itself, so the clear hook reaches the thread
			// that just ran the task; a thrown error is only logged.
			if (thread instanceof IWorkerThreadClear)
				((IWorkerThreadClear) thread).clear();
			if (throwable != null)
				WMSLoggerFactory.getLogger(ThreadPool.class).error("ThreadPool.afterExecute: " + throwable.toString());
		}
	}

	static class WorkerThreadFactory implements ThreadFactory
	{
		private IVHost vhost = null;
		private String name = null;
		private int threadCount = 0;

		WorkerThreadFactory(IVHost vhost, String name)
		{
			this.vhost = vhost;
			this.name = name;
		}

		public Thread newThread(Runnable runnable)
		{
			VHostWorkerThread thread = new VHostWorkerThread(runnable, this.vhost);
			// Counter and name are updated under the lock so that concurrent creations get
			// distinct numbers, e.g. "work-1" then "work-2"; a null pool name gives
			// "ThreadPool-1".
			synchronized (this)
			{
				this.threadCount++;
				thread.setName((this.name == null ? "ThreadPool" : this.name) + "-" + this.threadCount);
			}
			thread.setDaemon(true);
			return thread;
		}
	}
}
