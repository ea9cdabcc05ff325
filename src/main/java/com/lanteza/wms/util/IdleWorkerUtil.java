/*
 * Runs one daemon thread that calls onIdle on each registered client and then sleeps, so passes
 * start about pollFreq ms apart. Each pass works on a copy of the client list, so registration
 * changes apply from the next pass. A throwable from one client is logged and the rest still run.
 * halt clears running, wakes the wait and interrupts the thread.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil implements Runnable
{
	private int index = 0;
	private int pollFreq = 250;
	private int minimumWaitTime = 10;
	private List<IIdleNotify> clients = new ArrayList<IIdleNotify>();
	private Thread thread = null;
	private volatile boolean running = false;
	private long lastRunTime = 0;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		this.index = index;
		// Invalid arguments keep the defaults: poll frequency must be positive, and the minimum
		// wait must be zero or more.
		this.pollFreq = pollFreq > 0 ? pollFreq : this.pollFreq;
		this.minimumWaitTime = minimumWaitTime >= 0 ? minimumWaitTime : this.minimumWaitTime;
	}

	public int getIndex()
	{
		return this.index;
	}

	public synchronized int getClientCount()
	{
		return this.clients.size();
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		if (!this.clients.contains(client))
			this.clients.add(client);
	}

	public synchronized boolean unregisterIdleClient(IIdleNotify client)
	{
		return this.clients.remove(client);
	}

	public synchronized void start()
	{
		if (this.thread != null)
			return;
		this.running = true;
		this.thread = new Thread(this, "IdleWorker-" + this.index);
		this.thread.setDaemon(true);
		this.thread.start();
	}

	public void halt()
	{
		Thread t = null;
		synchronized (this)
		{
			this.running = false;
			t = this.thread;
			this.thread = null;
			notifyAll();
		}
		if (t != null)
			t.interrupt();
	}

	public void run()
	{
		while (this.running)
		{
			long startTime = System.currentTimeMillis();
			List<IIdleNotify> list = null;
			synchronized (this)
			{
				list = new ArrayList<IIdleNotify>(this.clients);
			}
			for (IIdleNotify client : list)
			{
				if (!this.running)
					break;
				try
				{
					client.onIdle(System.currentTimeMillis());
				}
				catch (Throwable e)
				{
					WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error("IdleWorkerUtil.run: " + e.toString());
				}
			}
			this.lastRunTime = System.currentTimeMillis();
			// E.g. pollFreq 250 and a 240 ms pass give max(10, 10) = 10 ms, and a 300 ms pass
			// still waits minimumWaitTime. With a minimum of 0 and an overlong pass, no wait
			// happens.
			long waitTime = Math.max(this.minimumWaitTime, this.pollFreq - (this.lastRunTime - startTime));
			synchronized (this)
			{
				if (!this.running)
					break;
				try
				{
					if (waitTime > 0)
						wait(waitTime);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
	}
}
