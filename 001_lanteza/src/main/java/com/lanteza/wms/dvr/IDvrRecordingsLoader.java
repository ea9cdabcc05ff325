package com.lanteza.wms.dvr;

/**
 * Loads the recordings of a stream that are already in DVR storage.
 */
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrStreamManager);

	public void loadArchivedRecordings();
}
