/*
 * Contract that DvrPurgeControllerBase implements: init with a store, then report DVR time.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);

	public void setCurrentDvrTime(long currentDvrTime);

	public long getCurrentTime();

	public long getLastPurgeTime();
}
