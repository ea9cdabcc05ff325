/*
 * Runs jobs on a fixed-size pool of daemon threads, creating the pool lazily the first time
 * executeRaw finds none. init shuts down any existing pool before building a new one. terminate
 * discards the pool, so the next executeRaw rebuilds it with the last pool size.
 */
package com.lanteza.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class IOScheduler
{
	private ThreadPoolExecutor executor = null;
	private int poolSize = 1;
	private AtomicInteger threadCount = new AtomicInteger(0);

	public synchronized void init(int poolSize)
	{
		terminate();
		// Sizes below 1 are raised to 1, so the pool always has at least one thread.
		this.poolSize = poolSize < 1 ? 1 : poolSize;
		// Core and maximum sizes are equal and the queue is unbounded, so extra jobs wait in the
		// queue instead of being rejected.
		this.executor = new ThreadPoolExecutor(this.poolSize, this.poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r, "IOScheduler-" + threadCount.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public void executeRaw(Runnable job)
	{
		ExecutorService exec = null;
		synchronized (this)
		{
			if (this.executor == null)
				init(this.poolSize);
			exec = this.executor;
		}
		exec.execute(job);
	}

	public synchronized void terminate()
	{
		if (this.executor != null)
			this.executor.shutdown();
		this.executor = null;
	}

}
