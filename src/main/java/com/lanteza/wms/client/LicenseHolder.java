/*
 * Holds per-connection license state: whether the license currently counts as valid and when it
 * was accepted, with -1 meaning never. Both fields are guarded by the holder's lock.
 */
package com.lanteza.wms.client;

public class LicenseHolder
{
	private boolean valid = false;
	private long startTime = -1;

	public LicenseHolder()
	{
	}

	public synchronized boolean isValid()
	{
		return this.valid;
	}

	public synchronized void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public synchronized long getStartTime()
	{
		return this.startTime;
	}

	public synchronized void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}
}
