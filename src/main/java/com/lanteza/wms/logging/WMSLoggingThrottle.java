/*
 * Allows at most five log calls in each fixed ten-second window and refuses the rest.
 */
package com.lanteza.wms.logging;

public class WMSLoggingThrottle
{
	private long windowMillis = 10000;
	private int maxPerWindow = 5;
	private long windowStart = -1;
	private int count = 0;

	public WMSLoggingThrottle()
	{
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// The window is fixed, not sliding. For example, with a window opened at t, calls one to
		// five return true and later calls return false. Once now - t reaches 10000, the count
		// resets and the window restarts at now.
		if (this.windowStart < 0 || (now - this.windowStart) >= this.windowMillis)
		{
			this.windowStart = now;
			this.count = 0;
		}
		if (this.count >= this.maxPerWindow)
			return false;
		this.count++;
		return true;
	}
}
