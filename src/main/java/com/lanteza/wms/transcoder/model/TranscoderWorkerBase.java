/*
 * Base for transcoder workers that drain a queue on a borrowed thread; init must run first and
 * copies native handles and the cycle limit from the session. runIfNeeded starts at most one run
 * at a time, on the virtual host's handler pool when that pool is running and otherwise on a new
 * daemon thread. A subclass's run must clear isRunning under lock when it stops. shutdown only
 * clears active, leaving queued work in place.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.vhost.ThreadPool;

public abstract class TranscoderWorkerBase implements Runnable
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected ThreadPool threadPool = null;

	public TranscoderWorkerBase()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = this.transcodingSession.getNativeSession();
		this.nativeObj = this.transcodingSession.getNativeObj();
		this.maxCycleCount = this.transcodingSession.getWorkerMaxCycleCount();
		try
		{
			// A failure reaching the pool leaves it null, so runIfNeeded always falls back to its
			// own daemon thread.
			this.threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
		}
		catch (Exception e)
		{
			this.threadPool = null;
		}
	}

	protected abstract boolean isWorkWaiting();

	protected void runIfNeeded()
	{
		synchronized (lock)
		{
			if (this.active && !this.isRunning && isWorkWaiting())
			{
				this.isRunning = true;
				if (this.threadPool != null && this.threadPool.isRunning())
					this.threadPool.execute(this);
				else
				{
					Thread thread = new Thread(this, getClass().getSimpleName());
					thread.setDaemon(true);
					thread.start();
				}
			}
		}
	}

	protected void doNativeLogging()
	{
		if (this.transcodingSession != null)
			this.transcodingSession.doNativeLogging();
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			this.active = false;
		}
	}

	public boolean isWorkerRunning()
	{
		synchronized (lock)
		{
			return this.isRunning;
		}
	}

}
