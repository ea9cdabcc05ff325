package com.lanteza.wms.dvr;

/**
 * Removes the chunks of a stream store that have left the DVR window.
 */
public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);

	public void setCurrentDvrTime(long currentDvrTime);

	public long getCurrentTime();

	public long getLastPurgeTime();
}
