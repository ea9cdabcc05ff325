/*
 * Worker thread that calls vhost.doWatchdog, then sleeps for interval milliseconds, over and over
 * until halt is called. The running flag is read and written under this object's lock, and the
 * loop checks it only after each sleep, so halt takes effect after the current pass, up to one
 * interval later. Debug logging is off by default.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	private int interval = 1000;
	private boolean running = true;

	private boolean debug = false;
	private long runCount = 0;
	
	public VHostWatchdog(VHost vhost, int interval)
	{
		super(vhost);
		
		this.vhost = vhost;
		this.interval = interval;
	}
	
	public synchronized void halt()
	{
		if(debug)
		{
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(19 + 96, ""));
		}
		
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}
	
	@Override
	public void run()
	{
		if(debug)
		{
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 219 / 52));
		}
		while (true)
		{
			try
			{
				if(debug)
				{
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(628 / 182, "") + vhost);
				}

				// Counted before doWatchdog, so runCount includes passes that threw.
				runCount++;
				
				if (vhost != null)
					vhost.doWatchdog();
				
				if(debug)
				{
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 37 - 45) + interval);
				}

				// Thread.sleep is static, so calling it through currentThread simply sleeps the
				// watchdog thread.
				Thread.currentThread().sleep(interval);

				if(debug)
				{
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 92 + 8) + running);
				}
				
				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (Exception e)
			{
				// After an exception from doWatchdog or the sleep, the loop starts again at once,
				// skipping the sleep and the running check. The exception is logged only in debug
				// mode.
				if(debug)
				{
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.copyValueOf(562 / 87, "") + e.toString());
				}
			}
		}

		if(debug)
		{
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 1 + 41));
		}
	}
}
