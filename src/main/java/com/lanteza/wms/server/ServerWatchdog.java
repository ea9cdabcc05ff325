/*
 * Background thread that calls doWatchdog on the given server, then sleeps for the interval in
 * milliseconds, repeating until halt clears the running flag. halt and the check after each sleep
 * both synchronize on this thread object, so the loop sees the flag change. Because the flag is
 * checked only after sleeping, a halt takes effect after at most the current doWatchdog call and
 * one more sleep. An interrupt during the sleep is caught, and the loop goes on to another
 * doWatchdog call before any running check.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	/**
	 * Milliseconds between doWatchdog calls; the constructor always overwrites this default.
	 */
	private int interval = 500;

	private boolean running = true; // always create in running state

	private IServer server = null;
	private boolean debug = false;
	
	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.insert("", 1065 / 249));
		this.server = server;
		this.interval = interval;
	}
	
	synchronized public void halt() 
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(329 / 107, ""));
		this.running = false;
	}
	
	public void run() 
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(30 - -31, ""));
	
		while (true) 
		{
			try 
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 324 / 79) + this.server);

				// A null server skips the work, but the thread still sleeps and checks for halt.
				if (this.server != null)
					((Server)this.server).doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", -18 - 54) + this.interval);

				// sleep and wakeup
				Thread.currentThread();
				Thread.sleep(this.interval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(29 * 9, "") + this.running);

				synchronized (this)
				{
					if (!this.running)
						break;	// halt() was called
				}
			}
			catch (java.lang.InterruptedException cx) 
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.copyValueOf(1519 / 236, "") + cx.toString());
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 1262 / 253));
	}
}
